// Stand-in for the host platform: loads records from the data store; a loaded record is a copy until it is saved.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	public static DynamicObject[] load(String entity, String selector, QFilter[] filters) {
		return load(entity, selector, filters, null);
	}

	public static DynamicObject[] load(String entity, String selector, QFilter[] filters, String orderBy) {
		return DataStore.get().query(entity, filters, orderBy).toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(String entity, String selector, QFilter[] filters) {
		List<DynamicObject> records = DataStore.get().query(entity, filters, null);
		return records.isEmpty() ? null : records.get(0);
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		DynamicObject stored = DataStore.get().find(entity, pk);
		return stored == null ? null : stored.copy();
	}

	/**
	 * Unlike the platform, which loads only the fields named in the selector, this stub ignores
	 * the selector and returns every stored field.
	 */
	public static DynamicObject loadSingle(Object pk, String entity, String selector) {
		return loadSingle(pk, entity);
	}
}
