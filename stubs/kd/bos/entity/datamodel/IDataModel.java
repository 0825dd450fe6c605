// Stand-in for the host platform: the data model of a form: its record, the values by field and row, and its entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

	MainEntityType getDataEntityType();

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	Object getValue(String key);

	Object getValue(String key, int row);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	DynamicObjectCollection getEntryEntity(String entry);

	DynamicObject getEntryRowEntity(String entry, int row);

	int getEntryRowCount(String entry);

	int getEntryCurrentRowIndex(String entry);

	int createNewEntryRow(String entry);

	int[] batchCreateNewEntryRow(String entry, int count);

	void deleteEntryRow(String entry, int row);

	void deleteEntryRows(String entry, int[] rows);

	void deleteEntryData(String entry);

	void copyEntryRow(String entry, int[] rows, boolean copyRelateEntity);

	void beginInit();

	void endInit();

	void setDataChanged(boolean changed);

	void updateCache();
}
