// Stand-in for the host platform: queries the data store into flat rows keyed by the selector's (dotted) names; a reference gives its pk.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters) {
		return query(entity, selector, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters, String orderBy) {
		return query(entity, selector, filters, orderBy, -1);
	}

	public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters, String orderBy, int top) {
		DynamicObjectType type = new DynamicObjectType(entity);
		for (String name : selector.split(",")) {
			if (!name.isBlank()) {
				type.addField(new FieldProp(name.trim(), "any"));
			}
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(type);
		for (DynamicObject record : DataStore.get().query(entity, filters, orderBy)) {
			if (top >= 0 && rows.size() >= top) {
				break;
			}
			DynamicObject row = rows.addNew();
			for (FieldProp field : type.getFields()) {
				row.set(field.getName(), QFilter.value(record, field.getName()));
			}
		}
		return rows;
	}

	public static DynamicObject queryOne(String entity, String selector, QFilter[] filters) {
		DynamicObjectCollection rows = query(entity, selector, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entity, Object pk) {
		return DataStore.get().find(entity, pk) != null;
	}

	/**
	 * Unlike the platform, which uses algoKey when it builds the DataSet, this stub ignores it.
	 */
	public static DataSet queryDataSet(String algoKey, String entity, String selector, QFilter[] filters, String orderBy) {
		return new DataSet(query(entity, selector, filters, orderBy));
	}
}
