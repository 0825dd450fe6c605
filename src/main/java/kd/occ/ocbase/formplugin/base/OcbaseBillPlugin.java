/*
 * Extends the base plugin with entry-row overloads of the same getters and setters, each passing a
 * row index to the data model.
 */
package kd.occ.ocbase.formplugin.base;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据表单插件基类：分录行取值、赋值
 */
public class OcbaseBillPlugin extends OcbaseBasePlugin {

	protected Object getValue(String key, int row) {
		return this.getModel().getValue(key, row);
	}

	protected void setValue(String key, Object value, int row) {
		this.getModel().setValue(key, value, row);
	}

	protected String getStringValue(String key, int row) {
		Object value = this.getValue(key, row);
		return value == null ? null : value.toString();
	}

	protected DynamicObject getF7Value(String key, int row) {
		// As with the header version, the field must hold a reference record or the cast throws.
		return (DynamicObject) this.getValue(key, row);
	}
}
