/*
 * Reads system parameters from ocbase_param by their number; getOrgPatternId parses the orgpattern
 * parameter as a long id.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统参数（ocbase_param：编码、值）
 */
public class SysParamsUtil {

	/**
	 * 参数值，未设置时为 null
	 */
	public static String getParam(String number) {
		DynamicObject param = QueryServiceHelper.queryOne("ocbase_param", "value", new QFilter("number", "=", number).toArray());
		return param == null ? null : param.getString("value");
	}

	/**
	 * 组织形态参数，未设置时为 0
	 */
	public static long getOrgPatternId() {
		String value = getParam("orgpattern");
		// A missing or blank value gives 0 and surrounding spaces are trimmed, but non-numeric
		// text makes parseLong throw NumberFormatException.
		return value == null || value.isBlank() ? 0L : Long.parseLong(value.trim());
	}
}
