// Stand-in for the host platform: the rows of an entry or of a multi-reference field, or a query's result.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private final transient DynamicObjectType itemType;

	public DynamicObjectCollection(DynamicObjectType itemType) {
		this.itemType = itemType;
	}

	public DynamicObjectType getItemType() {
		return itemType;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(itemType);
		add(row);
		return row;
	}
}
