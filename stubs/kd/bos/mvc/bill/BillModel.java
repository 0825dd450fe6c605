// Stand-in for the host platform: the data model of a form; a changed value raises propertyChanged on its view.
package kd.bos.mvc.bill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

public class BillModel implements IDataModel {

	private final MainEntityType type;
	private final FormView view;
	private final Map<String, Integer> currentRows = new HashMap<>();
	private DynamicObject data;
	private int initLevel;

	public BillModel(MainEntityType type, FormView view) {
		this.type = type;
		this.view = view;
		this.data = new DynamicObject(type);
	}

	/** A new record with its own id. */
	public void createNewData() {
		data = new DynamicObject(type);
		data.set("id", DataStore.get().nextId());
	}

	/** Holds a copy of this record as a new one: new ids for it and its rows, no bill number and a new bill's status. */
	public void createCopy(DynamicObject source) {
		data = source.copy();
		data.set("id", DataStore.get().nextId());
		for (String unique : new String[] {"billno", "billstatus"}) {
			if (type.getField(unique) != null) {
				data.set(unique, type.getField(unique).newValue());
			}
		}
		for (FieldProp prop : type.getFields()) {
			if (prop instanceof EntryProp) {
				for (DynamicObject row : data.getDynamicObjectCollection(prop.getName())) {
					row.set("id", DataStore.get().nextId());
				}
			}
		}
	}

	/**
	 * This stub drops the pk it is given, while the platform's bill model keeps it as the primary
	 * key of the record it holds.
	 */
	public void setPKValue(Object pkValue) {
		// load is given the pk it reads
	}

	/** Reads the stored record with this pk. */
	public void load(Object pk) {
		DynamicObject stored = DataStore.get().find(type.getName(), pk);
		if (stored == null) {
			throw new IllegalArgumentException("no " + type.getName() + " with id " + pk);
		}
		data = stored.copy();
		currentRows.clear();
	}

	@Override
	public MainEntityType getDataEntityType() {
		return type;
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return data;
	}

	private FieldProp property(String key) {
		IDataEntityProperty prop = type.findProperty(key);
		if (prop == null) {
			throw new IllegalArgumentException("no field " + key + " in " + type.getName());
		}
		return (FieldProp) prop;
	}

	/** The name of the entry a field is in, or null for a header field. */
	public String entryOf(String key) {
		FieldProp prop = property(key);
		return prop.getParent() == type ? null : prop.getParent().getName();
	}

	/** The header, or the row a field of an entry is in: the given row, else the entry's current row. */
	private DynamicObject target(String key, int row) {
		String entry = entryOf(key);
		if (entry == null) {
			return data;
		}
		int index = row >= 0 ? row : getEntryCurrentRowIndex(entry);
		return getEntryRowEntity(entry, index);
	}

	@Override
	public Object getValue(String key) {
		return getValue(key, -1);
	}

	@Override
	public Object getValue(String key, int row) {
		DynamicObject target = target(key, row);
		return target == null ? null : target.get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		setValue(key, value, -1);
	}

	@Override
	public void setValue(String key, Object value, int row) {
		DynamicObject target = target(key, row);
		if (target == null) {
			return;
		}
		Object old = target.get(key);
		target.set(key, value);
		Object now = target.get(key);
		if (same(old, now)) {
			return;
		}
		if (initLevel == 0) {
			String entry = entryOf(key);
			int index = entry == null ? -1 : getEntryEntity(entry).indexOf(target);
			view.propertyChanged(new PropertyChangedArgs(property(key), new ChangeData[] {new ChangeData(target, index, old, now)}));
		}
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		if (a instanceof DynamicObject && b instanceof DynamicObject) {
			return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
		}
		return Objects.equals(a, b);
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entry) {
		return data.getDynamicObjectCollection(entry);
	}

	@Override
	public DynamicObject getEntryRowEntity(String entry, int row) {
		DynamicObjectCollection rows = getEntryEntity(entry);
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	@Override
	public int getEntryRowCount(String entry) {
		return getEntryEntity(entry).size();
	}

	@Override
	public int getEntryCurrentRowIndex(String entry) {
		return Math.min(currentRows.getOrDefault(entry, 0), getEntryRowCount(entry) - 1);
	}

	public void setEntryCurrentRowIndex(String entry, int row) {
		currentRows.put(entry, row);
	}

	@Override
	public int createNewEntryRow(String entry) {
		return batchCreateNewEntryRow(entry, 1)[0];
	}

	/** Adds rows, makes the last one current and raises afterAddRow (not inside beginInit / endInit). */
	@Override
	public int[] batchCreateNewEntryRow(String entry, int count) {
		DynamicObjectCollection rows = getEntryEntity(entry);
		int[] indexes = new int[count];
		RowDataEntity[] added = new RowDataEntity[count];
		for (int i = 0; i < count; i++) {
			DynamicObject row = rows.addNew();
			row.set("id", DataStore.get().nextId());
			row.set("seq", rows.size());
			indexes[i] = rows.size() - 1;
			added[i] = new RowDataEntity(indexes[i]);
		}
		currentRows.put(entry, rows.size() - 1);
		if (initLevel == 0) {
			view.afterAddRow(new AfterAddRowEventArgs((EntryProp) type.getField(entry), added));
		}
		return indexes;
	}

	/**
	 * Deleting rows raises no events in this stub, while the platform's model tells plugins
	 * through beforeDeleteRow and afterDeleteRow.
	 */
	@Override
	public void deleteEntryRow(String entry, int row) {
		getEntryEntity(entry).remove(row);
		renumber(entry);
	}

	@Override
	public void deleteEntryRows(String entry, int[] rows) {
		int[] sorted = rows.clone();
		Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--) {
			deleteEntryRow(entry, sorted[i]);
		}
	}

	@Override
	public void deleteEntryData(String entry) {
		getEntryEntity(entry).clear();
	}

	@Override
	public void copyEntryRow(String entry, int[] rows, boolean copyRelateEntity) {
		DynamicObjectCollection entryRows = getEntryEntity(entry);
		for (int row : rows) {
			DynamicObject copy = entryRows.get(row).copy();
			copy.set("id", DataStore.get().nextId());
			entryRows.add(copy);
		}
		renumber(entry);
	}

	private void renumber(String entry) {
		int seq = 0;
		for (DynamicObject row : getEntryEntity(entry)) {
			row.set("seq", ++seq);
		}
	}

	@Override
	public void beginInit() {
		initLevel++;
	}

	@Override
	public void endInit() {
		initLevel--;
	}

	/**
	 * This stub drops the flag, while the platform's model keeps it as the model's changed state.
	 */
	@Override
	public void setDataChanged(boolean changed) {
		// nothing here asks whether the data changed
	}

	@Override
	public void updateCache() {
		// the model is its own cache here
	}
}
