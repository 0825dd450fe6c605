// Stand-in for the host platform: the filters of a list being opened.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

	private List<QFilter> qFilters = new ArrayList<>();

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	/** Replaces the list's filters. */
	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = new ArrayList<>(qFilters);
	}

	/** Replaces the list's filters with this one. */
	public void setFilter(QFilter filter) {
		qFilters = new ArrayList<>(List.of(filter));
	}
}
