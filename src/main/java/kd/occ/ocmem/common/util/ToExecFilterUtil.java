/*
 * Builds the independent filters that select cost applications executable on mobile. One keeps
 * expense types flagged mobileexec, one keeps audited or partly used bills, and one keeps bills
 * whose activity period covers today.
 */
package kd.occ.ocmem.common.util;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocmem.common.enums.BizBillStatusEnum;

/**
 * 移动端待执行费用的过滤条件
 */
public class ToExecFilterUtil {

	/**
	 * 在移动端执行的费用类型ID
	 */
	public static Set<Object> getCostTypeSet() {
		Set<Object> ids = new HashSet<>();
		// The expense types are queried afresh on every call; when no type is flagged, the
		// in-filter receives an empty set.
		for (DynamicObject row : QueryServiceHelper.query("ocdbd_expensetype", "id",
				new QFilter("mobileexec", "=", "1").toArray())) {
			ids.add(row.get("id"));
		}
		return ids;
	}

	/**
	 * 费用类型为移动端执行的申请单
	 */
	public static QFilter getCostTypeFilter() {
		return new QFilter("expensetype", "in", getCostTypeSet());
	}

	/**
	 * 审核通过或部分使用的申请单
	 */
	public static QFilter getBillStatusFilter() {
		// Uses the E and F letters from the bill status enum, so other states such as saved or
		// closed are left out.
		return new QFilter("billstatus", "in",
				new String[] {BizBillStatusEnum.AUDIDPASS.getValue(), BizBillStatusEnum.PARTREFUND.getValue()});
	}

	/**
	 * 当天处于活动期间内的申请单
	 */
	public static QFilter getDateFilter() {
		// Midnight today is used for both bounds. A bill whose end date is today at midnight stays
		// included, while one that begins later today is excluded.
		Date today = DateUtil.getDayFirst(new Date());
		return new QFilter("begindate", "<=", today).and("enddate", ">=", today);
	}
}
