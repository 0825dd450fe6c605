// Stand-in for the host platform: a toolbar and its items; a click on an item reaches the item click listeners, then runs the operation bound to the item.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.form.FormView;

public class Toolbar extends Control {

	/** item key to the key of the operation it runs, or null */
	private final Map<String, String> items = new LinkedHashMap<>();
	private final List<ItemClickListener> listeners = new ArrayList<>();

	/** items as the metadata gives them: "item" or "item=operation" */
	public Toolbar(String key, FormView view, List<String> items) {
		super(key, view);
		for (String item : items) {
			String[] bound = item.split("=", 2);
			this.items.put(bound[0], bound.length > 1 ? bound[1] : null);
		}
	}

	public Collection<String> getItems() {
		return items.keySet();
	}

	public void addItemClickListener(ItemClickListener listener) {
		listeners.add(listener);
	}

	public void itemClick(String itemKey) {
		for (ItemClickListener listener : new ArrayList<>(listeners)) {
			listener.beforeItemClick(new BeforeItemClickEvent(this, itemKey));
			listener.itemClick(new ItemClickEvent(this, itemKey));
		}
		if (items.get(itemKey) != null) {
			view.invokeOperation(items.get(itemKey));
		}
	}
}
