/*
 * Lookups on the item master: reads a base or assist unit reference from ocdbd_iteminfo by item
 * pk, and checks whether the splitmdeapp system parameter is on.
 */
package kd.occ.ocbase.common.util.memutil;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.SysParamsUtil;

public class OCMEMUtil {

	/**
	 * 是否启用商品拆分主数据（参数 splitmdeapp）
	 */
	public static boolean isSplitMDEApp() {
		String value = SysParamsUtil.getParam("splitmdeapp");
		// Only "1" or a case-insensitive "true" count as enabled; a missing parameter or any other
		// value means disabled.
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	/**
	 * 商品的基本单位ID，查不到时为 null
	 */
	public static Object queryMasteridBaseUnitId(Object itemPk) {
		return queryItemField(itemPk, "baseunit");
	}

	/**
	 * 商品的辅助单位ID，查不到时为 null
	 */
	public static Object queryMasteridAssistUnitId(Object itemPk) {
		return queryItemField(itemPk, "assistunit");
	}

	private static Object queryItemField(Object itemPk, String field) {
		// A null pk returns null without running a query.
		if (itemPk == null) {
			return null;
		}
		DynamicObject item = QueryServiceHelper.queryOne("ocdbd_iteminfo", field, OCMEMFilterUtil.getPKQFilter(itemPk));
		return item == null ? null : item.get(field);
	}
}
