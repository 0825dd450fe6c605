/*
 * Appends a filter to the list that a basedata selection (F7) is about to open. This assumes the
 * event's show parameter is a ListShowParameter, or the cast throws.
 */
package kd.occ.ocbase.common.util;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class F7Utils {

	/**
	 * 为打开的F7列表追加过滤条件
	 */
	public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
	}
}
