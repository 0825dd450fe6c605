// Stand-in for the host platform: the editor of a field; its enabled and must-input states are kept by the view.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {

	public FieldEdit(String key, FormView view) {
		super(key, view);
	}

	/** Enables the field in one row, or in the whole column when row is -1. */
	public void setEnable(String ctlKey, boolean enable, int row) {
		view.setEnable(enable, row, key);
	}

	public void setMustInput(boolean mustInput) {
		view.setMustInput(key, mustInput);
	}
}
