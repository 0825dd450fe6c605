// Stand-in for the host platform: a type of DynamicObject, holding its fields in metadata order.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType implements IDataEntityType {

	private final String name;
	private IDataEntityType parent;
	protected final Map<String, FieldProp> fields = new LinkedHashMap<>();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	public FieldProp addField(FieldProp prop) {
		prop.setParent(this);
		fields.put(prop.getName(), prop);
		return prop;
	}

	/** The field of this type itself, not of its entries. */
	public FieldProp getField(String name) {
		return fields.get(name);
	}

	public Collection<FieldProp> getFields() {
		return fields.values();
	}

	@Override
	public IDataEntityProperty findProperty(String name) {
		return fields.get(name);
	}
}
