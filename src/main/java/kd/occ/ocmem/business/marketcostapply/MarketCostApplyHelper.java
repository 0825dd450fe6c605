/*
 * Refreshes every detail row's available budget and budget number. It uses the budget record that
 * matches the header's org, channel, currency and period together with the row's own expense type.
 */
package kd.occ.ocmem.business.marketcostapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocmem.business.budgetcosts.BudgetCostsServiceImpl;
import kd.occ.ocmem.business.cost.CostAppFormHelper;

/**
 * 市场费用申请单
 */
public class MarketCostApplyHelper {

	/**
	 * 按各行费用类型刷新可用预算及预算编号
	 */
	public void batchQueryBudgetCosts(long orgId, long channelId, long currencyId, long budgetYearId,
			DynamicObjectCollection detailList, IFormView view) {
		// Every row is written, including rows without a budget, so values left from a previous
		// expense type are cleared to null.
		for (int row = 0; row < detailList.size(); row++) {
			DynamicObject expenseType = detailList.get(row).getDynamicObject("rowexpensetype");
			DynamicObject budgetCost = null;
			// 非预算控制的费用类型没有预算；控制维度不含组织(1)、渠道(2)时按空维度查询
			if (expenseType != null && CostAppFormHelper.ifBudget(expenseType)) {
				String control = expenseType.getString("control");
				// The control text is tested by substring. With "1,2" both org and channel are
				// kept; with "2" the org passes as 0 while the channel stays. A null control would
				// throw here.
				budgetCost = BudgetCostsServiceImpl.queryBudgetCostsInfo(control.contains("1") ? orgId : 0,
						control.contains("2") ? channelId : 0, currencyId, DynamicObjectUtils.getPkValue(expenseType), budgetYearId);
			}
			// Both budget fields are set through the view's model with the row index.
			view.getModel().setValue("rowbudget", budgetCost == null ? null : budgetCost.getBigDecimal("availableamount"), row);
			view.getModel().setValue("balancenumber", budgetCost == null ? null : budgetCost.getString("number"), row);
		}
	}
}
