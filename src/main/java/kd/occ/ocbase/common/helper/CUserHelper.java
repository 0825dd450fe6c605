/*
 * Lists the channel ids a user may use by reading the channel column of the ocdbd_channel_user
 * rows for that user.
 */
package kd.occ.ocbase.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户渠道权限
 */
public class CUserHelper {

	/**
	 * 用户有权限的渠道ID（渠道授权 ocdbd_channel_user）
	 */
	public static List<Long> getAuthorizedChannelIdList(long userId) {
		// Always returns a list, empty when the user has no rows; duplicate rows in the table
		// would be kept as repeated ids.
		List<Long> channelIds = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("ocdbd_channel_user", "channel",
				new QFilter("user", "=", userId).toArray())) {
			channelIds.add(row.getLong("channel"));
		}
		return channelIds;
	}
}
