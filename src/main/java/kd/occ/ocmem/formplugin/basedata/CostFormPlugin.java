/*
 * Adds a toolbar action to cost bill forms that deletes the selected detail-entry rows. Subclasses
 * name the buttons that trigger it by overriding getEntryActionControl; by default no button does.
 */
package kd.occ.ocmem.formplugin.basedata;

import java.util.Arrays;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.occ.ocmem.formplugin.cost.CostBaseForm;

/**
 * 营销费用单据表单插件基类，带明细分录工具栏操作
 */
public class CostFormPlugin extends CostBaseForm {

	/**
	 * 删除明细分录所选行的工具栏按钮
	 */
	protected String[] getEntryActionControl() {
		return new String[0];
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// The check runs after the parent's click handling. After the deletion, selectRows is
		// called with no rows, so indexes of removed rows are not left selected.
		if (Arrays.asList(this.getEntryActionControl()).contains(evt.getItemKey())) {
			EntryGrid grid = this.getControl(this.getEntryKey());
			this.getModel().deleteEntryRows(this.getEntryKey(), grid.getSelectRows());
			grid.selectRows();
		}
	}
}
