/*
 * Shows a cost application bill on mobile. When data is bound, it fills the header labels, then
 * rebuilds the card entry list by loading application entries. Only entries of the cached bill
 * that match the search text are loaded, and only those whose entry on the marketing cost
 * application with the same bill number lists the logged-in user as an executor. A per-page cache
 * holds the bill key and a map from card row index to entry id, so later clicks and callbacks can
 * find the clicked entry. Clicking a row checks the entry's date window. It then opens a shop
 * picker if the entry has no shop, or otherwise a new cost execution form. The picker's callback
 * saves the chosen shop and reloads the list.
 */
package kd.occ.ocmem.formplugin.cost.mobile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.MobileSearch;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.CacheUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.memutil.OCMEMUtil;
import kd.occ.ocbase.formplugin.base.OCMEMBillFormMobPlugin;

/**
 * <p>
 * 费用申请_移动端单据表单插件
 * </p>
 */
public class CostApplyDetailMobFormPlugin extends OCMEMBillFormMobPlugin implements MobileSearchTextChangeListener,
		RowClickEventListener {

	/** 单据分录 */
	private static final String ENTRYENTITY = "entryentity";

	/** 查看按钮 */
	private static final String LBVIEW = "lbview";

	/** 移动端搜索 */
	protected static final String SEARCH = "search";

	/** 单据主键本地缓存Id */
	protected String pkCacheId = "";

	/** 分录原行定位主键的缓存Id */
	protected String cacheId = "";

	/** 分录ID映射表 */
	protected Map<String, Object> entryIdMap = new HashMap<String, Object>(16);

	@Override
	public void initialize() {
		super.initialize();

		// Both cache keys join the entity name with the page id, so each open page keeps its own
		// row map and bill key, e.g. entity X on page P gives "X_entry_P" and "X_PK_P".
		this.cacheId = this.getModel().getDataEntityType().getName() + "_entry_" + this.getView().getPageId();
		this.pkCacheId = this.getModel().getDataEntityType().getName() + "_PK_" + this.getView().getPageId();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 存储当前单据主键信息
		if (CacheUtil.get(pkCacheId, Object.class) == null) {
			CacheUtil.put(pkCacheId, this.getModel().getDataEntity().getPkValue());
		}

		// 加载基础信息
		this.loadHead();

		// 加载分录
		this.loadEntry();
	}

	/** 加载表头信息 */
	private void loadHead() {
		IDataModel model = this.getModel();
		// 活动渠道
		DynamicObject cus = (DynamicObject) model.getValue("orderchannel");
		if (cus != null) {
			Label lb_cus = this.getControl("lb_customer");
			lb_cus.setText(cus.getString("name"));
		}
		// 费用类型
		DynamicObject costType = (DynamicObject) model.getValue("expensetype");
		if (costType != null) {
			Label lb_costType = this.getControl("lb_expensetype");
			lb_costType.setText(costType.getString("name"));
		}
		// 时间处理
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// 活动开始日期
		Date begindate = (Date) model.getValue("begindate");
		if (begindate != null) {
			Label lb_begindate = this.getControl("lb_begindate");
			lb_begindate.setText(sdf.format(begindate));
		}
		// 活动结束日期
		Date enddate = (Date) model.getValue("enddate");
		if (enddate != null) {
			Label lb_enddate = this.getControl("lb_enddate");
			lb_enddate.setText(sdf.format(enddate));
		}
		// 单据编号
		Label lb_billno = this.getControl("lb_billno");
		// There is no null check here, unlike the other header fields, so a null bill number
		// raises a NullPointerException.
		lb_billno.setText(model.getValue("billno").toString());
		// 单据日期
		Date billdate = (Date) model.getValue("billdate");
		if (billdate != null) {
			Label lb_billdate = this.getControl("lb_billdate");
			lb_billdate.setText(sdf.format(billdate));
		}
		// 合计费用
		BigDecimal totalAmount = (BigDecimal) model.getValue("totalamount");
		if (totalAmount != null) {
			// Rounds half up to two decimals for display, e.g. 12.345 becomes 12.35 and shows as
			// "￥12.35".
			totalAmount = totalAmount.setScale(2, RoundingMode.HALF_UP);
			Label lb_totalamount = this.getControl("lb_totalamount");
			lb_totalamount.setText("￥" + totalAmount);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
	}

	@Override
	public void registerListener(EventObject e) {
		// Search text changes are routed to click(MobileSearchTextChangeEvent), and card row
		// clicks to entryRowClick.
		addClickListeners(new String[] { LBVIEW });
		MobileSearch search = this.getView().getControl(SEARCH);
		search.addMobileSearchTextChangeListener(this);
		CardEntry cardEntry = getView().getControl(ENTRYENTITY);
		cardEntry.addRowClickListener(this);
	}

	/**
	 * Every change of search text rebuilds the whole entry list, using the new text as a filter.
	 */
	@Override
	public void click(MobileSearchTextChangeEvent e) {
		// 加载费用申请单分录表数据
		this.loadEntry();
	}

	/** 加载费用申请单分录 */
	private void loadEntry() {
		IDataModel model = this.getModel();

		model.beginInit();

		// 清空模型分录实体数据
		model.deleteEntryData(ENTRYENTITY);

		// 触发收集实体数据
		model.getDataEntity(true);

		// 获取查询到的分录数据
		DynamicObject[] datas = getApplyEntryData();
		// 如果有数据，展示
		if (datas != null && datas.length != 0) {
			// 存储分录信息
			this.entryIdMap = new HashMap<String, Object>(datas.length);
			// 一次性批量创建多个分录行
			model.batchCreateNewEntryRow(ENTRYENTITY, datas.length);
			// Row i of the card entry mirrors datas[i], which is loaded sorted by id. The key
			// "rowIndex_i" maps a card row back to its entry id, e.g. the third row is stored as
			// "rowIndex_2".
			for (int i = 0; i < datas.length; i++) {
				DynamicObject data = datas[i];
				model.setValue("id", data.get("id"), i);

				// Rows without a shop get a localized placeholder label. Clicking such a row later
				// opens the shop picker instead of the execution form.
				DynamicObject shop = data.getDynamicObject("shop");
				if (shop != null) {
					model.setValue("shop", data.getDynamicObject("shop"), i);
					this.setLabelText("lb_shopname", i, data.getDynamicObject("shop").getString("name"));
				} else {
					this.setLabelText("lb_shopname", i, ResManager.loadKDString("未指定门店",
									"CostApplyDetailMobFormPlugin_0",
									"occ-ocmem-formplugin"));
				}
				// 费用项目
				model.setValue("iteminfo", data.get("iteminfo"), i);
				model.setValue("amount", data.get("amount"), i);

				// 存储分录ID，方便获取
				this.entryIdMap.put("rowIndex_" + i, data.getString("id"));
			}
			// 存储分录id到缓存
			CacheUtil.put(this.cacheId, this.entryIdMap);
		}
		model.endInit();

		// 刷新分录实体
		this.getView().updateView(ENTRYENTITY);
	}

	/**
	 * 设置标签字段的文本
	 *
	 * @param key      控件key
	 * @param rowIndex 分录行
	 * @param text     文本内容
	 */
	private void setLabelText(String key, int rowIndex, String text) {
		// The label text is sent as a client-side custom property of one card row, in the shape
		// {key: {"text": text}}. It is not a model field, so it must be set again on every
		// rebuild.
		Map<String, Object> activeItem = new HashMap<>();
		Map<String, String> propertiesMap = new HashMap<>();
		propertiesMap.put("text", text);
		activeItem.put(key, propertiesMap);

		this.getView().getService(IClientViewProxy.class).invokeControlMethod(ENTRYENTITY,
				"setCustomProperties", new Object[] { rowIndex, activeItem });
	}

	/** 获取申请单分录数据 */
	private DynamicObject[] getApplyEntryData() {
		String entityName = "ocmem_mcostapply_entry";
		String selector = getApplyEntrySelector();
		QFilter[] filters = this.getApplyEntryFilter().toArray();
		// Sorting by id keeps the row order stable across reloads, so the row-index map written in
		// loadEntry stays aligned with the card rows.
		return BusinessDataServiceHelper.load(entityName, selector, filters, "id asc");
	}

	private String getApplyEntrySelector() {
		StringBuilder selector = new StringBuilder();
		// Each field is followed by a comma and a newline, except the last one, which has no
		// comma.
		selector.append("id,").append('\n');
		selector.append("isexecuted,").append('\n');
		selector.append("amount,").append('\n');
		selector.append("shop,").append('\n');
		selector.append("shop.id,").append('\n');
		selector.append("shop.name,").append('\n');
		selector.append("shop.address,").append('\n');
		selector.append("iteminfo,").append('\n');
		selector.append("iteminfo.id,").append('\n');
		selector.append("iteminfo.name,").append('\n');
		selector.append("iteminfo.title").append('\n');
		return selector.toString();
	}

	/** 获取过滤参数 */
	private QFilter getApplyEntryFilter() {
		MobileSearch search = this.getView().getControl(SEARCH);
		String searchtxt = search.getText();

		// The bill key stored in afterBindData is used first; the model's primary key is used only
		// when the cache has none.
		Object billId = null;
		if (CacheUtil.get(this.pkCacheId, Object.class) != null) {
			billId = CacheUtil.get(this.pkCacheId, Object.class);
		} else {
			billId = this.getModel().getDataEntity().getPkValue();
		}

		QFilter filters = new QFilter("bill", "=", billId);
		// Blank or whitespace-only text adds no search condition. Text such as " tea " becomes
		// "%tea%", matched against the shop name or the item field.
		if (searchtxt != null && searchtxt.trim().length() != 0) {
			String likeValue = "%" + searchtxt.trim() + "%";
			QFilter searchFilter = new QFilter("shop.name", "like", likeValue);
			// Which item field is searched depends on OCMEMUtil.isSplitMDEApp(): the title when it
			// returns true, the name otherwise.
			if (OCMEMUtil.isSplitMDEApp()) {
				searchFilter.or("iteminfo.title", "like", likeValue);
			} else {
				searchFilter.or("iteminfo.name", "like", likeValue);
			}

			filters.and(searchFilter);
		}
		// The final filter is: bill match AND the optional search condition AND the executor-based
		// entry id restriction.
		filters.and(this.getEntryFilter());
		return filters;
	}
	
	
	//根据申请明细的执行人加载对应的申请单分录
	private QFilter getEntryFilter() {
		IDataModel model = this.getModel();
		// Finds marketing cost application bills with the same bill number as the bill shown on
		// this form.
		QFilter filter = new QFilter("billno","=",model.getValue("billno").toString());
		// The request's user id string is parsed to a Long so it can be compared with the executor
		// ids below.
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		List<Long> ids = new ArrayList<>();
		DynamicObject[] billList = BusinessDataServiceHelper.load("ocmem_marketcost_apply", "id,number,name,entryentity.id,entryentity.executor ", filter.toArray());//活动费用申请单数据
		if (billList != null && billList.length > 0) {
			for (int i = 0; i < billList.length; i++) {
				DynamicObjectCollection entryCollection = (DynamicObjectCollection)billList[i].get("entryentity");// 申请单分录数据集合
				for (int j = 0; j < entryCollection.size(); j++) {
					Long entryId = (Long) entryCollection.get(j).getPkValue();//申请单分录id
					Object executor = entryCollection.get(j).get("executor");//申请单分录中的执行人
					// Each executor element carries the linked id in fbasedataid_id. The break
					// after the first match adds each entry id at most once per bill.
					if (executor instanceof DynamicObjectCollection) {
						DynamicObjectCollection executorCollection = (DynamicObjectCollection) executor;
						for (int k = 0; k < executorCollection.size(); k++) {
							Long eachExecutorId = (Long) executorCollection.get(k).get("fbasedataid_id");//分录中执行人的id
							if(eachExecutorId.equals(userId)) {//若分录中执行人Id与当前登录人id一致，将当前分录id存于集合进行过滤
								ids.add(entryId);
								break;
							}
						}
					}
				}
			}
		}
		// When the current user is not an executor of any entry, the filter matches no entry.
		if(ids.size()>0) {
			// Ids collected from the ocmem_marketcost_apply entries are matched against the id of
			// ocmem_mcostapply_entry records.
			return new QFilter("id","in", ids);
		}
		return new QFilter("id", "=", 0L);
	}

	@Override
	public void entryRowDoubleClick(RowClickEvent rowclickevent) {
		RowClickEventListener.super.entryRowDoubleClick(rowclickevent);

	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		CardEntry ce = getView().getControl(ENTRYENTITY);
		int rows[] = ce.getSelectRows();
		// The row is acted on only when exactly one row is selected. Zero or several selected rows
		// show the "select one row" message and then reload the header and entries.
		if (rows.length != 0 && rows.length <= 1) {
			// 获取所点的行
			int rowIndex = ce.getSelectRows()[0];
			// 获取单据分录主键
			entryIdMap = (Map<String, Object>) CacheUtil.get(this.cacheId, HashMap.class);
			// 获取该行在分录实体中对应行的主键
			Object entryId = entryIdMap.get("rowIndex_" + rowIndex);

			DynamicObject entry = BusinessDataServiceHelper.loadSingle(entryId, "ocmem_mcostapply_entry");
			// 当前时间
			Date date = new Date();
			// 获取当天开始时间
			date = DateUtil.getDayFirst(date);
			// Today is truncated to its day start. An entry beginning tomorrow is rejected as not
			// started, one ending yesterday as finished, and one ending today passes because its
			// end is not earlier than the day start.
			Date begin = entry.getDate("entrybegindate");
			Date end = entry.getDate("entryenddate");
			// 开始时间， 如果开始时间还没到， 提示这个
			if (begin.compareTo(date) > 0) {
				this.getView().showTipNotification(ResManager.loadKDString("活动时间未到，不允许执行",
								"CostApplyDetailMobFormPlugin_2",
								"occ-ocmem-formplugin"),
						2000);
			} else if (end.compareTo(date) < 0) {
				this.getView().showTipNotification(ResManager.loadKDString("活动时间结束，不允许执行",
								"CostApplyDetailMobFormPlugin_3",
								"occ-ocmem-formplugin"),
						2000);
			} else {
				// With a shop already assigned, the execution form opens in add-new mode for this
				// entry; no existing execution id is passed.
				if (entry.getDynamicObject("shop") == null) {
					// 打开门店选择弹窗
					this.openShopChoose(entry.get("bill.orderchannel.id"));
				} else {
					// 当前分录下门店不是空 打开费用执行某门店填报
					this.openCostExecuteEditMob(null, entryId);
				}

			}
			// Returning here skips the reload below, which runs only after the "select one row"
			// message.
			return;
		} else {
			this.getView().showMessage(
					ResManager.loadKDString("请选择一行。", "CostApplyDetailMobFormPlugin_1", "occ-ocmem-formplugin"));
		}

		// 重新加载
		this.loadHead();
		this.loadEntry();
	}

	/**
	 * 指定门店
	 * 
	 * @param cusId 客户id
	 */
	private void openShopChoose(Object cusId) {
		MobileBillShowParameter param = new MobileBillShowParameter();
		param.getOpenStyle().setShowType(ShowType.Floating);
		// The picker receives the bill's order channel id as customerId, the selected entry id and
		// the bill number. Its close is routed through the action id "closeShopChoose" to
		// closedCallBack.
		param.setCustomParam("customerId", cusId);
		param.setCustomParam("entryId", this.getClickRowPk());
		Object billno = this.getModel().getValue("billno").toString();
		param.setCustomParam("billno", billno);
		param.setFormId("ocdbd_shopmanlistmob");
		param.setCloseCallBack(new CloseCallBack(this, "closeShopChoose"));
		this.getView().showForm(param);
	}

	/**
	 * 打开费用执行填报界面
	 * 
	 * @param costExecuteId：费用执行单id：查看是否已经创建费用执行单
	 * @param applyEntryId 费用申请单分录id
	 */
	private void openCostExecuteEditMob(Object costExecuteId, Object applyEntryId) {
		MobileBaseShowParameter mobparameter = new MobileBaseShowParameter();
		Map<String, Object> customParam = new HashMap<String, Object>();

		// When both ids are given, the ADDNEW status set below replaces VIEW, because it is
		// assigned later.
		if (costExecuteId != null) { // 如果已存在"费用执行单"则传参id
			mobparameter.setPkId(costExecuteId);
			mobparameter.setStatus(OperationStatus.VIEW);
		}
		if (applyEntryId != null) { // 传入申请单分录id，新增"费用执行单"
			customParam.put("applyEntryId", applyEntryId);
			mobparameter.setStatus(OperationStatus.ADDNEW);
		}
		mobparameter.setCustomParams(customParam);
		mobparameter.getOpenStyle().setShowType(ShowType.Floating);
		mobparameter.setFormId("ocmem_costexecute_editmob");
		this.getView().showForm(mobparameter);
	}

	/** 获取费用执行单id根据费用申请单分录id */
	@SuppressWarnings("unused")
	private Object getCostExecuteId(Object applyEntryId) {
		// Takes the newest execution record, ordered by createtime descending, that points to the
		// given application entry; returns null when there is none.
		QFilter f = new QFilter("costapplyentry.id", "=", applyEntryId);
		DynamicObjectCollection rs = QueryServiceHelper.query("ocmem_marketcostexecute", "id", f.toArray(),
				"createtime desc");

		return rs.size() > 0 ? rs.get(0).get("id") : null;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if ("closeShopChoose".equals(e.getActionId())) {
			Object shopId = e.getReturnData();
			// A null return, meaning the picker was closed without a choice, or an id not found in
			// ocdbd_shopmanage, ends the callback with no save and no reload.
			if (shopId == null) {
				return;
			}
			// 门店是否存在
			boolean isShopExist = QueryServiceHelper.exists("ocdbd_shopmanage", shopId);
			if (!isShopExist) {
				return;
			}
			// 保存门店
			this.saveShop(shopId);
			// 重新加载费用申请单分录数据
			this.loadEntry();
		}
	}

	private void saveShop(Object shopId) {
		// The entry is taken from the card entry's current selection, so the shop goes to
		// whichever row is selected when the picker closes.
		Object entryId = this.getClickRowPk();
		if (entryId != null) {
			DynamicObject entry = BusinessDataServiceHelper.loadSingle(entryId, "ocmem_mcostapply_entry");
			// The shop is set by id on the freshly loaded entry, and only that one entry object is
			// saved.
			entry.set("shop", shopId);
			SaveServiceHelper.save(new DynamicObject[] { entry });

			this.getView().showSuccessNotification(
					ResManager.loadKDString("门店指定成功。", "CostApplyDetailMobFormPlugin_4", "occ-ocmem-formplugin"));
		}
	}

	/** 获取当前行主键 */
	private Object getClickRowPk() {
		CardEntry ce = this.getView().getControl(ENTRYENTITY);
		int rows[] = ce.getSelectRows();
		// With no selection, this shows a message and returns null, which makes saveShop do
		// nothing. Otherwise it resolves the first selected row through the cached index map.
		if (rows.length == 0) {
			this.getView().showMessage(
					ResManager.loadKDString("请选择一行。", "CostApplyDetailMobFormPlugin_1", "occ-ocmem-formplugin"));
			return null;
		}
		// 获取所点的行
		int rowIndex = ce.getSelectRows()[0];
		// 获取单据分录主键
		entryIdMap = (Map<String, Object>) CacheUtil.get(this.cacheId, HashMap.class);
		// 获取该行在分录实体中对应行的主键
		return entryIdMap.get("rowIndex_" + rowIndex);
	}

}
