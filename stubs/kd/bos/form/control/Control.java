// Stand-in for the host platform: a control of a form; a click on it reaches its click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control {

	protected final String key;
	protected final FormView view;
	private final List<ClickListener> clickListeners = new ArrayList<>();

	public Control(String key, FormView view) {
		this.key = key;
		this.view = view;
	}

	public String getKey() {
		return key;
	}

	public FormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public void addClickListener(ClickListener listener) {
		clickListeners.add(listener);
	}

	/** A person clicks the control. */
	public void click() {
		for (ClickListener listener : new ArrayList<>(clickListeners)) {
			listener.click(new EventObject(this));
		}
	}
}
