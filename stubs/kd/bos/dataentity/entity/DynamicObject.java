// Stand-in for the host platform: a record (or entry row) holding one value per field of its type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

public class DynamicObject {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		for (FieldProp prop : type.getFields()) {
			values.put(prop.getName(), prop.newValue());
		}
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	/** The value of a field; a dotted name reads through references (customer.saleorg.name). */
	public Object get(String name) {
		if (type.getField(name) != null) {
			return values.get(name);
		}
		int dot = name.indexOf('.');
		if (dot > 0 && type.getField(name.substring(0, dot)) != null) {
			Object head = values.get(name.substring(0, dot));
			return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
		}
		throw new IllegalArgumentException("no field " + name + " in " + type.getName());
	}

	public void set(String name, Object value) {
		FieldProp prop = type.getField(name);
		if (prop == null) {
			throw new IllegalArgumentException("no field " + name + " in " + type.getName());
		}
		values.put(name, prop.convert(value));
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
	}

	public long getLong(String name) {
		Object v = get(name);
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public BigDecimal getBigDecimal(String name) {
		Object v = get(name);
		return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
	}

	public boolean getBoolean(String name) {
		Object v = get(name);
		return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	/** A copy of this record with copies of its entries; references still point at the same records. */
	public DynamicObject copy() {
		DynamicObject copy = new DynamicObject(type);
		copy.copyFrom(this);
		return copy;
	}

	/** Takes over every value of another record of the same type, copying its entries. */
	public void copyFrom(DynamicObject other) {
		for (Map.Entry<String, Object> e : other.values.entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getItemType());
				for (DynamicObject row : (DynamicObjectCollection) v) {
					rows.add(row.copy());
				}
				v = rows;
			}
			values.put(e.getKey(), v);
		}
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
