// Stand-in for the host platform: the row type of an entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

public class EntryType extends DynamicObjectType {

	public EntryType(String name, MainEntityType parent) {
		super(name);
		setParent(parent);
		addField(new FieldProp("id", "pk"));
		addField(new FieldProp("seq", "integer"));
	}
}
