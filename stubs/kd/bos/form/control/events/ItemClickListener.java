// Stand-in for the host platform: listens to clicks on a toolbar's items.
package kd.bos.form.control.events;

public interface ItemClickListener {

	default void beforeItemClick(BeforeItemClickEvent evt) {
	}

	void itemClick(ItemClickEvent evt);
}
