// Stand-in for the host platform: a search box on a phone; a changed text reaches its listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.mvc.form.FormView;

public class MobileSearch extends Control {

	private final List<MobileSearchTextChangeListener> listeners = new ArrayList<>();
	private String text;

	public MobileSearch(String key, FormView view) {
		super(key, view);
	}

	public String getText() {
		return text;
	}

	public void addMobileSearchTextChangeListener(MobileSearchTextChangeListener listener) {
		listeners.add(listener);
	}

	public void search(String text) {
		this.text = text;
		for (MobileSearchTextChangeListener listener : new ArrayList<>(listeners)) {
			listener.click(new MobileSearchTextChangeEvent(this, text));
		}
	}
}
