/*
 * Builds a mobile list of customers (order channels) whose marketing cost applications match the
 * default filter, the search box text and a date window. For each customer it shows how many cost
 * lines are still unexecuted and how many lack a shop. afterBindData and every search-text change
 * call initData, which queries the customers once, runs three grouped count queries keyed by
 * customer id, and joins their results row by row into the entry grid. The date window comes from
 * the beginDate and endDate custom parameters of the form; when either is missing, the queries
 * fall back to the current day. Clicking the menu opens the cost application list, while clicking
 * the statistics control finds the customer id by name and opens the execution list with the same
 * date window.
 */
package kd.occ.ocmem.formplugin.cost.mobile;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.list.MobileSearch;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.formplugin.base.OCMEMBillFormMobPlugin;
import kd.occ.ocmem.business.cost.CostAppFormHelper;
import kd.occ.ocmem.common.util.ToExecFilterUtil;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * 移动端活动费用客户列表插件
 * </P>
 */
public class CustomerListMobFormPlugin extends OCMEMBillFormMobPlugin implements ClickListener, MobileSearchTextChangeListener {
    /**
     * Control keys of the form. ENTRYENTITY is both the grid control and the entry that initData
     * clears and refills.
     */
    private static final String MOBILESEARCHAP = "mobilesearchap";
    private static final String MENU = "menu";
    private static final String CUSINFOSTATISTICS = "cusinfostatistics";
    private static final String CUSTOMERNAME = "customername";
    private static final String EXECUTORYLIST = "executorylist";
    private static final String ENTRYENTITY = "entryentity";

    /**
     * Palette cycled by setColor, one color per grid row in turn.
     */
    private static String[] colors = {"#55A0F5", "#F3974E", "#2EC6C8"};
    /**
     * Hooks both clickable controls and the search box. A search-text change reaches
     * click(MobileSearchTextChangeEvent), which reloads the grid.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[] {MENU, CUSINFOSTATISTICS});
        MobileSearch searchap = this.getView().getControl(MOBILESEARCHAP);
        searchap.addMobileSearchTextChangeListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (MENU.equals(key)) {
            openCostApplyList();
        } else if (CUSINFOSTATISTICS.equals(key)) {
            openExecutoryList();
        }
    }
    /**
     * 搜索
     */
    @Override
    public void click(MobileSearchTextChangeEvent e) {
        initData();
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // flexpanelap2 starts hidden; initData shows it only when no customer matches.
        this.getView().setVisible(false, new String[] {"flexpanelap2"});
        initData();
    }

    /**
     * 打开活动费用申请单列表
     */
    private void openCostApplyList() {
        MobileBillShowParameter param = new MobileBillShowParameter();
        // 设置打开页面风格
        param.getOpenStyle().setShowType(ShowType.Floating);
        param.setFormId("ocmem_mc_apply_listmob");
        // 设置页面操作状态
        param.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(param);
    }

    /**
     * Only the customer name is kept in the grid, so the id is recovered by re-running the
     * customer query and taking the first row whose name equals the name in the entry model. Rows
     * come ordered by name, so the first match in that order wins. With no match the method
     * returns without opening anything.
     */
    private void openExecutoryList() {
        Control entry = this.getView().getControl(ENTRYENTITY);
        String entryCustomerName = entry.getModel().getValue(CUSTOMERNAME).toString();
        String customerId = null;
        // The data set is closed by try-with-resources before the next form is opened.
        try (DataSet datas = getCustomerDataSet()) {
            if (datas != null) {
                for (Row datarow : datas) {
                    String customerName = datarow.getString("orderchannel.name");
                    if (customerName != null && customerName.equals(entryCustomerName)) {
                        customerId = datarow.getString("orderchannel.id");
                        break;
                    }
                }
            }
        }
        if (customerId == null) {
            return;
        }
        MobileFormShowParameter param = new MobileFormShowParameter();
        // 设置打开页面风格
        param.getOpenStyle().setShowType(ShowType.Floating);
        param.setFormId("ocmem_costexecute_listmob");
        // 设置页面操作状态
        param.setStatus(OperationStatus.ADDNEW);

        // The date window is passed on unchanged, so the opened list can apply the same beginDate
        // and endDate as this one.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("customerId", customerId);
        Object beginDate = this.getView().getFormShowParameter().getCustomParam("beginDate");
        Object endDate = this.getView().getFormShowParameter().getCustomParam("endDate");
        params.put("beginDate", beginDate);
        params.put("endDate", endDate);

        param.setCustomParams(params);
        this.getView().showForm(param);
    }

    /**
     * Rebuilds the grid from scratch: the model enters init mode, old rows are deleted, customers
     * are loaded, and each of the three count maps is looked up by customer id string for every
     * row. Every return path calls endInit and updateView, so init mode is closed and the client
     * receives the new rows.
     */
    private void initData() {
        this.getView().setVisible(false, new String[] {"flexpanelap2"});
        this.getView().setVisible(true, new String[] {"flexpanelap1"});

        // 准备数据模型
        IDataModel model = this.getModel();
        model.beginInit();
        model.deleteEntryData("entryentity");
        model.getDataEntity(true);
        try (DataSet datas = getCustomerDataSet()) {
            if (datas == null) {
                model.endInit();
                this.getView().updateView(ENTRYENTITY);
                return;
            }
            List<String> custNameList = new ArrayList<>();
            List<String> custIdList = new ArrayList<>();
            // Names and ids go into two parallel lists in the data set's name order, so index i in
            // both lists refers to the same customer.
            for (Row datarow : datas) {
                custNameList.add(datarow.getString("orderchannel.name"));
                custIdList.add(datarow.getString("orderchannel.id"));
            }
            // With no matching customer the two panels swap visibility, showing flexpanelap2 in
            // place of flexpanelap1.
            if (custIdList.size() == 0) {
                this.getView().setVisible(true, new String[] {"flexpanelap2"});
                this.getView().setVisible(false, new String[] {"flexpanelap1"});
                model.endInit();
                this.getView().updateView(ENTRYENTITY);
                return;
            }
            // 获取当前核销表某个客户有多少条
            Set<Object> set = ToExecFilterUtil.getCostTypeSet();
            Long userId = UserServiceHelper.getCurrentUserId();
            Long mainOrgId = UserServiceHelper.getUserMainOrgId(userId);

            Map<String, Integer> currentUserNotExecMap = getCurrentUserNotExecCount(custIdList, set, mainOrgId);
            // 获取该客户名下有多少条行活动
            Map<String, Integer> executoryApplyCountMap = getExecutoryApplyCount(custIdList, set, mainOrgId);

            Map<String, Integer> unSpecifiedShopCountMap = unSpecifiedShopCount(custIdList, set, mainOrgId);

            Integer shopAmount = 0;
            String shopTxt = "";
            for (int i = 0; i < custNameList.size(); i++) {
                int rowIndex = model.createNewEntryRow(ENTRYENTITY);
                String custId = custIdList.get(i);
                model.setValue(CUSTOMERNAME, custNameList.get(i), rowIndex);

                // A customer missing from the map has no unassigned-shop lines, so null is treated
                // like zero.
                shopAmount = unSpecifiedShopCountMap.get(custId);
                if (shopAmount == null || shopAmount == 0) {
                    shopTxt = ResManager.loadKDString("门店已全部指定",
                            "CustomerListMobFormPlugin_0", "occ-ocmem-formplugin");
                } else {
                    shopTxt = String.format(ResManager.loadKDString("共 %1$s 项未指定门店",
                            "CustomerListMobFormPlugin_1", "occ-ocmem-formplugin"), shopAmount);
                }
                model.setValue("shoptxt", shopTxt, rowIndex);
                // 获取该客户名下有多少条活动费用行
                Integer total = executoryApplyCountMap.get(custId) == null ? 0 : executoryApplyCountMap.get(custId);
                // 获取当前用户在核销单的执行数量
                Integer exec = currentUserNotExecMap.get(custId) == null ? 0 : currentUserNotExecMap.get(custId);
                // Unexecuted lines are the matching cost lines minus those the current user has
                // execution records for. For example, a total of 5 and exec of 2 give 3, which is
                // written to executorylist and shown as the labelap2 text.
                Integer notExec = total - exec;
                setColor(i, notExec.toString());
                model.setValue(EXECUTORYLIST, notExec, rowIndex);
                model.setValue("expensetype", total, rowIndex);
            }
            model.endInit();
            this.getView().updateView(ENTRYENTITY);
        }
    }

    /**
     * Filters execution records created by the current user whose cost line belongs to a bill in
     * status E or F with one of the given expense types and within the date window. With a window,
     * a bill qualifies if it begins inside the window, or begins before it and ends on or after
     * its start. For example, a window of days 10 to 20 accepts a bill from day 5 to 12 and one
     * from day 15 to 30, but not one from day 1 to 8. Without a window, the line's own entry dates
     * must span the date DateUtil.getDayFirst gives for now.
     */
    private List<QFilter> getExecFilter(List<String> custIdList, Set<Object> costTypeSet, Long mainOrgId) {
        List<QFilter> filterList = new ArrayList<QFilter>();
        //过滤时间
        Object beginDate = this.getView().getFormShowParameter().getCustomParam("beginDate");
        Object endDate = this.getView().getFormShowParameter().getCustomParam("endDate");

        if (beginDate != null && endDate != null) {
            QFilter rangeFilter = new QFilter("costapplyentry.bill.begindate", QCP.large_equals, beginDate);
            rangeFilter.and("costapplyentry.bill.begindate", QCP.less_equals, endDate);

            QFilter overlapFilter = new QFilter("costapplyentry.bill.begindate", QCP.less_equals, beginDate);
            overlapFilter.and("costapplyentry.bill.enddate", QCP.large_equals, beginDate);
            filterList.add(rangeFilter.or(overlapFilter));
        } else {
            //默认当天
            Date date = new Date();
            date = DateUtil.getDayFirst(date);
            filterList.add(new QFilter("costapplyentry.entrybegindate", QCP.less_equals, date));
            filterList.add(new QFilter("costapplyentry.entryenddate", QCP.large_equals, date));
        }
        //费用类型
        filterList.add(new QFilter("costapplyentry.bill.expensetype", QCP.in, costTypeSet));
        filterList.add(new QFilter("costapplyentry.bill.billstatus", QCP.in, new String[] {"E", "F"}));
        filterList.add(new QFilter("creator", QCP.equals, UserServiceHelper.getCurrentUserId()));
        return filterList;
    }

    /**
     * Applies the same date and status rules as getExecFilter, but for queries on cost application
     * lines, so paths start at bill instead of costapplyentry.bill. It also restricts results to
     * the listed customers, whose ids must be numeric strings because Long.parseLong throws
     * otherwise. Without a window, the line must cover the current day through getEntryDateFilter.
     */
    private List<QFilter> getEntryFilter(List<String> custIdList, Set<Object> costTypeSet, Long mainOrgId) {
        List<QFilter> filterList = new ArrayList<QFilter>();
        //过滤时间
        Object beginDate = this.getView().getFormShowParameter().getCustomParam("beginDate");
        Object endDate = this.getView().getFormShowParameter().getCustomParam("endDate");
        if (beginDate != null && endDate != null) {
            QFilter rangeFilter = new QFilter("bill.begindate", QCP.large_equals, beginDate);
            rangeFilter.and("bill.begindate", QCP.less_equals, endDate);
            QFilter overlapFilter = new QFilter("bill.begindate", QCP.less_equals, beginDate);
            overlapFilter.and("bill.enddate", QCP.large_equals, beginDate);
            filterList.add(rangeFilter.or(overlapFilter));
        } else {
            filterList.add(getEntryDateFilter());
        }

        filterList.add(new QFilter("bill.billstatus", QCP.in, new String[] {"E", "F"}));

        List<Long> idLongList = new ArrayList<Long>(custIdList.size());
        for (int i = 0; i < custIdList.size(); i++) {
            idLongList.add(Long.parseLong(custIdList.get(i)));
        }
        filterList.add(new QFilter("bill.orderchannel.id", QCP.in, idLongList));
        filterList.add(new QFilter("bill.expensetype", "in", costTypeSet));
        return filterList;
    }

    /**
     * Rows cycle through the three colors by i % 3, so row 4 gets index 1, the second color.
     * labelap1 receives it as background, and labelap2 as text color together with the given text.
     */
    private void setColor(int i, String txt) {
        int colorIndex = i % 3;
        setLabelColor("labelap1", i, colors[colorIndex], "", "");
        setLabelColor("labelap2", i, "", colors[colorIndex], txt);
    }

    /**
     * Blank arguments are left out of the property map, so each call changes only the properties
     * it is given. The map is keyed by label control and sent to the client as setCustomProperties
     * on grid row rowIndex.
     */
    private void setLabelColor(String key, int rowIndex, String backColor, String foreColor, String text) {
        Map<String, Object> activeItem = new HashMap<String, Object>();
        Map<String, String> propertiesMap = new HashMap<String, String>();
        if (StringUtils.isNotBlank(backColor)) {
            propertiesMap.put("bc", backColor);
        }
        if (StringUtils.isNotBlank(foreColor)) {
            propertiesMap.put("fc", foreColor);
        }
        if (StringUtils.isNotBlank(text)) {
            propertiesMap.put("text", text);
        }
        activeItem.put(key, propertiesMap);
        this.getView().getService(IClientViewProxy.class).invokeControlMethod(ENTRYENTITY,
                "setCustomProperties", new Object[] {rowIndex, activeItem});
    }

    // 获取当前核销表某个客户有多少条
    private Map<String, Integer> getCurrentUserNotExecCount(List<String> custIdList, Set<Object> costTypeSet, Long mainOrgId) {

        // map is keyed by cost line id, so several execution records for the same line count once;
        // rsMap then counts distinct lines per customer id. For example, records for lines A, A
        // and B of customer 7 give 7 -> 2.
        Map<String, String> map = new HashMap<String, String>();
        Map<String, Integer> rsMap = new HashMap<String, Integer>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocmem_marketcostexecute",
                "costapplyentry.id,costapplyentry.bill.orderchannel.id", getExecFilter(custIdList, costTypeSet, mainOrgId).toArray(new QFilter[1]),
                null)) {
            if (dataSet != null) {
                for (Row datarow : dataSet) {
                    String custId = datarow.getString("costapplyentry.bill.orderchannel.id");
                    String entryId = datarow.getString("costapplyentry.id");
                    map.put(entryId, custId);
                }
            }

            Set<Entry<String, String>> entrySet = map.entrySet();
            for (Entry<String, String> entry : entrySet) {
                String custId = entry.getValue();
                Integer rowCount = rsMap.get(custId);
                if (rowCount != null) {
                    rsMap.put(custId, rowCount + 1);
                } else {
                    rsMap.put(custId, 1);
                }
            }
        }
        return rsMap;
    }

    // 统计各客户未指定门店的费用行数
    private Map<String, Integer> unSpecifiedShopCount(List<String> custIdList, Set<Object> costTypeSet, Long mainOrgId) {
        // Counts cost lines per customer that pass getEntryFilter and have no shop (id null or 0);
        // grouping by customer id gives one row each. Customers absent from the result get the
        // all-shops-assigned text in initData.
        Map<String, Integer> map = new HashMap<String, Integer>();

        List<QFilter> filterList = getEntryFilter(custIdList, costTypeSet, mainOrgId);
        filterList.add(new QFilter("shop.id", QCP.is_null, null).or("shop.id", QCP.equals, 0));

        try (DataSet dataSet =
                QueryServiceHelper
                        .queryDataSet(this.getClass().getName(), "ocmem_mcostapply_entry", "bill.orderchannel.id",
                                filterList.toArray(new QFilter[1]), null)
                        .groupBy(new String[] {"bill.orderchannel.id"}).count("shop.id").finish()) {

            if (dataSet != null) {
                for (Row datarow : dataSet) {
                    String custId = datarow.getString("bill.orderchannel.id");
                    int count = datarow.getInteger("shop.id");
                    if (count > 0) {
                        map.put(custId, count);
                    } else {
                        map.put(custId, 0);
                    }
                }
            }
        }
        return map;
    }

    // 获取客户名下有多少条相应的费用类型
    private Map<String, Integer> getExpensetypeCount(List<String> custIdList) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        List<QFilter> filterList = new ArrayList<QFilter>();
        List<Long> idLongList = new ArrayList<Long>(custIdList.size());
        for (int i = 0; i < custIdList.size(); i++) {
            idLongList.add(Long.parseLong(custIdList.get(i)));
        }
        filterList.add(new QFilter("customer.id", QCP.in, idLongList.toArray()));
        filterList.add(getDefaultFilter());

        try (DataSet dataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocmem_marketcost_apply",
                        "orderchannel.id,expensetype.id", filterList.toArray(new QFilter[1]), null).groupBy(new String[] {"orderchannel.id", "expensetype.id"})
                        .finish().groupBy(new String[] {"orderchannel.id"}).count("expensetype.id").finish()) {
            if (dataSet != null) {
                for (Row datarow : dataSet) {
                    String custId = datarow.getString("customer.id");
                    int count = datarow.getInteger("expensetype.id");
                    map.put(custId, count);
                }
            }
        }
        return map;
    }


    // 获取该客户名下有多少条行活动
    private Map<String, Integer> getExecutoryApplyCount(List<String> custIdList, Set<Object> costTypeSet, Long mainOrgId) {
        // Counts matching cost application lines per customer id by grouping on
        // bill.orderchannel.id and counting line ids. This is the total from which initData
        // subtracts the executed lines.
        Map<String, Integer> map = new HashMap<String, Integer>();
        try (DataSet dataSet =
                QueryServiceHelper
                        .queryDataSet(this.getClass().getName(),
                                "ocmem_mcostapply_entry", "id,bill.orderchannel.id",
                                getEntryFilter(custIdList, costTypeSet, mainOrgId).toArray(new QFilter[1]), null)
                        .groupBy(new String[] {"bill.orderchannel.id"}).count("id").finish()) {
            if (dataSet != null) {
                for (Row datarow : dataSet) {
                    String custId = datarow.getString("bill.orderchannel.id");
                    int count = datarow.getInteger("id");
                    map.put(custId, count);
                }
            }
        }
        return map;
    }

    /**
     *
     * 获取满足条件的客戶数据
     */
    private DataSet getCustomerDataSet() {
        // Returns one row per customer, ordered by name, from cost applications that pass
        // getDefaultFilter, the search text and the date window. The window uses the same
        // inside-or-overlapping rule as the line filters, but on the bill's begindate and enddate.
        // Callers own the returned data set and close it with try-with-resources.
        MobileSearch search = this.getView().getControl(MOBILESEARCHAP);
        String searchtxt = search.getText();
        QFilter filter = getDefaultFilter();
        if (searchtxt != null && searchtxt.trim().length() != 0) {
            // Wrapping the trimmed text in % makes the like match any name containing it, so "abc"
            // matches "xabcx".
            String likeValue = "%" + searchtxt.trim() + "%";
            QFilter searchFilter = new QFilter("orderchannel.name", QCP.like, likeValue);
            filter.and(searchFilter);
        }
        Object beginDate = this.getView().getFormShowParameter().getCustomParam("beginDate");
        Object endDate = this.getView().getFormShowParameter().getCustomParam("endDate");

        if (beginDate != null && endDate != null) {
            QFilter rangeFilter = new QFilter("begindate", QCP.large_equals, beginDate);
            rangeFilter.and("begindate", QCP.less_equals, endDate);
            QFilter overlapFilter = new QFilter("begindate", QCP.less_equals, beginDate);
            overlapFilter.and("enddate", QCP.large_equals, beginDate);
            filter.and(rangeFilter.or(overlapFilter));
        } else {
            // Without a window, the date condition comes from ToExecFilterUtil.getDateFilter
            // rather than from the entry dates used by the line queries.
            filter.and(ToExecFilterUtil.getDateFilter());
        }
        return QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "ocmem_marketcost_apply",
                        "orderchannel.id,orderchannel.name", filter.toArray(), "orderchannel.name")
                .groupBy(new String[] {"orderchannel.id", "orderchannel.name"}).finish();
    }

    /**
     * Combines the cost type, bill status and mobile setting filters from the helpers. Because it
     * is protected, a subclass can override it to change which customers are listed.
     */
    protected QFilter getDefaultFilter() {
        return ToExecFilterUtil.getCostTypeFilter().and(ToExecFilterUtil.getBillStatusFilter()).and(CostAppFormHelper
                .getMobSetFilter());
    }

    /**
     * Field paths carry no bill prefix because this filter is applied to the cost application line
     * entity itself. A line matches when its entry begin date is on or before the date
     * DateUtil.getDayFirst returns for now and its entry end date is on or after it.
     */
    private QFilter getEntryDateFilter() {
        Date date = new Date();
        date = DateUtil.getDayFirst(date);
        QFilter filter = new QFilter("entrybegindate", QCP.less_equals, date);
        filter.and("entryenddate", QCP.large_equals, date);
        return filter;
    }
}
