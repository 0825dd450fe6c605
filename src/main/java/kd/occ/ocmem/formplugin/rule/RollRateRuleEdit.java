/*
 * Edit-form plugin for a rule whose entry rows split a total sales rate across expense types. The
 * expense type lookup offers only budgeted types of kind B or C that no entry row already uses.
 * Save and submit are stopped unless the allocation rates add up exactly to totalsalerate.
 * Changing the use range or channel range clears the dependent entry grids.
 */
package kd.occ.ocmem.formplugin.rule;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;

/**
 * @description 销售费用滚计率规则编辑插件
 */
public class RollRateRuleEdit extends OcbaseBasePlugin implements BeforeF7SelectListener {

	public static final String SAVE = "save";
	public static final String SUBMIT = "submit";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addF7Listener(this, "expensetypeid", "itemid");
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String key = beforeF7SelectEvent.getProperty().getName();
		switch (key) {
			case "expensetypeid":
				// Keeps budgeted expense types (ifbudget = 1) of kind B or C, then removes those
				// already on an entry row, so each type can be chosen for only one row.
				Set<String> expenseTypeSet = new HashSet<>(2); 
				expenseTypeSet.add("B");
				expenseTypeSet.add("C");
				QFilter expenseTypeQFilter = new QFilter("ifbudget", "=", "1");
				expenseTypeQFilter.and("expensetype", "in", expenseTypeSet);
				QFilter qFilter = getExpenseTypeIdQFilter();
				if(qFilter != null) {
					expenseTypeQFilter.and(qFilter);
				}
				F7Utils.addF7Filter(beforeF7SelectEvent, expenseTypeQFilter);
				break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Save and submit run the same check and differ only in the message; throwing the business
		// error stops the operation.
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		switch (key) {
			case SAVE:   
				if(!checkTotalSaleRate()) {
					throw new KDBizException(ResManager.loadKDString("保存失败, 分配比例合计须等于商品总销费比率", "RollRateRuleEdit_0", "occ-ocmem-formplugin"));
				}
				break;
			case SUBMIT:   
				if(!checkTotalSaleRate()) {
					throw new KDBizException(ResManager.loadKDString("提交失败, 分配比例合计须等于商品总销费比率", "RollRateRuleEdit_1", "occ-ocmem-formplugin"));
				}
				break;
		}
	}

	private boolean checkTotalSaleRate() {
		// An empty entry grid throws its own error instead of returning false. The sum is compared
		// with compareTo, so scale is ignored: 0.50 + 0.50 against a total of 1 passes, while 0.3
		// + 0.3 against 0.5 fails.
		BigDecimal totalSaleRate = getView().getModel().getDataEntity().getBigDecimal("totalsalerate");
		DynamicObjectCollection entries = getView().getModel().getEntryEntity("entryentity");
		if(entries == null || entries.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("请填写费用类型分配比例", "RollRateRuleEdit_2", "occ-ocmem-formplugin"));
		}
		BigDecimal allocationRateSum = entries.stream()
				.map(r -> r.getBigDecimal("allocationrate"))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
		if(allocationRateSum.compareTo(totalSaleRate) != 0) {
			return false;
		}
		return true;
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
			case "userange":
				// The use-org rows are cleared directly on the collection, so the grid must be
				// refreshed on the client afterwards.
				DynamicObjectCollection orgRangeList = this.getView().getModel().getEntryEntity("useorgentity");
				orgRangeList.clear();
				this.getView().updateView("useorgentity");
				break;
			case "channelrange":
				String channelRange = this.getStringValue("channelrange");
				DynamicObjectCollection channelDetail = this.getView().getModel().getEntryEntity("channelentity");
				DynamicObjectCollection channelTypeDetail = this.getView().getModel().getEntryEntity("channeltype");
				// Channel range B clears the channel detail grid, C clears the channel type grid,
				// and A clears both. Any other value leaves both grids as they are.
				if("B".equalsIgnoreCase(channelRange)) {
					channelDetail.clear();
					this.getView().updateView("channelentity");
					break;
				}
				if("C".equalsIgnoreCase(channelRange)) {
					channelTypeDetail.clear();
					this.getView().updateView("channeltype");
					break;
				}
				if("A".equalsIgnoreCase(channelRange)) {
					channelDetail.clear();
					channelTypeDetail.clear();
					this.getView().updateView("channelentity");
					this.getView().updateView("channeltype");
					break;
				}
				break;
		}
	}

	/**
	 * 获取费用类型过滤条件（排除分录中已选的费用类型）
	 * @return
	 */
	private QFilter getExpenseTypeIdQFilter() {
		// Gathers the expense type id of every entry row through the expensetypeid.id path, and
		// duplicates collapse in the set. It returns null for an empty grid, so the caller adds no
		// exclusion.
		DynamicObjectCollection entries = this.getView().getModel().getEntryEntity("entryentity");
		if(entries != null && !entries.isEmpty()) {
			Set<Long> idSet = entries.stream().map(r -> r.getLong(String.join(".", "expensetypeid", "id"))).collect(Collectors.toSet());
			return new QFilter("id", "not in", idSet);
		}
		return null;
	}
}
