/*
 * Loads a user from bos_user and returns a map holding the user's department under "dept" when the
 * user has one.
 */
package kd.occ.ocmem.business.cost;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 费用单据服务
 */
public class CostBillServiceHelper {

	/**
	 * 用户信息："dept" 为用户所在部门；用户没有部门时为空
	 */
	public static Map<String, Object> getUserMap(Long userId) {
		Map<String, Object> userMap = new HashMap<>();
		DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
		// A missing user or an empty department gives an empty map, never null, so callers must
		// handle a null get("dept").
		if (user != null && user.getDynamicObject("dept") != null) {
			userMap.put("dept", user.getDynamicObject("dept"));
		}
		return userMap;
	}
}
