// Stand-in for the host platform: saves records to the data store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] records) {
		for (DynamicObject record : records) {
			DataStore.get().save(record);
		}
		return records;
	}
}
