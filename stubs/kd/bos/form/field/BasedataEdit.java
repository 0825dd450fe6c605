// Stand-in for the host platform: the editor of a reference field: its list (F7) listeners and the filter its list keeps.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

	private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
	private QFilter qFilter;

	public BasedataEdit(String key, FormView view) {
		super(key, view);
	}

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		f7Listeners.add(listener);
	}

	public List<BeforeF7SelectListener> getF7Listeners() {
		return f7Listeners;
	}

	public QFilter getQFilter() {
		return qFilter;
	}

	public void setQFilter(QFilter qFilter) {
		this.qFilter = qFilter;
	}
}
