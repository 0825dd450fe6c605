// Stand-in for the host platform: an entry of an entity, holding a collection of rows.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;

public class EntryProp extends FieldProp {

	private final EntryType itemType;

	public EntryProp(EntryType itemType) {
		super(itemType.getName(), "any");
		this.itemType = itemType;
	}

	public EntryType getItemType() {
		return itemType;
	}

	@Override
	public String getType() {
		return "entry";
	}

	@Override
	public Object newValue() {
		return new DynamicObjectCollection(itemType);
	}

	@Override
	public Object convert(Object v) {
		return v;
	}
}
