/*
 * Runs the edit form of a market cost application bill, reacting to lifecycle events, lookup (F7)
 * opens, field changes and bill operations so that entry rows, header totals and date ranges stay
 * consistent. Field edits arrive in propertyChanged, which dispatches to helpers that recompute
 * row amounts (qty × price, cost price × qty), unapproved balances, header totals, the earliest
 * begin and latest end dates, the reach rate and per-row budget figures. Each row's editable and
 * mandatory fields follow the type sign of its write-off type through setValueByEntryType and
 * setEnableByEntryType, which run on bind, copy, row add and expense type changes. The
 * triggerChangeEvent flag is shared state that mutes the propertyChanged dispatch while the row
 * date checks write dates back. beforeF7Select narrows lookup lists and cancels the lookup when a
 * needed header value, such as the customer or the department, is empty.
 */
package kd.occ.ocmem.formplugin.cost;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.occ.ocbase.business.helper.AssessPeriodHelper;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.changemodel.EnableStatusEnum;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocmem.business.budgetcosts.BudgetCostsServiceImpl;
import kd.occ.ocmem.business.cost.CostAppFormHelper;
import kd.occ.ocmem.business.marketcostapply.MarketCostApplyHelper;
import kd.occ.ocmem.common.enums.BizBillStatusEnum;
import kd.occ.ocmem.common.enums.ExecStatusEnum;
import kd.occ.ocmem.common.enums.FreezeStatusEnum;

import net.sf.json.JSONObject;

/**
 * @类功能描述: 市场费用申请单
 **/
public class MarketCostApplyEdit extends CostBaseForm {
    /**
     * Used only by calcCostAmount, to trace the cached entry display settings and to note when
     * their costprice flag is off.
     */
    public static final Log logger = LogFactory.getLog(MarketCostApplyEdit.class);

    protected final String TOTALAMTUNAPPROVED = "totalamtunapproved";
    protected final String TOTALAMOUNT = "totalamount";
    protected final String AMTUNAPPROVED = "amtunapproved";
    protected final String ENDDATE = "enddate";
    protected final String BEGINDATE = "begindate";
    protected final String REACHRATE = "reachrate";
    protected final String ENTRYENTITY = "entryentity";
    protected final String PLANSALEQTY = "plansaleqty";
    protected final String ACTUALSALEQTY = "actualsaleqty";
    protected final String ENTRYENDDATE = "entryenddate";
    protected final String ENTRYBEGINDATE = "entrybegindate";
    protected final String SHOP = "shop";
    protected final String SHOPREGION = "shopregion";
    protected final String EXECUTOR = "executor";
    protected final String CHANNELCLASSENTITY = "channelclassentity";
    protected final String CLASSSTANDARD = "classstandard";
    protected final String NUMBER = "number";
    /**
     * Class standard number that changeShopType looks for among a shop channel's class entries
     * when it picks the row's shop type.
     */
    protected final String DEFAULTNUMBER = "001";
    protected final String SHOPTYPE = "shoptype";
    protected final String CHANNELCLASS = "channelclass";

    /**
     * The header customer field. Its key is orderchannel, and its primary key is copied into each
     * row's entrychannelid when the customer changes, when a row is added and when an item is
     * chosen.
     */
    protected final String CUSTOMER = "orderchannel";
    protected final String SETTLEORGID = "settleorgid";
    protected final String CURRENCY = "currency";

    /**
     * When false, propertyChanged skips every field handler in its switch. The row begin and end
     * date cases set it to false while recalculating and back to true afterwards.
     */
    protected volatile boolean triggerChangeEvent = true;

    //核算体系
    protected final String ACCOUNTINGSYS = "bd_accountingsys_base";
    //预算
    protected final String BUDGET = "budget";
    //预算编码
    protected final String BUDGETNUMBER = "number";
    //报销方式
    protected final String REIMBURSEWAY = "reimburseway";
    //付款方式
    protected final String PAYMETHOD = "paymenthod";
    //科目类别
    protected final String ACCOUNTTYPE = "accounttype";

    // 活动计划
    protected final String ACTIVITYPLAN = "activityplan";

    // 是否需要活动计划
    protected final String ISNEEDACTIVITYPLAN = "isneedactivityplan";
    /**
     * Entity loaded by resetAvailableAmount to read the stored budget of the bill that has the
     * same bill number.
     */
    protected final String PAGE_SIGN = "ocmem_marketcost_apply";

    /**
     * Entity queried by setValueByEntryType for the write-off account of the row's chosen expense
     * type.
     */
    protected final String P_ocdbd_expensetype_entry = "ocdbd_expensetype_entry";

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers these keys through addF7Listener so that beforeF7Select receives their lookup
        // events. Keys without a case there, such as entrywriteoff or budgetyear, fall to its
        // default branch and open unfiltered apart from what the base class adds.
        addF7Listener(this, new String[]{SETTLEORGID, CUSTOMER, SHOP, "iteminfo", "expensetype", "entrywriteoff", "entryexpensetype", "warzoneid", "rowexpensetype", "activitytype", "budgetyear"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //审核通过、部分退款、关闭状态下锁定门店
        if (getView().getFormShowParameter().getStatus() != OperationStatus.VIEW) {
            String value = (String) this.getModel().getValue("billstatus");
            if (BizBillStatusEnum.AUDIDPASS.getValue().equals(value)
                    || BizBillStatusEnum.PARTREFUND.getValue().equals(value)
                    || BizBillStatusEnum.CLOSED.getValue().equals(value)) {
                EntryGrid entryGrid = getControl(getEntryKey());
                List<FieldEdit> fields = entryGrid.getFieldEdits();
                for (FieldEdit fieldEdit : fields) {
                    if (SHOP.equals(fieldEdit.getKey())) {
                        // The same editor is re-enabled by the identical call with true in
                        // afterDoOperation for changeshop, so the two calls lock and unlock the
                        // same shop column.
                        fieldEdit.setEnable("", false, -1);
                        break;
                    }
                }
            }
        }
        // Visibility is set before the per-row loop below, so that the reimbursement way decides
        // whether the account type field is shown no matter which rows exist.
        setInvisibleField();
        reimbursewayChanged();

        //隐藏核销
        this.getView().setVisible(false, new String[]{"headwriteoff"});
        DynamicObjectCollection entries = this.getModel().getEntryEntity(getEntryKey());
        for (final DynamicObject dynamicObject : entries) {
            // seq is 1-based while view row indexes start at 0, so seq 1 maps to row index 0.
            int rowIndex = dynamicObject.getInt("seq") - 1;
            //费用类型
            String entryTypeSign = DynamicObjectUtils.getString(dynamicObject.getDynamicObject("entrywriteoff"), "typesign");
            //单据类型标识（A:人力成本类；B：物流成本类；C：折让申请冲抵类； P: 其他促销类；）
            setEnableByEntryType(entryTypeSign, rowIndex);
        }
        // The budget columns are shown after every bind. The activitytype change handler repeats
        // this call, so they stay visible after the activity type is switched.
        getView().setVisible(Boolean.TRUE, new String[]{"rowbudget", "rowexpensetype", "rowparentexpense", "balancenumber"});

        // Must run after the data is bound, because it reads the activitytype value loaded with
        // the bill.
        setActivityPlanMustInput();

    }

    /**
     * Runs on a copied bill and resets everything tied to approval, refund, execution and
     * freezing, so the copy starts as a fresh, unapproved application dated today. Row begin and
     * end dates are cleared, so the header date range must be rebuilt once the rows get new dates.
     */
    public void afterCopyData(EventObject e) {
        BillModel model = (BillModel) e.getSource();

        Date dateTime = new Date();
        model.setValue("billdate", dateTime);
        // The budget period is derived from the new bill date and is not kept from the source
        // bill.
        model.setValue("budgetyear", AssessPeriodHelper.queryAssessPeriod(dateTime));

        DynamicObjectCollection entries = model.getEntryEntity(getEntryKey());
        for (final DynamicObject dynamicObject : entries) {
            dynamicObject.set("amtapproved", null);
            dynamicObject.set("refundamount", null);
            dynamicObject.set("entrybegindate", null);
            dynamicObject.set("entryenddate", null);
            // Nothing is approved on the copy, so the unapproved amount equals the full amount.
            // For example, a row copied with amount 500 gets amtunapproved 500 and an empty
            // amtapproved.
            dynamicObject.set(AMTUNAPPROVED, dynamicObject.get("amount"));
            int rowIndex = dynamicObject.getInt("seq") - 1;
            // Re-derives the write-off type, account, mandatory flags and editable cells of each
            // copied row from its expense type, as a manual type change would.
            this.setValueByEntryType(rowIndex);
        }

        // The header total is copied as fully unapproved, mirroring the row-level reset above.
        model.setValue("totalamtunapproved", model.getValue("totalamount"));
        model.setValue("totalamtapproved", null);
        model.setValue("totalrefundamount", null);
        model.setValue("execstatus", ExecStatusEnum.UNECECUTE.getValue());//执行状态 是/否执行
        model.setValue("freezestatus", FreezeStatusEnum.EMPTY.getValue());//冻结状态（未冻结 已冻结 已解冻）
        model.setValue("freezedate", null);//日期

        setInvisibleField();
        reimbursewayChanged();
        // Budget figures depend on the budget year just reset, so they are refreshed only after
        // all header values are in place.
        updateEntryBudgetCostInfo();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getView().getModel();
        // New bills start unexecuted and unfrozen, the same starting state that afterCopyData
        // gives a copy.
        model.setValue("execstatus", ExecStatusEnum.UNECECUTE.getValue());//执行状态 是否执行
        model.setValue("freezestatus", FreezeStatusEnum.EMPTY.getValue());//冻结状态（未冻结 已冻结 已解冻）
        // Uses the current assessment period directly, whereas the billdate handler derives the
        // period from the bill date through queryAssessPeriod.
        model.setValue("budgetyear", AssessPeriodHelper.getNowAssessPeriodId());

        setInvisibleField();
        reimbursewayChanged();
        // setDefaultValue writes a fixed id into currency; setDefaultRegionId then fills the war
        // zone from the default department.
        setDefaultValue();
        setDefaultRegionId();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        //目标标识
        String entryName = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        switch (entryName) {
            case ENTRYENTITY:
                // A single add event can carry several rows, so each new row is reset and given
                // the header customer separately.
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    int rowIndex = rowDataEntity.getRowIndex();
                    //费用类型
                    setRowValueByTypeSign(rowIndex);
                    setValue("entrychannelid", getF7PKValue(CUSTOMER), rowIndex);
                }

                break;
            default://ignore
                break;
        }
    }

    /**
     * 初始化单据体值
     *
     * @param rowIndex
     */
    private void setRowValueByTypeSign(int rowIndex) {
        //费用类型
        DynamicObject entryExpenseType = (DynamicObject) this.getModel().getValue("entrywriteoff");
        // entrywriteoff is read here without a row index. When that read is empty, the row is left
        // as it is and nothing is cleared.
        if (entryExpenseType == null) {
            return;
        }

        // Clears every row field, including entrychannelid, entrywriteoff and the executor.
        // Callers that need a channel or a write-off type must set them afterwards, as afterAddRow
        // and the entryexpensetype handler do.
        this.getModel().setValue("iteminfo", null, rowIndex);
        this.getModel().setValue("auxptyid", null, rowIndex);
        this.getModel().setValue("qty", null, rowIndex);
        this.getModel().setValue("verifiedqty", null, rowIndex);
        this.getModel().setValue("price", null, rowIndex);
        this.getModel().setValue("amount", null, rowIndex);
        this.getModel().setValue("originalqty", null, rowIndex);
        this.getModel().setValue("originalamt", null, rowIndex);
        this.getModel().setValue("finalqty", null, rowIndex);
        this.getModel().setValue("finalamt", null, rowIndex);
        this.getModel().setValue("amtapproved", null, rowIndex);
        this.getModel().setValue("amtunapproved", null, rowIndex);
        this.getModel().setValue("entrywriteoffname", null, rowIndex);
        this.getModel().setValue("entrybegindate", null, rowIndex);
        this.getModel().setValue("entryenddate", null, rowIndex);
        this.getModel().setValue("remark", null, rowIndex);
        this.getModel().setValue("joinqty", null, rowIndex);
        this.getModel().setValue("totalqty", null, rowIndex);
        this.getModel().setValue("entryaccountid", null, rowIndex);
        this.getModel().setValue("entrychannelid", null, rowIndex);
        this.getModel().setValue("shop", null, rowIndex);
        this.getModel().setValue("shoptype", null, rowIndex);
        this.getModel().setValue("baseunit", null, rowIndex);
        this.getModel().setValue("assistunit", null, rowIndex);
        this.getModel().setValue("displaytype", null, rowIndex);
        this.getModel().setValue("displayarea", null, rowIndex);
        this.getModel().setValue("imagesize", null, rowIndex);
        this.getModel().setValue("entrywriteoff", null, rowIndex);

        this.getModel().setValue("promotion", null, rowIndex);
        this.getModel().setValue("productprice", null, rowIndex);
        this.getModel().setValue("promotiontheme", null, rowIndex);
        this.getModel().setValue("promotionaddress", null, rowIndex);
        this.getModel().setValue("contractpoint", null, rowIndex);
        this.getModel().setValue("plansaleqty", null, rowIndex);
        this.getModel().setValue("actualsaleqty", null, rowIndex);
        this.getModel().setValue("reachrate", null, rowIndex);

        this.getModel().setValue("material", null, rowIndex);
        this.getModel().setValue("lossrate", null, rowIndex);

        this.getModel().setValue("costprice", null, rowIndex);
        this.getModel().setValue("costamount", null, rowIndex);

        this.getModel().setValue("oldshop", null, rowIndex);

        this.getModel().setValue("executor", null, rowIndex);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);

        String key = e.getProperty().getName();
        // Dispatches on the lookup field's key. Each case either adds a QFilter to the list, or
        // shows a tip and cancels the lookup when a header value it depends on is empty.
        switch (key) {
            case SETTLEORGID:
                // Only organisations whose fisaccounting flag is "1" are offered as settlement
                // organisation.
                QFilter qfilter = new QFilter("fisaccounting", QCP.equals, "1");
                F7Utils.addF7Filter(e, qfilter);
                break;
            case CUSTOMER:
                // Limits the customer list to the channels authorised for the current user.
                setNewCustomerFilter(e);
                break;
            case SHOP:

                // Once the bill is audited, partly refunded or closed, a shop can only be swapped
                // one row at a time, so multi-select is turned off. In any other status several
                // shops can be picked at once.
                String value = (String) this.getModel().getValue("billstatus");
                if (BizBillStatusEnum.AUDIDPASS.getValue().equals(value)
                        || BizBillStatusEnum.PARTREFUND.getValue().equals(value)
                        || BizBillStatusEnum.CLOSED.getValue().equals(value)) {
                    ((ListShowParameter) e.getFormShowParameter()).setMultiSelect(false);
                } else {
                    ((ListShowParameter) e.getFormShowParameter()).setMultiSelect(true);
                }
                DynamicObject customer = this.getDynamicObject(CUSTOMER);
                // Shops are filtered by their parent channel, so without a customer no list can be
                // built, and the lookup is cancelled with a tip.
                if (customer == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择客户", "MarketCostApplyEdit_0", "occ-ocmem-formplugin"));
                    e.setCancel(true);
                    return;
                }

                // Offers enabled channels whose parent is the chosen customer and whose channel
                // type is one of those loaded by getFilterChannels.
                QFilter filter = new QFilter("parent", QCP.equals, customer.getPkValue());
                filter.and("enable", QCP.equals, "1");
                filter.and(this.getFilterChannels());
                // The filter is stored through setF7Filter and also set as the list's own
                // QFilters, so the list opens already filtered.
                this.setF7Filter(SHOP, filter);
                List<QFilter> list = new ArrayList<>();
                list.add(filter);//默认显示
                ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setQFilters(list);
                break;
            case "entryexpensetype":
                //过滤条件
                QFilter typeFilter = new QFilter(String.join(".", "ocdbd_entryexpensetype", "enable"), "=", EnableStatusEnum.ENABLE.getValue());
                typeFilter = typeFilter.and(new QFilter(String.join(".", "ocdbd_entryexpensetype", "status"), "=", StatusEnum.AUDIT.getValue()));
                QFilter entryTypeFilter = QFilter.join("billid", String.join(".", "ocdbd_entryexpensetype", "id"), typeFilter);
                F7Utils.addF7Filter(e, entryTypeFilter);

                break;
            case "warzoneid":
                DynamicObject departmentDynObj = this.getF7Value("dept");
                // The war zone is chosen from the department's superior organisations, so without
                // a department the lookup is cancelled with a tip.
                if (departmentDynObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择费用申请部门。", "MarketCostApplyEdit_1", "occ-ocmem-formplugin"));
                    e.setCancel(true);
                    return;
                }
                e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
                long departmentId = DynamicObjectUtils.getPkValue(departmentDynObj);
                // Collects the superior organisations of the department. The list is then limited
                // to those that also belong to the org pattern set in system parameters.
                List<Long> orgParentIdList = OrgUnitServiceHelper.getAllSuperiorOrgs("01", departmentId);
                QFilter regionFilter = new QFilter("id", "in", orgParentIdList);
                regionFilter = regionFilter.and("orgpattern", "=", Long.valueOf(SysParamsUtil.getOrgPatternId()));
                F7Utils.addF7Filter(e, regionFilter);
                break;
            case "iteminfo":
                // Combined goods are left out of the item list by excluding their item type id.
                F7Utils.addF7Filter(e, new QFilter("itemtypeid", "!=", Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue())));
                break;

            case "activitytype":
                //促销活动单据类型 过滤
                QFilter enableFilter = new QFilter("enable", "=", "1");
                // Only activity types referenced by enabled bill configs may be chosen.
                DynamicObject[] billConfigList = BusinessDataServiceHelper.load("ocdbd_billconfig",
                        "activitytype", enableFilter.toArray());
                if (billConfigList == null || billConfigList.length == 0) {
                    // With no enabled config, the filter 1 != 1 is added so that the list shows no
                    // activity type.
                    F7Utils.addF7Filter(e, new QFilter("1","!=",1));
                } else {
                    //转换为单据对象
                    List<Long> activityTypeIds = DynamicObjectUtils.convertDynamicObjList(billConfigList)
                            .stream()
                            .map(s -> DynamicObjectUtils.getPkValue(s, "activitytype"))
                            .collect(Collectors.toList());
                    F7Utils.addF7Filter(e, new QFilter("id", QCP.in, activityTypeIds));
                }

                break;
            default:
                break;
        }
    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        //目标标识
        Object source = e.getSource();
        // The checks below apply only to Donothing operations. Other operation kinds pass through
        // after the base class handling.
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            if ("btnunfreeze".equals(donothing.getOperateKey()) || "unfreeze".equals(donothing.getOperateKey())) {
                // Unfreezing is refused while a workflow is already in process for this bill's id.
                // Both a message and a cancel message are set, so the user sees the reason.
                boolean inProcess = WorkflowServiceHelper.inProcess(this.getView().getModel().getValue("id").toString());
                if (inProcess) {
                    this.getView().showMessage(ResManager.loadKDString("已提交解冻工作流", "MarketCostApplyEdit_2", "occ-ocmem-formplugin"));
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("已提交解冻工作流。", "MarketCostApplyEdit_3", "occ-ocmem-formplugin"));
                    return;
                }
            }

            if ("changeshop".equals(donothing.getOperateKey())) {
                //判断当前时间 是否小于所有的开始时间
                DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRYENTITY);
                int qty = 0;
                long currentTime = new Date().getTime();// 当前时间
                for (int i = 0; i < entrys.size(); i++) {

                    DynamicObject eInfo = entrys.get(i);
                    // For example, with three rows where two began earlier today and one begins
                    // next week, qty ends at 2, the operation goes ahead and only the future row
                    // keeps an editable shop.
                    if (eInfo.getDate(ENTRYBEGINDATE) == null || currentTime >= eInfo.getDate(ENTRYBEGINDATE).getTime()) {//当前时间大于子件的施工开始时间
                        this.getView().setEnable(Boolean.FALSE, i, new String[]{"shop"});
                        qty++;
                    }
                }
                // When every row has started, or the entry is empty so both counts are 0, there is
                // nothing left to change and the operation is cancelled.
                if (qty == entrys.size()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前时间大于所有的开始时间,不能变更门店", "MarketCostApplyEdit_4", "occ-ocmem-formplugin"));
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("当前时间大于所有的开始时间,不能变更门店", "MarketCostApplyEdit_4", "occ-ocmem-formplugin"));
                }
            }

            if ("closebill".equals(donothing.getOperateKey())) {
                // Closing first triggers a refresh, so the close acts on the bill as currently
                // stored.
                this.getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // After changeshop the whole shop column is unlocked again, undoing the lock from
        // afterBindData. Rows that have already started are then disabled one by one, by the same
        // begin-date test used in beforeDoOperation.
        if ("changeshop".equals(operateKey)) {
            //门店变更
            EntryGrid entryGrid = getControl(getEntryKey());
            List<FieldEdit> fields = entryGrid.getFieldEdits();
            for (FieldEdit fieldEdit : fields) {
                if (SHOP.equals(fieldEdit.getKey())) {
                    fieldEdit.setEnable("", true, -1);
                    break;
                }
            }

            DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRYENTITY);
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject eInfo = entrys.get(i);
                long currentTime = new Date().getTime();
                if (eInfo.getDate(ENTRYBEGINDATE) == null || currentTime >= eInfo.getDate(ENTRYBEGINDATE).getTime()) {//当前时间大于子件的施工开始时间
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"shop"});
                }
            }
        }

        if ("unsubmit".equals(operateKey)) {
            //反提交 释放 额度占用 重新设置业务套单 额度
            resetAvailableAmount();
            this.getView().updateView();
        }

        // These operations change stored status or values, so the view is refreshed to show them.
        if ("submit".equals(operateKey) || "closebill".equals(operateKey)
                || "audit".equals(operateKey)
                || "confirmchange".equals(operateKey)) {
            this.getView().updateView();
        }

        if ("viewexecdetail".equals(operateKey)) {
            EntryGrid entryGrid = getControl(getEntryKey());
            // Opens the execution detail of the current row only when that row has already been
            // saved and has a primary key.
            int rowIndex = entryGrid.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            DynamicObject orderEntry = getRowInfo(ENTRYENTITY, rowIndex);
            if (orderEntry != null && orderEntry.getPkValue() != null) {
                CostAppFormHelper.openCostExecuteDetailForm(this.getView(), null, orderEntry.getPkValue(), ShowType.MainNewTabPage);
            }
        }

        if ("deleteentry".equals(operateKey)) {
            // After rows are deleted, totals and header dates are rebuilt from the remaining rows.
            // Index -1 skips the per-row date checks in calcBeginDate and calcEndDate, so only the
            // min and max are recomputed.
            calcTotalAmount();
            //重新计算
            calcBeginDate(-1, null);
            calcEndDate(-1, null);
        }
        //新增分录
        if ("addentry".equals(operateKey)) {
            Boolean isCopyRelateEntity = Boolean.TRUE;
            // addentry always copies the first row, together with its related entity data. The
            // code then treats the last row as the copy.
            int[] rowIndexs = {0};
            IDataModel model = this.getView().getService(IDataModel.class);
            model.copyEntryRow(ENTRYENTITY, rowIndexs, isCopyRelateEntity);
            calcTotalAmount();
            //增加渠道
            int rowIndex = this.getModel().getEntryEntity(ENTRYENTITY).size() - 1;
            this.setValue("entrychannelid", this.getF7PKValue(CUSTOMER), rowIndex);

            //费用类型 及相关信息
            this.setValue("rowexpensetype", null, rowIndex);
            this.setValue("rowparentexpense", null, rowIndex);
            this.setValue("rowbudget", null, rowIndex);
            this.setValue("balancenumber", null, rowIndex);
            setValueByEntryType(rowIndex);
        }

        if ("fillbudgetnum".equalsIgnoreCase(operateKey) || "fiexedjoinqty".equalsIgnoreCase(operateKey)) {
            // These operations change entry values, so only the entry grid is refreshed.
            this.getView().updateView(ENTRYENTITY);
        }

    }

    private void checkBeginDate() {
        //判断 开始日期和终止日期是否正确
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd"); // 设置日期格式
        Date beginDate = (Date) this.getModel().getValue("begindate");
        if (beginDate == null) {
            return;
        }
        Date endDate = (Date) this.getModel().getValue("enddate");
        // When the begin date falls on a later day than the end date, a message is shown and
        // begindate is cleared, which makes the user pick it again.
        if (endDate != null && beginDate.getTime() > endDate.getTime() && !sdf.format(beginDate).equals(sdf.format(endDate))) {
            this.getView().showMessage(ResManager.loadKDString("最早开始日期不能大于最晚结束日期。", "MarketCostApplyEdit_5", "occ-ocmem-formplugin"));
            this.setValue("begindate", null);
            return;
        }

        Date nowDate = DateUtil.getNowDate();
        if (sdf.format(beginDate).equals(sdf.format(nowDate))) {
            return;
        }
    }

    private void checkEndDate() {
        //判断 开始日期和终止日期是否正确

        Date beginDate = (Date) this.getModel().getValue("begindate");
        Date endDate = (Date) this.getModel().getValue("enddate");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd"); // 设置日期格式
        // With no end date there is nothing to compare against. A missing begin date also passes.
        if (endDate == null) {
            return;
        }

        // Mirrors checkBeginDate but clears enddate, the field just edited, so the value entered
        // last is the one rejected.
        if (beginDate != null && beginDate.getTime() > endDate.getTime() && !sdf.format(beginDate).equals(sdf.format(endDate))) {
            this.getView().showMessage(ResManager.loadKDString("最早开始日期不能大于最晚结束日期。", "MarketCostApplyEdit_5", "occ-ocmem-formplugin"));
            this.setValue("enddate", null);
            return;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //行索引
        int index = this.getRowIndex(e);
        /* 字段标识 */
        String key = e.getProperty().getName();

        // The flag is checked after the base class has handled the event, so base behaviour still
        // runs while this class's handlers are muted.
        if (!this.triggerChangeEvent) {
            return;
        }
        switch (key) {
            case BEGINDATE:
                checkBeginDate();//判断时间
                break;
            case ENDDATE:
                checkEndDate();
                break;
            case "qty":
                //计算金额
                calcAmount(index);
                calcCostAmount(index, getRowInfo(ENTRYENTITY, index), null);
                //设置 核销数量
                setVerifyQty(index);
                break;
            case CUSTOMER:
                //清空增加的门店
                clearShop(index);

                //修改客户时，重新设置结算法人
                customerChanged();

                updateEntryBudgetCostInfo();

                //修改或录入 客户 带出渠道
                DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENTITY);

                // Every row's channel follows the header customer, including rows that already had
                // a value.
                Object channelId = getF7PKValue(CUSTOMER);
                for (int i = 0; i < entity.size(); i++) {
                    this.getModel().setValue("entrychannelid", channelId, i);
                }
                break;
            case "price":
                //计算金额
                calcAmount(index);
                break;
            case "amount":
                //计算金额
                this.setValue(AMTUNAPPROVED, BigDecimalUtil.subtractObject(this.getValue("amount", index), this.getValue("amtapproved", index)), index);
                this.calcTotalAmount();
                break;
            case ENTRYBEGINDATE:
                // The flag stops the begin date and row date values written inside calcBeginDate
                // from re-entering this switch, which would otherwise run checkBeginDate or a
                // nested calcBeginDate midway.
                this.triggerChangeEvent = false;
                // The old value from the change set is what calcBeginDate writes back when the new
                // row date breaks a rule.
                calcBeginDate(index, (Date) e.getChangeSet()[0].getOldValue());
                this.triggerChangeEvent = true;
                break;
            case ENTRYENDDATE:
                this.triggerChangeEvent = false;
                calcEndDate(index, (Date) e.getChangeSet()[0].getOldValue());
                this.triggerChangeEvent = true;
                break;
            case ACTUALSALEQTY:
                //计算达成率
                calcReachrate(index);

                break;
            case PLANSALEQTY:
                //计算达成率
                calcReachrate(index);
                break;
            case "material":
                // A new material invalidates the auxiliary property, so it is cleared before the
                // cost is recomputed from the row's item.
                this.setValue("auxptyid", null, index);

                calcCostAmount(index, "iteminfo");

                break;
            case "amtapproved":
                this.setValue(AMTUNAPPROVED, BigDecimalUtil.subtractObject(this.getValue("amount", index), this.getValue("amtapproved", index)), index);
                this.calcTotalAmount();
                break;
            case "iteminfo":
                DynamicObject newItem = (DynamicObject) e.getChangeSet()[0].getNewValue();
                //设置物料
                setBdMaterial(index, newItem);
                setUnit(index, newItem);
                setPrice(index, newItem);
                calcCostAmount(index, "iteminfo");
                setEntryChannel(index);

                break;
            case SHOP:
                changeShopType(index);
                break;

            case "expensetype":
                // The parent expense is cleared first, so removing the expense type also removes
                // it. Setting a type copies that type's parent.
                this.getModel().setValue("parentexpenseid", null);
                Object expenseType = this.getModel().getValue("expensetype");
                if (expenseType != null) {
                    this.getModel().setValue("parentexpenseid", ((DynamicObject) expenseType).getDynamicObject("parent"));
                }
            // The expensetype case has no break and falls into this case. An expense type change
            // therefore also refreshes the budget figures and the budget period, as a currency or
            // bill date change does.
            case CURRENCY:
            case "billdate":
                updateEntryBudgetCostInfo();

                //修改费用账期
                Date billDate = (Date) this.getModel().getValue("billdate");
                // Without a bill date the budget period is set to 0, and it is derived from the
                // date otherwise.
                if (billDate == null) {
                    this.getModel().setValue("budgetyear", 0L);
                } else {
                    this.getModel().setValue("budgetyear", AssessPeriodHelper.queryAssessPeriod(billDate));
                }
                break;
            case "budgetyear":
                updateEntryBudgetCostInfo();
                break;
            case "costdept":
                updateEntryBudgetCostInfo();
                break;
            case "dept":
                setDefaultRegionId();
                break;
            case REIMBURSEWAY:
                reimbursewayChanged();
                break;
            case "entryexpensetype":
                //费用类型
                setRowValueByTypeSign(index);//设置行的初始值

                setValueByEntryType(index);
                break;
            case "entrywriteoff":
                //单据类型（A:人力成本类；B：物流成本类；C：折让申请冲抵类； P: 其他促销类；）
                String typeSign = DynamicObjectUtils.getString(this.getEntryF7Value(ENTRYENTITY, "entrywriteoff", index), "typesign");
                // Under type sign A the item field is cleared. In setEnableByEntryType that sign
                // leaves the item off the list of editable cells.
                if (typeSign.equals("A")) {
                    //清空品牌
                    this.getModel().setValue("iteminfo", null, index);
                }
                break;
        case "rowexpensetype":
            //变更费用类型时，更新单据体底稿数据
            DynamicObject rowExpenseType = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // Runs on every change, including clearing, so the row's budget and balance number are
            // emptied when the expense type is removed.
            updateSingleEntryBudgetCostInfo(rowExpenseType, index);

            if (rowExpenseType != null) {
                //设置父类费用项目
                this.getModel().setValue("rowparentexpense", DynamicObjectUtils.getPkValue(rowExpenseType.getDynamicObject("parent")), index);
        }
            break;
        case "activitytype":
            getView().setVisible(Boolean.TRUE,new String[]{"rowbudget","rowexpensetype","rowparentexpense","balancenumber"});
            setActivityPlanMustInput();
            break;
        case "finalamt":
                BigDecimal originalAmt = (BigDecimal) this.getValue("originalamt", index);
                // finalamt is replaced by the original amount, or by the row amount when the
                // original amount is zero. For example, originalamt 0 with amount 80 gives 80, and
                // originalamt 60 gives 60.
                BigDecimal updateAmount = originalAmt.compareTo(BigDecimal.ZERO) == 0?(BigDecimal)this.getValue("amount", index):originalAmt;
                this.getModel().setValue("finalamt", updateAmount, index);
                break;
            default:
                break;
        }

    }

    // 动态设置活动计划是否是必填项
    private void setActivityPlanMustInput() {
        // activityplan is mandatory only when an activity type is chosen and its
        // isneedactivityplan flag is set. In every other case, including no activity type, it is
        // optional.
        Object activityType = this.getValue("activitytype");
        if (activityType != null) {
            DynamicObject activityTypeDym = (DynamicObject) activityType;
            boolean isNeedActivityPlan = DynamicObjectUtils.getBoolean(activityTypeDym, ISNEEDACTIVITYPLAN);
            if (isNeedActivityPlan) {
                setMustInput(ACTIVITYPLAN, Boolean.TRUE);
            } else {
                setMustInput(ACTIVITYPLAN, Boolean.FALSE);
            }
        } else {
            setMustInput(ACTIVITYPLAN, Boolean.FALSE);
        }
    }

    private void setInvisibleField() {
    }

    private void setDefaultValue() {
        // Writes a fixed currency id on every new bill. afterCreateNewData then relies on it when
        // the budget figures are refreshed.
        this.getModel().setValue(CURRENCY, 1L);
    }

    /**
     * @方法描述: 查询可见渠道
     */
    private void setNewCustomerFilter(BeforeF7SelectEvent e) {

        // The customer list is limited to the channels authorised for the user of the current
        // request.
        List<Long> channelIds = CUserHelper.getAuthorizedChannelIdList(RequestContext.get().getCurrUserId());

        List<QFilter> list = new ArrayList<>();

        QFilter filter = new QFilter("id", QCP.in, channelIds);
        list.add(filter);//默认显示
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setQFilters(list);
    }

    /**
     * 按渠道类型编码（002~007）过滤渠道
     */
    private QFilter getFilterChannels() {
        // The channel type numbers listed here are resolved to ids by loading ocdbd_channel_type.
        // Only shops whose channeltype is among those ids can be picked.
        List<String> numbers = new ArrayList<>(8);
        numbers.add("002");
        numbers.add("003");
        numbers.add("004");
        numbers.add("005");
        numbers.add("006");
        numbers.add("007");
        DynamicObject[] channelTypes = BusinessDataServiceHelper.load("ocdbd_channel_type", "id",
                new QFilter[]{new QFilter("number", "in", numbers)});
        List<Long> ids = new ArrayList<>(channelTypes.length);
        if (channelTypes.length > 0) {
            for (DynamicObject channelType : channelTypes) {
                ids.add(channelType.getLong("id"));
            }
        }
        // When none of the numbers match, an "in" filter with an empty id list is returned.
        return new QFilter("channeltype", "in", ids);
    }

    /***************************
     * 释放 领用业务对象 额度
     */
    private void resetAvailableAmount() {
        //释放
        String number = (String) this.getModel().getValue("billno");
        // The bill is looked up by its bill number. The stored budget of the first match is copied
        // back onto the form, and when no saved bill is found the form's budget stays as it is.
        QFilter qFilter = new QFilter("billno", "=", number);

        DynamicObject[] savedBills = BusinessDataServiceHelper.load(PAGE_SIGN, "id,budget", qFilter.toArray());

        if (savedBills != null && savedBills.length > 0) {
            this.getModel().setValue("budget", savedBills[0].getBigDecimal("budget"));
        }

        this.getView().updateView();
    }

    /****************************************
     * 工具操作
     ****************************************/
    /**
     * 物料
     * @param index
     * @param itemInfo
     */
    private void setBdMaterial(int index, DynamicObject itemInfo) {
        Object materialPk = null;
        if (itemInfo != null) {
            // The material is the primary key of the item's material. Clearing the item clears the
            // material as well.
            materialPk = DynamicObjectUtils.getPkId(itemInfo.getDynamicObject("material"), "id");
        }
        this.getModel().setValue("material", materialPk, index);
    }

    /**
     * 回写核销数量
     * @param index
     */
    private void setVerifyQty(int index) {
        Object qty =  this.getModel().getValue("qty", index);
        this.getModel().setValue("verifiedqty", qty, index);  // 核销数量=参考数量=费用申请数量
    }

    /**
     * 设置门店渠道
     * @param index
     */
    private void setEntryChannel(int index) {
        // Reads the header customer value and writes it into this row's channel, the same link
        // afterAddRow sets up.
        Object channel = this.getModel().getValue("orderchannel");
        this.getModel().setValue("entrychannelid", channel, index);
    }

    /**
     * 根据费用类型设置带出，非必填，可编辑属性
     *
     * @param index 单前行
     */
    private void setValueByEntryType(int index) {
        // Write-off type and account are cleared and amount made optional first, so a row with no
        // expense type keeps none of the previous type's values.
        this.setValue("entrywriteoff", null, index);//冲销核销项
        this.setValue("entryaccountid", null, index);//会计主表ID
        setMustInput("amount", false);//申请金额必填
        //费用类型
        DynamicObject entryType = getEntryF7Value(ENTRYENTITY, "entryexpensetype", index);
        if (entryType == null) {
            return;
        }
        // The write-off type is the primary key of the expense type's billid. It is then read back
        // as an F7 object to get its type sign.
        this.setValue("entrywriteoff", DynamicObjectUtils.getPkValue(entryType.getDynamicObject("billid")), index);//冲销核销项
        DynamicObject expenseType = getEntryF7Value(ENTRYENTITY, "entrywriteoff", index);
        String typeSign = "";
        if (expenseType != null) {
            // When the write-off type resolves, its name is copied from the expense type. Its
            // account id is looked up in ocdbd_expensetype_entry under the expense type's own id.
            Object entryWriteOffName = entryType.get("writeoffname");
            this.setValue("entrywriteoffname", entryWriteOffName, index);
            long entryTypeId = DynamicObjectUtils.getPkValue(entryType);
            QFilter qFilter = new QFilter("id", "=", entryTypeId);
            DynamicObject expenseTypeEntry = QueryServiceHelper.queryOne(P_ocdbd_expensetype_entry, "id,writeoffaccountid", qFilter.toArray());
            if (expenseTypeEntry != null) {
                // The account comes from the expense type entry row, not from the write-off type.
                // When no such row exists, entryaccountid stays cleared.
                long writeOffAccountId = DynamicObjectUtils.getLong(expenseTypeEntry, "writeoffaccountid");//取费用小类上的科目
                this.setValue("entryaccountid", writeOffAccountId, index);//会计主表ID
            }

            typeSign = expenseType.getString("typesign");
        }

        // If the write-off type does not resolve, the type sign stays empty and the row gets the
        // non-A cell states.
        setEnableByEntryType(typeSign, index);
    }

    /**
     * @方法描述: 根据单据类型 设置分录属性的可编辑、必录属性
     */
    private void setEnableByEntryType(String typeSign, int index) {
        // * typeSign 单据类型（A:人力成本类；B：物流成本类；C：折让申请冲抵类； P: 其他促销类；）
        //人力单据下
        if (typeSign.equals("A")) {
            // setMustInput works on the column's field control and takes no row index. When rows
            // of different type signs are processed in turn, the mandatory flags of the last row
            // win.
            setVisible(new String[]{"entryexpensetype", "iteminfo", "rowexpensetype", "qty", "price"});//单据体显示字段
            setEnable(index, new String[]{"entryexpensetype", "rowexpensetype", "amount"});//单据体可编辑字段
            setMustInput("entryexpensetype", Boolean.TRUE);
            setMustInput("rowexpensetype", Boolean.TRUE);
            setMustInput("amount", Boolean.TRUE);
        }
        else {
            setVisible(new String[]{"entryexpensetype", "iteminfo", "rowexpensetype", "qty", "price"});//单据体显示字段
            // Rows with any other sign keep item, quantity and price editable so that amount can
            // be derived as qty × price. Only the expense type is mandatory for them.
            setEnable(index, new String[]{"entryexpensetype", "iteminfo", "rowexpensetype", "qty", "price"});
            setMustInput("entryexpensetype", Boolean.TRUE);
        }
        // The account is filled only by setValueByEntryType, so its cell is kept read-only. The
        // row dates stay editable under every type sign.
        setUnEnable(index, new String[]{"entryaccountid"});//会计主表ID；一直不可编辑
        setEnable(index, new String[]{"entrybegindate"});
        setEnable(index, new String[]{"entryenddate"});
        String value = (String) this.getModel().getValue("billstatus");
        // Join and total quantities are shown only once the bill has left the saved and submitted
        // states.
        if (!BizBillStatusEnum.SAVED.getValue().equals(value) && !BizBillStatusEnum.SUBMITED.getValue().equals(value)) {
            setVisible(new String[]{"joinqty", "totalqty"});
        }

    }

    /**
     * 锁定或解锁分录字段（金额、费用类型、日期及预算相关字段除外）
     * @param status
     * @param index
     */
    private void lockEntryByType(boolean status, int index) {
        final IFormView view = this.getView();
        final EntryGrid entryGrid = view.getControl("entryentity");
        if (entryGrid != null) {
            // Collects every entry field key and removes amount, expense type, the row dates and
            // the budget columns. Only the remaining fields of the row are locked or unlocked by
            // status.
            List<String> keyList = entryGrid.getFieldEdits().stream().map(obj -> obj.getKey())
                    .collect(Collectors.toList());
            keyList.remove("amount");
            keyList.remove("entryexpensetype");
            keyList.remove("entrybegindate");
            keyList.remove("entryenddate");
            keyList.remove("rowbudget");
            keyList.remove("rowexpensetype");
            keyList.remove("balancenumber");
            keyList.remove("rowparentexpense");
            this.getView().setEnable(status, index, keyList.toArray(new String[keyList.size()]));
        }
    }

    /**
     * @方法描述: 设置字段的必录属性
     */
    private void setMustInput(String fieldName, boolean isMustInput) {
        // getFieldEdit returns null when the view has no control with that key, so unknown fields
        // are ignored rather than failing.
        FieldEdit fieldEdit = getFieldEdit(fieldName);
        if (fieldEdit != null) {
            fieldEdit.setMustInput(isMustInput);
        }
    }

    /**
     * @方法描述: 获取字段编辑控件
     */
    private FieldEdit getFieldEdit(String key) {
        return this.getView().getControl(key);
    }

    /**
     * 报销方式变更
     */
    private void reimbursewayChanged() {
        //报销方式
        Object reimburseWay = this.getModel().getValue(REIMBURSEWAY);
        // With no reimbursement way set, the account type keeps its current visibility. Only the
        // value "B" shows it, and any other value hides it.
        if (reimburseWay == null) {
            return;
        }
        //报销方式为B时显示科目类别
        if (reimburseWay.equals("B")) {
            this.getView().setVisible(true, new String[]{ACCOUNTTYPE});
        } else {
            this.getView().setVisible(false, new String[]{ACCOUNTTYPE});
        }
    }

    /**
     * 修改客户后，重新设置结算法人
     */
    private void customerChanged() {
        // The settlement organisation is taken from the customer's sales organisation, and no
        // customer clears it.
        this.setSettleOrg(this.getF7Value(CUSTOMER));
    }


    /**
     * 设置结算法人
     *
     * @param customerDynObj 客户
     */
    private void setSettleOrg(DynamicObject customerDynObj) {
        Object settleorgId = null;
        if (customerDynObj != null) {
            DynamicObject saleOrgDynObj = customerDynObj.getDynamicObject("saleorg");

            // Looks up the company that owns the customer's sales organisation. Its id becomes the
            // settlement organisation, and an empty result leaves it empty.
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(saleOrgDynObj.getLong("id"), false, true);
            if (!CollectionUtils.isEmpty(map)) {
                settleorgId = map.get("id");
            }
        }
        this.setValue(SETTLEORGID, settleorgId);
    }

    private void changeShopType(int index) {
        Object shop = this.getEntryF7PKValue(ENTRYENTITY, SHOP, index);
        if (shop != null) {
            // Loads the shop as a channel and scans its class entries for the one whose class
            // standard number is DEFAULTNUMBER. That entry's channel class becomes the shop type.
            DynamicObject shopChannel = BusinessDataServiceHelper.loadSingle((Long) shop, "ocdbd_channel");
            DynamicObjectCollection classEntries = shopChannel.getDynamicObjectCollection(CHANNELCLASSENTITY);
            if (classEntries != null && classEntries.size() > 0) {
                for (DynamicObject classEntry : classEntries) {
                    if (classEntry.getDynamicObject(CLASSSTANDARD).getString(NUMBER).equals(DEFAULTNUMBER)) {
                        this.getModel().setValue(SHOPTYPE, classEntry.getDynamicObject(CHANNELCLASS), index);
                        // Only the first matching entry is used. If none matches, the row's shop
                        // type is left unchanged rather than cleared.
                        break;
                    }
                }
            }
        } else {
            // Clearing the shop clears its shop type.
            this.getModel().setValue(SHOPTYPE, null, index);
        }
    }

    /**
     * @方法描述: 获取且修改成本价
     */
    private void calcCostAmount(int index, String key) {
        DynamicObject orderEntry = getRowInfo(ENTRYENTITY, index);
        //计算成本
        if (orderEntry != null) {
            // Every caller passes "iteminfo", so the cost price comes from the row's item. When
            // there is no item, costprice is cleared.
            DynamicObject itemInfo = orderEntry.getDynamicObject(key);
            BigDecimal costPrice = null;
            if (itemInfo != null) {
                costPrice = itemInfo.getBigDecimal("costprice");
            }
            this.setValue("costprice", costPrice, index);

            //判断费用申请设置中价格类型
            String entryDisplayMap = this.getPageCache().get("entryDisplayMap");
            logger.info("entryDisplayMap:" + entryDisplayMap);
            if (StringUtils.isNotEmpty(entryDisplayMap)) {
                JSONObject entryDisplayJson = null;
                if (!StringUtils.isEmpty(entryDisplayMap)) {
                    entryDisplayJson = JSONObject.fromObject(entryDisplayMap);//返回指定文本的JSON对象
                } else {
                    entryDisplayJson = new JSONObject();
                }
                if (entryDisplayJson.getBoolean("costprice")) {
                    this.setValue("price", costPrice, index);
                } else {
                    logger.info("costprice is false");
                }
            }

            //反算金额
            calcCostAmount(index, orderEntry, costPrice);

        }
    }

    private void calcCostAmount(int index, DynamicObject orderEntry, BigDecimal costPrice) {

        // A null price falls back to the row's stored costprice. This is how the qty handler
        // recomputes without reading the item again.
        if (costPrice == null) {
            costPrice = orderEntry.getBigDecimal("costprice");
        }
        //成本金额
        BigDecimal qty = orderEntry.getBigDecimal("qty");
        int amtprecision = 2;
        // * 方法描述： 乘法运算. <br/>
        BigDecimal costamount = BigDecimalUtil.multiplyObject(costPrice, qty, amtprecision);
        this.setValue("costamount", costamount, index);

    }

    /**
     * 清空门店
     *
     * @param index
     */
    private void clearShop(int index) {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRYENTITY);
        for (int i = 0; i < entrys.size(); i++) {
            // Every row is cleared whatever index the caller passes. The shop handler therefore
            // also runs for each row and resets its shop type.
            this.setValue(SHOP, null, i);
        }
    }

    /**
     * 设置单价
     *
     * @param index
     * @param itemInfo
     */
    private void setPrice(int index, DynamicObject itemInfo) {
        // Price is cleared first and then filled with the item's cost price. A removed item
        // therefore leaves price empty.
        this.setValue("price", null, index);
        if (itemInfo != null) {
            BigDecimal price = itemInfo.getBigDecimal("costprice");
            this.setValue("price", price, index);
        }
    }

    /**
     * 设置基本单位、辅助单位
     */
    private void setUnit(int index, DynamicObject itemInfo) {
        Object baseUnit = null, assistUnit = null;
        if (itemInfo != null) {
            baseUnit = DynamicObjectUtils.getPkId(itemInfo, "baseunit");
            assistUnit = DynamicObjectUtils.getPkId(itemInfo, "assistunit");
        } else {
            // Removing the item also clears the quantity, and both units become empty.
            this.getModel().setValue("qty", null, index);
        }
        this.getModel().setValue("baseunit", baseUnit, index);
        this.getModel().setValue("assistunit", assistUnit, index);
    }

    /**
     * @方法描述: 计算达成率
     */
    private void calcReachrate(int index) {
        DynamicObject orderEntry = getRowInfo(ENTRYENTITY, index);
        //计算达成率 公式：实达标产品数/计划达标产品数*100%；
        if (orderEntry != null) {
            // An empty or zero planned quantity leaves the reach rate unchanged, which avoids
            // dividing by zero.
            BigDecimal plansaleqty = orderEntry.getBigDecimal(PLANSALEQTY);
            if (plansaleqty != null && plansaleqty.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal actualsaleqty = orderEntry.getBigDecimal(ACTUALSALEQTY);
                // Computes actual × 100 / planned with precision 10. For example, actual 45 and
                // planned 60 give 4500 / 60 = 75.
                BigDecimal reachrate = BigDecimalUtil.multiplyObject(actualsaleqty, 100, 10);
                reachrate = BigDecimalUtil.divideObject(reachrate, plansaleqty, 10);
                this.setValue(REACHRATE, reachrate, index);
            }

        }
    }

    /**
     * @方法描述: 计算最早开始时间 分录开始时间没变时，也需要重新修改起始时间
     */
    private void calcBeginDate(int index, Date oldDate) {
        Date headBeginDate = (Date) this.getModel().getValue(BEGINDATE);
        Date headEndDate = (Date) this.getModel().getValue(ENDDATE);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd"); // 设置日期格式

        // A negative index, as sent after rows are deleted, skips the row checks and only
        // recomputes the header begin date.
        if (index >= 0) {
            DynamicObject orderEntry = getRowInfo(ENTRYENTITY, index);
            if (orderEntry != null && orderEntry.getDate(ENTRYBEGINDATE) != null) {
                Date beginDate = orderEntry.getDate(ENTRYBEGINDATE);
                // The row begin is normalised with DateUtil.getDayLast before comparing. Each
                // check also passes when both dates fall on the same yyyyMMdd day.
                beginDate = DateUtil.getDayLast(beginDate);
                if (headBeginDate != null && beginDate.getTime() < headBeginDate.getTime() && !sdf.format(headBeginDate).equals(sdf.format(beginDate))) {
                    this.getView().showMessage(String.format(ResManager.loadKDString("第%1$s行开始日期不能小于单据头最早开始日期。", "MarketCostApplyEdit_6", "occ-ocmem-formplugin"), index + 1));
                    // A rejected begin date is put back to its old value and the method returns,
                    // so the header begin date is not recomputed.
                    this.setValue(ENTRYBEGINDATE, oldDate, index);
                    return;
                }

                if (headEndDate != null && beginDate.getTime() > headEndDate.getTime() && !sdf.format(beginDate).equals(sdf.format(headEndDate))) {
                    this.getView().showMessage(String.format(ResManager.loadKDString("第%1$s行开始日期不能大于单据头最晚结束日期。", "MarketCostApplyEdit_7", "occ-ocmem-formplugin"), index + 1));
                    this.setValue(ENTRYBEGINDATE, oldDate, index);
                    return;
                }

                Date endDate = orderEntry.getDate(ENTRYENDDATE);
                if (endDate != null) {
                    endDate = DateUtil.getDayLast(endDate);
                    // The row end is normalised the same way. An end on an earlier day than the
                    // begin is rejected and the begin date restored.
                    if (endDate.getTime() < beginDate.getTime() && !sdf.format(endDate).equals(sdf.format(beginDate))) {
                        this.getView().showMessage(String.format(ResManager.loadKDString("第%1$s行结束日期必须大于开始日期.", "MarketCostApplyEdit_8", "occ-ocmem-formplugin"), index + 1));
                        this.setValue(ENTRYBEGINDATE, oldDate, index);
                        return;
                    }
                }
            }
        }

        //重新计算最早开始时间
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRYENTITY);
        Date beginDate = null;
        // Finds the earliest row begin date. For example, rows with begin day 5, empty and day 3:
        // day 5 is taken first, the empty row is skipped, and day 3 replaces it.
        for (DynamicObject entry : entrys) {
            Date date = entry.getDate(ENTRYBEGINDATE);
            if (beginDate != null && (date == null || beginDate.getTime() <= date.getTime())) {
                continue;
            }
            beginDate = date;
        }

        // Empty row dates never replace a date already found. If every row is empty, or there are
        // no rows, the header begin date is cleared.
        this.setValue(BEGINDATE, beginDate);
    }

    private void calcEndDate(int index, Date oldDate) {
        Date headBeginDate = (Date) this.getModel().getValue(BEGINDATE);
        Date headEndDate = (Date) this.getModel().getValue(ENDDATE);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd"); // 设置日期格式


        if (index >= 0) {
            DynamicObject orderEntry = getRowInfo(ENTRYENTITY, index);
            if (orderEntry != null && orderEntry.getDate(ENTRYENDDATE) != null) {
                Date endDate = orderEntry.getDate(ENTRYENDDATE);
                // The row end is normalised with DateUtil.getDayFirst. It must not fall on a day
                // before the header begin or after the header end, and same-day values pass.
                endDate = DateUtil.getDayFirst(endDate);
                if (headBeginDate != null && endDate.getTime() < headBeginDate.getTime() && !sdf.format(headBeginDate).equals(sdf.format(endDate))) {
                    this.getView().showMessage(String.format(ResManager.loadKDString("第%1$s行结束日期不能小于单据头最早开始日期。", "MarketCostApplyEdit_9", "occ-ocmem-formplugin"), index + 1));
                    this.setValue(ENTRYENDDATE, oldDate, index);
                    return;
                }

                if (headEndDate != null && endDate.getTime() > headEndDate.getTime() && !sdf.format(headEndDate).equals(sdf.format(endDate))) {
                    this.getView().showMessage(String.format(ResManager.loadKDString("第%1$s行结束日期不能大于单据头最晚结束日期。", "MarketCostApplyEdit_10", "occ-ocmem-formplugin"), index + 1));
                    this.setValue(ENTRYENDDATE, oldDate, index);
                    return;
                }

                Date beginDate = orderEntry.getDate(ENTRYBEGINDATE);
                if (beginDate != null) {
                    beginDate = DateUtil.getDayFirst(beginDate);
                    // An end on an earlier day than the row's begin is rejected, and the end date
                    // is put back to its old value.
                    if (endDate.getTime() < beginDate.getTime() && !sdf.format(beginDate).equals(sdf.format(endDate))) {
                        this.getView().showMessage(String.format(ResManager.loadKDString("第%1$s行结束日期不能小于开始日期。", "MarketCostApplyEdit_11", "occ-ocmem-formplugin"), index + 1));
                        this.setValue(ENTRYENDDATE, oldDate, index);
                        return;
                    }
                }
            }
        }
        //重新计算最晚结束时间
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRYENTITY);
        Date endDate = null;
        // Finds the latest row end date. For example, ends day 4, day 9 and empty give day 9, and
        // with no dates at all the header end date is cleared.
        for (DynamicObject entry : entrys) {
            Date date = entry.getDate(ENTRYENDDATE);
            if (endDate != null && (date == null || endDate.getTime() >= date.getTime())) {
                continue;
            }
            endDate = date;
        }
        this.setValue(ENDDATE, endDate);
    }

    /**
     * 计算金额
     * 单价*需求总数 = 申请金额
     */
    private void calcAmount(int index) {
        //计算金额  需求总数*单价
        //rowInfo 数所有该行的记录
        DynamicObject orderEntry = getRowInfo(ENTRYENTITY, index);
        //计算金额
        if (orderEntry != null) {

            BigDecimal qty = orderEntry.getBigDecimal("qty");
            BigDecimal itemPrice = orderEntry.getBigDecimal("price");
            int amtprecision = 2;
            // * 方法描述： 乘法运算. <br/>
            BigDecimal primAmount = BigDecimalUtil.multiplyObject(itemPrice, qty, amtprecision);
            this.setValue("amount", primAmount, index);
            this.setValue(AMTUNAPPROVED, BigDecimalUtil.subtractObject(primAmount, this.getValue("amtapproved", index)), index);
        }
        // The totals are recomputed even when the row cannot be read, so header figures stay in
        // step with the entry.
        calcTotalAmount();
    }

    /**
     * 计算申请金额之和
     */
    private void calcTotalAmount() {
        // Sums every row amount starting from zero, so an empty entry gives a total of 0.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRYENTITY);
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject entry : entrys) {
            totalAmount = BigDecimalUtil.addObject(totalAmount, entry.getBigDecimal("amount"));
        }
        this.setValue(TOTALAMOUNT, totalAmount);
        // The unapproved total is the total minus the header's approved total, which is kept apart
        // from the row-level approved amounts.
        this.setValue(TOTALAMTUNAPPROVED, BigDecimalUtil.subtractObject(totalAmount, this.getValue("totalamtapproved")));
    }

    /**
     * 获取费用申请部门战区
     */
    private void setDefaultRegionId() {
        long orgpatternId = SysParamsUtil.getOrgPatternId();
        // With no org pattern configured, the war zone is left untouched.
        if (orgpatternId > 0) {
            // 获取费用申请部门主键
            long departmentId = DynamicObjectUtils.getPkValue(this.getF7Value("dept"));

            long regionId = 0;

            // 查询所选组织的上层管理组织
            List<Long> orgParentIdList = OrgUnitServiceHelper.getAllSuperiorOrgs("01", departmentId);
            if (orgParentIdList.size() > 0) {
                QFilter qFilter = new QFilter("org", "in", orgParentIdList);
                qFilter = qFilter.and(new QFilter(String.join(".", "org","orgpattern"), "=", Long.valueOf(orgpatternId)));
                // Among the department's superior organisations that belong to the configured org
                // pattern, the one sorted first by level descending is taken, and only a single
                // row is fetched.
                DynamicObjectCollection dynObjColl = QueryServiceHelper.query("bos_org_structure", "org", qFilter.toArray(), "level desc", 1);
                if (!CommonUtils.isNull(dynObjColl)) {
                    regionId = dynObjColl.get(0).getLong("org");
                }
            }
            // When no such organisation is found, the department itself becomes the war zone.
            this.setValue("warzoneid", regionId == 0 ? departmentId : regionId);
        }
    }

    /**
     * 刷新可用预算
     */
    private void updateEntryBudgetCostInfo() {
        // Gathers the header cost department, budget year, customer channel and currency ids.
        // These are passed with the whole entry collection to
        // MarketCostApplyHelper.batchQueryBudgetCosts.
        long orgId = DynamicObjectUtils.getPkValue(this.getF7Value("costdept"));
        long budgetYearId = DynamicObjectUtils.getPkValue(this.getF7Value("budgetyear"));
        long orderChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("orderchannel"));
        long currencyId = DynamicObjectUtils.getPkValue(this.getF7Value("currency"));

        DynamicObjectCollection detailList = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        MarketCostApplyHelper helper = new MarketCostApplyHelper();
        helper.batchQueryBudgetCosts(orgId, orderChannelId, currencyId, budgetYearId, detailList, this.getView());
    }

    /**
     * 变更单行项目预算
     *
     * @param expenseType
     * @param rowIndex
     */
    private void updateSingleEntryBudgetCostInfo(DynamicObject expenseType, int rowIndex) {

        long orgId = DynamicObjectUtils.getPkValue(this.getF7Value("costdept"));
        long budgetYearId = DynamicObjectUtils.getPkValue(this.getF7Value("budgetyear"));
        long orderChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("orderchannel"));
        long currencyId = DynamicObjectUtils.getPkValue(this.getF7Value("currency"));

        // A row with no expense type, or whose type is not budget-controlled according to
        // CostAppFormHelper.ifBudget, gets its budget and balance number cleared.
        if (expenseType == null || !CostAppFormHelper.ifBudget(expenseType)) {//无费用类型、非预算控制时，清空
            this.getModel().setValue("rowbudget", null, rowIndex);
            this.getModel().setValue("balancenumber", null, rowIndex);
            return;
        }
        long expenseTypeId = DynamicObjectUtils.getPkValue(expenseType);
        String control = expenseType.getString("control");
        // The type's control string decides which dimensions take part. Without "1" the cost
        // department id is sent as 0, and without "2" the channel id is sent as 0.
        if (!control.contains("1")) {
            orgId = 0;
        }
        if (!control.contains("2")) {
            orderChannelId = 0;
        }
        DynamicObject budgetCost = BudgetCostsServiceImpl.queryBudgetCostsInfo(orgId, orderChannelId, currencyId, expenseTypeId, budgetYearId);
        // When no budget record matches these ids, the row's budget fields are cleared rather than
        // keeping the values of the previous type.
        if (budgetCost == null) {
            this.getModel().setValue("rowbudget", null, rowIndex);
            this.getModel().setValue("balancenumber", null, rowIndex);
            return;
        }
        // The row shows the record's available amount as its budget and the record's number as
        // balancenumber.
        this.getModel().setValue("rowbudget", budgetCost.getBigDecimal("availableamount"), rowIndex);
        this.getModel().setValue("balancenumber", budgetCost.getString("number"), rowIndex);
    }

}
