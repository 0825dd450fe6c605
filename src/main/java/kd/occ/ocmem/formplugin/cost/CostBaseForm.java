/*
 * Base plugin for marketing cost bills. It registers as an F7 listener with an empty hook, reads
 * header and entry reference fields, and fixes F7 filters and field state. Entry reads go through
 * the row entity, so a missing row gives null instead of throwing.
 */
package kd.occ.ocmem.formplugin.cost;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

/**
 * 营销费用单据表单插件基类
 */
public class CostBaseForm extends OcbaseBillPlugin implements BeforeF7SelectListener {

	/**
	 * 明细分录标识
	 */
	protected String getEntryKey() {
		// Subclasses with a differently named detail entry override this; the row-delete action in
		// CostFormPlugin uses it.
		return "entryentity";
	}

	/**
	 * Empty hook: subclasses override it to narrow F7 lists when fields are registered through
	 * addF7Listener.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
	}

	/**
	 * 分录行，行不存在时为 null
	 */
	protected DynamicObject getRowInfo(String entryKey, int row) {
		return this.getModel().getEntryRowEntity(entryKey, row);
	}

	protected DynamicObject getDynamicObject(String key) {
		// Plain cast of the header value, so it fails for fields that do not hold a reference
		// record.
		return (DynamicObject) this.getValue(key);
	}

	/**
	 * 表头基础资料字段的主键，为空时为 null
	 */
	protected Object getF7PKValue(String key) {
		DynamicObject value = this.getF7Value(key);
		return value == null ? null : value.getPkValue();
	}

	protected DynamicObject getEntryF7Value(String entryKey, String key, int row) {
		DynamicObject rowInfo = this.getRowInfo(entryKey, row);
		// A missing row and an empty field both give null.
		return rowInfo == null ? null : rowInfo.getDynamicObject(key);
	}

	/**
	 * 分录基础资料字段的主键，为空时为 null
	 */
	protected Object getEntryF7PKValue(String entryKey, String key, int row) {
		DynamicObject value = this.getEntryF7Value(entryKey, key, row);
		return value == null ? null : value.getPkValue();
	}

	/**
	 * 字段的F7列表始终带上该过滤条件
	 */
	protected void setF7Filter(String key, QFilter filter) {
		BasedataEdit edit = this.getControl(key);
		edit.setQFilter(filter);
	}

	protected void setVisible(String[] keys) {
		// This helper can only show fields; hiding them needs a direct call on the view.
		this.getView().setVisible(Boolean.TRUE, keys);
	}

	protected void setEnable(int row, String[] keys) {
		this.getView().setEnable(Boolean.TRUE, row, keys);
	}

	protected void setUnEnable(int row, String[] keys) {
		this.getView().setEnable(Boolean.FALSE, row, keys);
	}
}
