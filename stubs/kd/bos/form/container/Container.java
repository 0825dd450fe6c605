// Stand-in for the host platform: a container of controls; controls inserted into it are shown.
package kd.bos.form.container;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Container extends Control {

	public Container(String key, FormView view) {
		super(key, view);
	}

	public void insertControls(int index, List<Map<String, Object>> controls) {
		view.note(key + " holds " + controls + " at row " + (index + 1));
	}
}
