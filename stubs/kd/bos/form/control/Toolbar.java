// Stand-in for the host platform: a toolbar and its items; a click on an item reaches the item click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.form.FormView;

public class Toolbar extends Control {

	private final List<String> items;
	private final List<ItemClickListener> listeners = new ArrayList<>();

	public Toolbar(String key, FormView view, List<String> items) {
		super(key, view);
		this.items = items;
	}

	public List<String> getItems() {
		return items;
	}

	public void addItemClickListener(ItemClickListener listener) {
		listeners.add(listener);
	}

	public void itemClick(String itemKey) {
		for (ItemClickListener listener : new ArrayList<>(listeners)) {
			listener.beforeItemClick(new BeforeItemClickEvent(this, itemKey));
			listener.itemClick(new ItemClickEvent(this, itemKey));
		}
	}
}
