// Stand-in for the host platform: a list of an entity's records; each refresh asks its listeners for the filters and order.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

	private final String entity;
	private final List<SetFilterListener> listeners = new ArrayList<>();
	private List<DynamicObject> rows = new ArrayList<>();

	public BillList(String key, FormView view, String entity) {
		super(key, view);
		this.entity = entity;
	}

	public void addSetFilterListener(SetFilterListener listener) {
		listeners.add(listener);
	}

	public void refresh() {
		SetFilterEvent e = new SetFilterEvent(new ArrayList<>());
		for (SetFilterListener listener : listeners) {
			listener.setFilter(e);
		}
		List<QFilter> filters = e.getQFilters() == null ? new ArrayList<>() : e.getQFilters();
		rows = DataStore.get().query(entity, filters.toArray(new QFilter[0]), e.getOrderBy());
		view.note(FormView.listed(key, rows));
	}

	/** The records the list shows. */
	public List<DynamicObject> getRows() {
		return rows;
	}
}
