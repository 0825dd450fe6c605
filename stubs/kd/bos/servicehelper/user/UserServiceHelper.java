// Stand-in for the host platform: answers user questions from the request context and the stored users (bos_user: dept).
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class UserServiceHelper {

	public static Long getCurrentUserId() {
		return RequestContext.get().getCurrUserId();
	}

	/** The user's department, 0 when the user or the department is unknown. */
	public static Long getUserMainOrgId(long userId) {
		DynamicObject user = DataStore.get().find("bos_user", userId);
		return user == null ? 0L : user.getLong("dept");
	}
}
