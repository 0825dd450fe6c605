/*
 * Loads one budget record from ocmem_budgetcosts that matches all five dimensions, fetching only
 * its id, number and available amount.
 */
package kd.occ.ocmem.business.budgetcosts;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 费用预算
 */
public class BudgetCostsServiceImpl {

	/**
	 * 组织、渠道、币别、费用类型、期间对应的预算（ID 为 0 表示该维度为空），没有时为 null
	 */
	public static DynamicObject queryBudgetCostsInfo(long orgId, long channelId, long currencyId, long expenseTypeId,
			long budgetYearId) {
		// All five conditions are equalities joined with and, so a 0 dimension is not a wildcard:
		// it matches only records where that dimension equals 0.
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and("channel", "=", channelId);
		filter.and("currency", "=", currencyId);
		filter.and("expensetype", "=", expenseTypeId);
		filter.and("budgetyear", "=", budgetYearId);
		return BusinessDataServiceHelper.loadSingle("ocmem_budgetcosts", "id,number,availableamount", filter.toArray());
	}
}
