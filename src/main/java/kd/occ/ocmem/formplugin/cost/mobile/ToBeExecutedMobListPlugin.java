/*
 * Builds a mobile list of market-cost application entries that are waiting to be executed, and
 * sorts them by distance from the phone's position. Entries are loaded through `getFilter`, which
 * combines the search text kept in the page cache, an optional customer, bill status, allowed cost
 * types and a date window. Each search, locate event or shop choice ends in `locate()`, whose
 * callback rebuilds the card entry through `initData`. Row data goes into the model, while labels
 * and links are pushed to the client as per-row custom properties. Clicking a row checks the
 * entry's activity dates, then opens either a shop chooser or the cost-execution form.
 */
package kd.occ.ocmem.formplugin.cost.mobile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.bill.events.LocateEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.MobileSearch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.common.model.CostExeAndDistenceModel;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.memutil.DistanceAndLocationUtil;
import kd.occ.ocbase.common.util.memutil.OCMEMUtil;
import kd.occ.ocbase.formplugin.base.OCMEMBillFormMobPlugin;
import kd.occ.ocmem.common.util.ToExecFilterUtil;

import org.apache.commons.lang.StringUtils;

public class ToBeExecutedMobListPlugin extends OCMEMBillFormMobPlugin
    implements RowClickEventListener, MobileSearchTextChangeListener {

  /**
   * Shared logger; it traces the binding and locating steps.
   */
  public static final Log logger = LogFactory.getLog(ToBeExecutedMobListPlugin.class);
  /** 费用执行单据分录 */
  private static final String ENTRY_ENTITY = "entryentity";

  /**
   * Page-cache key under which `click` stores the search text, so that `getFilter` can read it on
   * the next reload.
   */
  private final static String CACHE_TXT = "searchtxt";

  /**
   * The row-click and search-text listeners must be attached here, or `entryRowClick` and `click`
   * will never be called.
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);

    CardEntry ce = this.getView().getControl(ENTRY_ENTITY);
    ce.addRowClickListener(this);

    MobileSearch searchap = this.getView().getControl("mobilesearchap");
    searchap.addMobileSearchTextChangeListener(this);
  }

  /**
   * Stores the trimmed search text and then asks for the location again, so the list is rebuilt
   * with the new filter when the locate callback fires.
   */
  @Override
  public void click(MobileSearchTextChangeEvent e) {

    String txt = e.getText();
    this.getPageCache().put(CACHE_TXT, txt.trim());
    ((MobileFormView) this.getView()).locate();
  }

  /**
   * Both panels are hidden until `initData` decides which of them to show.
   */
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    this.getView().setVisible(Boolean.FALSE, "flexpanelap", "flexpanelap2");

    // 自动定位
    logger.info("afterBindData start ------");
    ((MobileFormView) this.getView()).locate();
    logger.info("afterBindData end ------");

    // 定位失败（只能手动定位或者无定位数据）也显示数据
    initData(null, null, "410");
  }

  /**
   * When a position arrives, the list is rebuilt using the real coordinates. When it doesn't, only
   * a tip is shown for 3000 ms, and the rows from `afterBindData` stay in place.
   */
  @Override
  public void locate(LocateEvent e) {
    super.locate(e);
    logger.info("locate start ------");

    if (e.getMobLocation() != null) {
      // 定位成功也展示数据
      Object latitude = e.getMobLocation().getLatitude();
      Object longitude = e.getMobLocation().getLongitude();
      String cityId = e.getMobLocation().getCityId();
      initData(longitude, latitude, cityId);
    } else {
      getView().showTipNotification(ResManager.loadKDString(
          "未获取到手机定位信息。", "ToBeExecutedMobListPlugin_0", "occ-ocmem-formplugin", new Object[0]), 3000);

      logger.info("do not get MobLocation ------");
    }
  }

  /**
   * 加载并显示数据
   *
   * @param longitude
   * @param latitude
   * @param cityId
   */
  private void initData(Object longitude, Object latitude, String cityId) {

    // `beginInit`/`endInit` bracket the bulk load, and the old rows are deleted first, so a reload
    // replaces the list instead of appending to it.
    IDataModel model = this.getModel();
    this.getModel().beginInit();
    this.getModel().deleteEntryData(ENTRY_ENTITY);
    this.getModel().getDataEntity(true);

    DynamicObject[] exeData = getExecutedData(cityId);
    // `flexpanelap` holds the list and `flexpanelap2` holds the empty-state view; exactly one of
    // them is made visible.
    if (exeData.length == 0) {
      this.getView().setVisible(Boolean.TRUE, "flexpanelap2");
      this.getView().setVisible(Boolean.FALSE, "flexpanelap");
    } else {
      this.getView().setVisible(Boolean.TRUE, "flexpanelap");
      this.getView().setVisible(Boolean.FALSE, "flexpanelap2");
    }

    // The loaded entries are wrapped with their distance strings and sorted, nearest first, before
    // the rows are created in that order.
    List<CostExeAndDistenceModel> list = orderDatas(exeData, longitude, latitude);
    if (list.size() > 0) {
      this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, list.size());
      for (int i = 0; i < list.size(); i++) {
        DynamicObject entryInfo = this.getModel().getEntryRowEntity(ENTRY_ENTITY, i);
        CostExeAndDistenceModel obj = list.get(i);
        DynamicObject data = obj.getCostExeObj();
        entryInfo.set("entrypk", data.getString("id"));
        entryInfo.set("itemname", data.getString("iteminfo.name"));

        //设置型号值，按物料名称查询物料表中的型号
        if (data.getString("iteminfo.name") != null){
          // Looks up the model number by matching the item name against the item table. If several
          // items share that name, the loop keeps the last row's value. If none match, the label
          // is left unset.
          DataSet modelnum = QueryServiceHelper.queryDataSet(ToBeExecutedMobListPlugin.class.getName(), "ocdbd_iteminfo", "modelnum",new QFilter("name", "=", data.getString("iteminfo.name")).toArray(), "");
          if (!modelnum.isEmpty()) {
            Iterator<Row> rows = modelnum.iterator();
            String modelNumber = null;
            while(rows.hasNext()){
              Row row = rows.next();
              modelNumber = row.getString("modelnum");
            }
            setLabelText("lb_modelnum", i, modelNumber);
          }
          modelnum.close();
        }

        entryInfo.set("isexecuted", data.getBoolean("isexecuted"));
        entryInfo.set("amount", data.getBigDecimal("amount"));
        String costType = data.getString("bill.expensetype.name");
        entryInfo.set("costtype", costType);
        setLabelText("lb_itemname", i, data.getString("iteminfo.name"));
        // Rounded half up, so an amount of 12.345 shows as "12.35".
        setLabelText("lb_amount", i, data.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP).toString());
        setLabelText("lb_costtype", i, costType);

        // An entry without a shop gets a placeholder link, no distance and no result link. It also
        // gets an empty `shopname`, which later makes `entryRowClick` open the shop chooser.
        String shopName = data.getString("shop.name");
        if (StringUtils.isBlank(shopName)) {
          entryInfo.set("shopname", "");
          // 设置连接文本
          setLink("lb_shopname", i, "#ffffff", "#5656ff", ResManager.loadKDString(
              "未指定门店", "ToBeExecutedMobListPlugin_1", "occ-ocmem-formplugin", new Object[0]));
        } else {
          entryInfo.set("shopname", shopName);
          // 设置连接文本
          setLink("lb_shopname", i, "#ffffff", "#5656ff", shopName);

          // 判断是否执行
          if (queryCostExecute(data.getString("id")) != null) {
            setLink("lb_link", i, "#ffffff", "#5656ff", ResManager.loadKDString("查看结果",
                "ToBeExecutedMobListPlugin_2", "occ-ocmem-formplugin", new Object[0]));
          }

          // 设置距离
          setLabelText("lb_distance", i, obj.getDistence());
        }
      }
    }
    // `updateView` pushes the rebuilt card entry to the client once initialisation has ended.
    model.endInit();
    this.getView().updateView(ENTRY_ENTITY);
  }

  /**
   * 根据距离排序
   *
   * @param datas
   * @param longitude
   * @param latitude
   * @return
   */
  private List<CostExeAndDistenceModel> orderDatas(DynamicObject[] datas, Object longitude,
      Object latitude) {

    // Every entry is kept, whether or not it has a shop; only shop-linked entries get a freshly
    // computed distance.
    List<CostExeAndDistenceModel> list = new ArrayList<>();
    if (datas.length > 0) {
      String dis = "";
      for (DynamicObject data : datas) {
        DynamicObject shop = data.getDynamicObject("shop");
        CostExeAndDistenceModel model = new CostExeAndDistenceModel();
        if (shop != null) {
          dis = getDistance(shop, longitude, latitude);
        }

        model.setCostExeId(data.getPkValue().toString());
        model.setDistence(dis);
        model.setCostExeObj(data);
        // The sort key is the distance string with `km` removed, so `"3.2km"` becomes 3.2. A blank
        // string sorts as zero. Any text other than a plain number with an optional `km` suffix
        // would make the `BigDecimal` constructor throw.
        model.setDis(
            StringUtils.isBlank(dis) ? BigDecimal.ZERO : new BigDecimal(dis.replace("km", "")));
        list.add(model);
      }
    }

    // Sorts in ascending order by the numeric distance. `List.sort` is stable, so entries with
    // equal distances keep their load order.
    list.sort(new Comparator<CostExeAndDistenceModel>() {
      @Override
      public int compare(CostExeAndDistenceModel o1, CostExeAndDistenceModel o2) {
        return o1.getDis().compareTo(o2.getDis());
      }
    });

    return list;
  }

  /**
   * 获取距离
   *
   * @param shop
   * @param longitude
   * @param latitude
   * @return
   */
  private String getDistance(DynamicObject shop, Object longitude, Object latitude) {

    // 未定位时使用默认经纬度
    String longitude1 = (longitude == null) ? "113.961587" : longitude.toString();
    String latitude1 = (latitude == null) ? "22.540112" : latitude.toString();

    String longitude2 = shop.getString("longitude");
    String latitude2 = shop.getString("latitude");

    // A shop with no stored coordinates returns an empty string, which `orderDatas` treats as a
    // zero distance.
    if (StringUtils.isBlank(longitude2) || StringUtils.isBlank(latitude2)) {
      logger.error("getDistance :shop have no longitude and latitude");
      return "";
    } else {
      return DistanceAndLocationUtil.getDistance(longitude1, latitude1, longitude2, latitude2);
    }
  }

  /**
   * 文本超级链接样式
   *
   * @param key
   * @param rowIndex
   */
  private void setLink(String key, int rowIndex, String backColor, String foreColor, String text) {

    // Builds `{key: {bc, fc, text}}` for one row and sends it through `setCustomProperties`. This
    // styles only the client control and stores nothing in the model.
    Map<String, Object> activeItem = new HashMap<>(); // cellBtn中的id
    Map<String, String> propertiesMap = new HashMap<>(); // 控件的LabelText
    propertiesMap.put("bc", backColor);
    propertiesMap.put("fc", foreColor);
    propertiesMap.put("text", text);
    activeItem.put(key, propertiesMap);
    final IClientViewProxy clientViewProxy =
        this.getView().getService(IClientViewProxy.class);
    clientViewProxy.invokeControlMethod(ENTRY_ENTITY, "setCustomProperties",
        new Object[] {rowIndex, activeItem});
  }

  /**
   * 更改文本
   *
   * @param key
   * @param rowIndex
   */
  private void setLabelText(String key, int rowIndex, String text) {

    // Same mechanism as `setLink`, but only the text of the label inside the given row is
    // replaced.
    Map<String, Object> activeItem = new HashMap<>(); // cellLabel中的id
    Map<String, String> propertiesMap = new HashMap<>(); // 控件的LabelText
    propertiesMap.put("text", text);
    activeItem.put(key, propertiesMap);
    final IClientViewProxy clientViewProxy =
        this.getView().getService(IClientViewProxy.class);
    clientViewProxy.invokeControlMethod(ENTRY_ENTITY, "setCustomProperties",
        new Object[] {rowIndex, activeItem});
  }

  @Override
  public void entryRowClick(RowClickEvent evt) {
    RowClickEventListener.super.entryRowClick(evt);

    CardEntry ce = this.getView().getControl(ENTRY_ENTITY);
    int[] rows = ce.getSelectRows();
    if (rows.length == 0) {
      this.getView().showMessage(ResManager.loadKDString(
          "请选择一行。", "ToBeExecutedMobListPlugin_3", "occ-ocmem-formplugin", new Object[0]));
      return;
    }

    // Only the first selected row is used.
    int rowIndex = ce.getSelectRows()[0];
    DynamicObject rowData = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
    Object entryPk = rowData.get("entrypk");
    DynamicObject entry =
            BusinessDataServiceHelper.loadSingle(entryPk, "ocmem_mcostapply_entry");

    Long id = entry.getLong("id");
    // Finds the parent bill ids of this entry by querying the entry table directly on the `drp`
    // route. The bill number is then read from the first loaded bill, or stays null when there is
    // none.
    String sql = "select fid from t_ocmem_mcost_applye where fentryid = ?";
    Object[] params = new Object[] { id };
    List<Long> billIdList = new ArrayList<>();

    DB.query(
            DBRoute.of("drp"),
            sql,
            params,
            rs -> {
              while (rs.next()) {
                billIdList.add(rs.getLong(1));
              }
              return billIdList;
            });
    QFilter filter = new QFilter("id", "in", billIdList);
    DynamicObject[] queryObjects  = BusinessDataServiceHelper.load("ocmem_marketcost_apply", "id,billno", new QFilter[]{filter});

    String billno = null;
    if (queryObjects != null && queryObjects.length > 0) {
      billno = queryObjects[0].getString("billno");
    }

    // 判断活动时间是否允许执行
    Date date = new Date();
    // Today is truncated to its first moment, so an entry ending today is still allowed. For
    // example, if the begin date is tomorrow at 00:00, it compares greater than today at 00:00,
    // and the "not started" tip is shown.
    date = DateUtil.getDayFirst(date);
    Date begin = entry.getDate("entrybegindate");
    Date end = entry.getDate("entryenddate");

    if (begin.compareTo(date) > 0) {
      this.getView().showTipNotification(ResManager.loadKDString(
          "活动时间未到，不允许执行", "ToBeExecutedMobListPlugin_4", "occ-ocmem-formplugin", new Object[0]),
          2000);
    } else if (end.compareTo(date) < 0) {
      this.getView().showTipNotification(ResManager.loadKDString(
          "活动时间结束，不允许执行", "ToBeExecutedMobListPlugin_5", "occ-ocmem-formplugin", new Object[0]),
          2000);
    } else {
      // A blank shop name means the entry has no shop yet, so a shop must be chosen before it can
      // be executed.
      if (StringUtils.isBlank(rowData.getString("shopname"))) {
        openShopChoose(entryPk, billno);
      } else {
        openCostExecuteEdit(entryPk);
      }
    }
  }

  /**
   * 获取待执行的费用申请单
   *
   * @param cityId
   * @return
   */
  private DynamicObject[] getExecutedData(String cityId) {

    StringBuilder oql = new StringBuilder();
    oql.append("id,bill.id,bill.expensetype.name,bill.expensetype.parent.name,");
    oql.append("shop.id,shop.name,shop.longitude,shop.latitude");
    oql.append(",isexecuted,iteminfo.id,");
    // In the split-app mode, the item title is selected as well, because the search filter then
    // matches on `iteminfo.title`.
    if (OCMEMUtil.isSplitMDEApp()) {
      oql.append("iteminfo.title,");
      oql.append("iteminfo.name,");
    } else {
      oql.append("iteminfo.name,");
    }
    oql.append("amount");

    return BusinessDataServiceHelper.load("ocmem_mcostapply_entry", oql.toString(),
        getFilter(cityId).toArray());
  }

  /**
   * 过滤条件
   *
   * @return
   */
  private QFilter getFilter(String cityId) {

    Object searchtxt = this.getPageCache().get(CACHE_TXT);
    // Starts from an always-true `id > 0` condition, so that every later condition can simply be
    // ANDed onto it.
    QFilter f = new QFilter("id", ">", 0);
    if (searchtxt != null && StringUtils.isNotBlank(searchtxt.toString())) {
      // 中缀匹配
      String likeValue = "%" + searchtxt + "%";
      QFilter searchFilter = new QFilter("shop.name", "like", likeValue);

      if (OCMEMUtil.isSplitMDEApp()) {
        searchFilter.or("iteminfo.title", "like", likeValue);
      } else {
        searchFilter.or("iteminfo.name", "like", likeValue);
      }
      f.and(searchFilter);
    }

    // The `customerId` parameter is expected to be a numeric string, because it is cast to
    // `String` and parsed with `Long.parseLong`.
    Object customerId = this.getView().getFormShowParameter().getCustomParam("customerId");
    if (customerId != null) {
      Long customerIdLong = Long.parseLong((String) customerId);
      f.and("bill.orderchannel.id", "=", customerIdLong);
    }

    // 只显示状态为 E、F 的单据
    f.and(new QFilter("bill.billstatus", "in", new String[] {"E", "F"}));

    // 只显示待执行的费用类型
    f.and(new QFilter("bill.expensetype", "in", ToExecFilterUtil.getCostTypeSet()));

    // 如果有传入参数时使用
    Object beginDate = this.getView().getFormShowParameter().getCustomParam("beginDate");
    Object endDate = this.getView().getFormShowParameter().getCustomParam("endDate");
    // With both dates passed in, a bill is kept when its range overlaps theirs. For a window of
    // day 5 to day 10: a bill running day 8–12 matches `f1`, a bill running day 3–7 matches `f2`,
    // and a bill running day 1–4 matches neither. Without both dates, the entry-level dates are
    // checked instead.
    if ((beginDate != null) && (endDate != null)) {
      // 与时间范围有交集的
      QFilter f1 = new QFilter("bill.begindate", ">=", beginDate);
      f1.and("bill.begindate", "<=", endDate);

      QFilter f2 = new QFilter("bill.begindate", "<=", beginDate);
      f2.and("bill.enddate", ">=", beginDate);

      f.and(f1.or(f2));
    } else {
      // 只显示当天处于分录执行期间内的
      f.and(this.getDateFilter());
    }
    return f;
  }

  /**
   * Keeps entries whose begin and end dates include today's first moment; both ends are inclusive.
   */
  private QFilter getDateFilter() {
    Date date = new Date();
    date = DateUtil.getDayFirst(date);
    QFilter filter = new QFilter("entrybegindate", "<=", date);
    filter.and("entryenddate", ">=", date);
    return filter;
  }

  /**
   * 打开费用执行单编辑页面
   *
   * @param entryId
   */
  private void openCostExecuteEdit(Object entryId) {

    if (entryId == null) {
      return;
    }

    // 先查询是否已经填写过费用执行单
    Object executeId = queryCostExecute(entryId);

    // If the user already has an execution record, it is opened read-only. Otherwise a new form is
    // opened, carrying the application entry id so the record can be linked to it.
    MobileBillShowParameter param = new MobileBillShowParameter();
    if (executeId != null) {
      param.setPkId(executeId);
      param.setStatus(OperationStatus.VIEW);
    } else {
      param.setCustomParam("applyEntryId", entryId);
    }
    param.getOpenStyle().setShowType(ShowType.Floating);
    param.setFormId("ocmem_costexecute_editmob");
    getView().showForm(param);
  }

  /**
   * 查询费用执行单，查询当前用户是否已经执行
   *
   * @param entryId
   * @return
   */
  private Object queryCostExecute(Object entryId) {

    // The entry id must be a numeric string. Records are limited to the current user, and since
    // they are sorted newest first, the latest record's id is returned.
    QFilter f = new QFilter("costapplyentry.id", "=", Long.parseLong((String) entryId));

    f.and("creator", "=", UserServiceHelper.getCurrentUserId());

    DynamicObjectCollection rs = QueryServiceHelper.query("ocmem_marketcostexecute",
        "id,costapplyentry", f.toArray(), "createtime desc");
    return (rs.size() > 0) ? rs.get(0).get("id") : null;
  }

  /**
   * 打开门店选择界面
   *
   * @param entryId
   * @param billno
   */
  private void openShopChoose(Object entryId, String billno) {

    MobileBillShowParameter param = new MobileBillShowParameter();
    param.getOpenStyle().setShowType(ShowType.Floating);

    // The customer, the selected row's entry pk and the bill number are passed to the shop
    // chooser. The action id `closeShopChoose` is what `closedCallBack` matches on.
    param.setCustomParam("customerId", getBillCustomer());
    param.setCustomParam("entryId", getClickRowPk());
    param.setCustomParam("billno", billno);

    param.setFormId("ocdbd_shopmanlistmob");
    param.setCloseCallBack(new CloseCallBack(this, "closeShopChoose"));
    this.getView().showForm(param);
  }

  /**
   * Reads the order channel of the bill that owns the selected entry. It depends on
   * `getClickRowPk` returning a non-null pk.
   */
  private Object getBillCustomer() {

    Object entryPk = getClickRowPk();

    DynamicObject rs = QueryServiceHelper.queryOne("ocmem_mcostapply_entry",
        "id,bill,bill.orderchannel.id", new QFilter("id", "=", Long.parseLong((String) entryPk))
            .toArray());

    return rs.get("bill.orderchannel.id");
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    super.closedCallBack(e);

    if ("closeShopChoose".equals(e.getActionId())) {
      // 门店选择回调

      Object shopId = e.getReturnData();
      if (shopId == null) {
        return;
      }
      // A returned shop id is acted on only if it exists in the shop table. The refresh then goes
      // through `locate()`, so the list is rebuilt with the current position.
      boolean isExist = QueryServiceHelper.exists("ocdbd_shopmanage", shopId);
      if (!isExist) {
        return;
      }

      // 刷新当前界面
      ((MobileFormView) this.getView()).locate();
    }
  }

  /**
   * Shows the "select a row" message and returns null when nothing is selected; otherwise it
   * returns the `entrypk` of the first selected row.
   */
  private Object getClickRowPk() {
    CardEntry ce = this.getView().getControl(ENTRY_ENTITY);
    int[] rows = ce.getSelectRows();
    if (rows.length == 0) {
      this.getView().showMessage(ResManager.loadKDString(
          "请选择一行。", "ToBeExecutedMobListPlugin_3", "occ-ocmem-formplugin", new Object[0]));
      return null;
    }

    int rowIndex = ce.getSelectRows()[0];
    DynamicObject rowData = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
    return rowData.get("entrypk");
  }
}
