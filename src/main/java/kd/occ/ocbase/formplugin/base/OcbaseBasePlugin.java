/*
 * Base form plugin that gives subclasses short calls for reading and writing header fields through
 * the data model. It also attaches one F7 listener to several basedata fields at once.
 */
package kd.occ.ocbase.formplugin.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 表单插件基类：F7监听注册及表头取值、赋值
 */
public class OcbaseBasePlugin extends AbstractFormPlugin {

	/**
	 * 为基础资料字段注册F7选择前监听
	 */
	public void addF7Listener(BeforeF7SelectListener listener, String... keys) {
		for (String key : keys) {
			// Each key must name a basedata edit control; any other control type makes the
			// assignment's cast throw.
			BasedataEdit edit = this.getControl(key);
			edit.addBeforeF7SelectListener(listener);
		}
	}

	/**
	 * 值改变事件的行号（表头字段为 -1）
	 */
	protected int getRowIndex(PropertyChangedArgs e) {
		// Only the first entry of the change set is read, so a change that covers several rows
		// reports the first row.
		return e.getChangeSet()[0].getRowIndex();
	}

	protected Object getValue(String key) {
		return this.getModel().getValue(key);
	}

	protected void setValue(String key, Object value) {
		this.getModel().setValue(key, value);
	}

	protected String getStringValue(String key) {
		Object value = this.getValue(key);
		return value == null ? null : value.toString();
	}

	protected DynamicObject getF7Value(String key) {
		// Casts directly, so the field must hold a reference record or ClassCastException is
		// thrown.
		return (DynamicObject) this.getValue(key);
	}
}
