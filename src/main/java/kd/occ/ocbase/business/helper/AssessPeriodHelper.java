/*
 * Finds the assessment period in ocdbd_assess_period that contains a given day and returns its id,
 * or 0 when none matches; getNowAssessPeriodId applies this to the current time.
 */
package kd.occ.ocbase.business.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;

/**
 * 考核期间
 */
public class AssessPeriodHelper {

	/**
	 * 当前日期所在考核期间ID，没有时为 0
	 */
	public static long getNowAssessPeriodId() {
		return queryAssessPeriod(new Date());
	}

	/**
	 * 包含该日期（首尾均含）的考核期间ID，没有时为 0
	 */
	public static long queryAssessPeriod(Date date) {
		// The begin date is compared with the full time of the date, but the end date with that
		// day's midnight. A period whose end date is stored as midnight of that day therefore
		// still matches a time later on the same day.
		QFilter filter = new QFilter("begindate", "<=", date).and("enddate", ">=", DateUtil.getDayFirst(date));
		DynamicObject period = QueryServiceHelper.queryOne("ocdbd_assess_period", "id", filter.toArray());
		return period == null ? 0L : period.getLong("id");
	}
}
