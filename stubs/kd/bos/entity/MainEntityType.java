// Stand-in for the host platform: the type of an entity as its metadata file describes it.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

import net.sf.json.JSONObject;

public class MainEntityType extends DynamicObjectType {

	private final String alias;
	/** "entity.entry" whose rows are this entity's records, or null */
	private final String rowsOf;
	private final String table;
	private final Map<String, String> columns = new LinkedHashMap<>();

	public MainEntityType(String name, JSONObject json) {
		super(name);
		this.alias = json.optString("alias", name);
		this.rowsOf = json.optString("rowsOf", null);
		this.table = json.optString("table", null);
		addField(new FieldProp("id", "pk"));
		if (rowsOf != null) {
			String[] source = rowsOf.split("\\.");
			EntryProp entry = (EntryProp) EntityMetadataCache.getDataEntityType(source[0]).getField(source[1]);
			for (FieldProp prop : entry.getItemType().getFields()) {
				if (getField(prop.getName()) == null) {
					addField(FieldProp.create(prop.getName(), prop.getTypeWord()));
				}
			}
		}
		addFields(this, json.optJSONObject("fields"));
		JSONObject entries = json.optJSONObject("entries");
		if (entries != null) {
			for (Object key : entries.keySet()) {
				EntryType entryType = new EntryType((String) key, this);
				addFields(entryType, entries.getJSONObject((String) key));
				addField(new EntryProp(entryType));
			}
		}
		JSONObject cols = json.optJSONObject("columns");
		if (cols != null) {
			for (Object key : cols.keySet()) {
				columns.put((String) key, cols.getString((String) key));
			}
		}
	}

	private static void addFields(DynamicObjectType type, JSONObject fields) {
		if (fields != null) {
			for (Object key : fields.keySet()) {
				type.addField(FieldProp.create((String) key, fields.getString((String) key)));
			}
		}
	}

	public String getAlias() {
		return alias;
	}

	public LocaleString getDisplayName() {
		return new LocaleString(alias);
	}

	public String getRowsOf() {
		return rowsOf;
	}

	public String getTable() {
		return table;
	}

	/** the field a table column of this entity's SQL stands for */
	public Map<String, String> getColumns() {
		return columns;
	}

	/** Finds a field of the header or of any entry. */
	@Override
	public IDataEntityProperty findProperty(String name) {
		IDataEntityProperty prop = getField(name);
		if (prop != null) {
			return prop;
		}
		for (FieldProp field : getFields()) {
			if (field instanceof EntryProp && ((EntryProp) field).getItemType().getField(name) != null) {
				return ((EntryProp) field).getItemType().getField(name);
			}
		}
		return null;
	}

	/** Every field of the header and of the entries, by key. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
		for (FieldProp field : getFields()) {
			all.put(field.getName(), field);
			if (field instanceof EntryProp) {
				for (FieldProp entryField : ((EntryProp) field).getItemType().getFields()) {
					all.putIfAbsent(entryField.getName(), entryField);
				}
			}
		}
		return all;
	}
}
