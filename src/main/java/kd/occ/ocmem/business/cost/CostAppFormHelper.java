/*
 * Shared helpers for cost application forms. They read an expense type's budget flag and open the
 * execution-detail list filtered by entry or by bill. They also build the mobile visibility filter
 * from ocmem_mobsetting and push entry thumbnail URLs to an image control. The visibility filter
 * re-reads the settings on every call and keeps no state.
 */
package kd.occ.ocmem.business.cost;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 费用申请表单公共方法
 */
public class CostAppFormHelper {

	/** 无可见范围时的过滤条件（不匹配任何申请单） */
	private static final long NONE_VISIBLE_ID = 888L;

	/**
	 * 费用类型是否预算控制
	 */
	public static boolean ifBudget(DynamicObject expenseType) {
		// A null expense type throws NullPointerException, which is why the row budget refresh
		// checks for null before calling this.
		return expenseType.getBoolean("ifbudget");
	}

	/**
	 * 打开费用执行明细：分录行的执行单，未指定分录时为申请单下所有分录的执行单
	 */
	public static void openCostExecuteDetailForm(IFormView view, Object billId, Object entryId, ShowType showType) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_list");
		parameter.setBillFormId("ocmem_marketcostexecute");
		// The entry id takes precedence: when both ids are given, only that entry's executions are
		// listed. When entryId is null, the bill-id filter covers every entry of the bill.
		parameter.getListFilterParameter().setFilter(entryId != null ? new QFilter("costapplyentry.id", "=", entryId)
				: new QFilter("costapplyentry.bill.id", "=", billId));
		parameter.getOpenStyle().setShowType(showType);
		view.showForm(parameter);
	}

	/**
	 * 移动端可见的申请单（移动端设置 ocmem_mobsetting：用户、组织）：未做任何设置时为 null；
	 * 当前用户未设置可见组织时不匹配任何申请单；否则为申请部门在可见组织内的申请单
	 */
	public static QFilter getMobSetFilterUpdate() {
		// An unfiltered query decides whether mobile visibility is configured at all; with no
		// setting rows the result is null and callers apply no restriction.
		if (QueryServiceHelper.query("ocmem_mobsetting", "id", null).isEmpty()) {
			return null;
		}
		List<Object> orgIds = new ArrayList<>();
		for (DynamicObject setting : QueryServiceHelper.query("ocmem_mobsetting", "org",
				new QFilter("user", "=", UserServiceHelper.getCurrentUserId()).toArray())) {
			orgIds.add(setting.get("org"));
		}
		// Example: the current user has settings for orgs 110 and 111, which gives dept in (110,
		// 111). If settings exist only for other users, the id filter is used and no bill is
		// visible.
		return orgIds.isEmpty() ? new QFilter("id", "=", NONE_VISIBLE_ID) : new QFilter("dept", "in", orgIds);
	}

	/**
	 * 移动端可见的申请单，同 getMobSetFilterUpdate
	 */
	public static QFilter getMobSetFilter() {
		return getMobSetFilterUpdate();
	}

	/**
	 * 在图片控件中显示分录中各行的图片
	 */
	public static void initImgList(IFormView view, IDataModel model, String imageListKey, String entryKey) {
		List<String> urls = new ArrayList<>();
		for (DynamicObject row : model.getEntryEntity(entryKey)) {
			// One URL per row in entry order, null where a row has no thumbnail; the client method
			// then receives the whole list in one call.
			urls.add(row.getString("thumbnailurl"));
		}
		view.getService(IClientViewProxy.class).invokeControlMethod(imageListKey, "setImageUrls", urls);
	}
}
