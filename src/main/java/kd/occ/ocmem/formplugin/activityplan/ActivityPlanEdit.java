/*
 * Drives the activity plan bill form. A new bill gets its planning organisation from the current
 * user's department, and the channel picker lists only channels the user is authorised for. Field
 * edits derive values: the unit from the item, the fee-to-sales rate from the two header totals,
 * and the company amount from fee amount and company rate. Within a channel row, channel, channel
 * grade and channel class lock each other, and plan item, brand and group do the same in item
 * rows. updateFieldEnable rebuilds those locks after data binding, and new org rows take their
 * budget year from the assessment period that contains the activity start date.
 */
package kd.occ.ocmem.formplugin.activityplan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.util.CollectionUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;
import kd.occ.ocmem.business.cost.CostBillServiceHelper;

/**
 * @Description 活动计划表单
 */
public class ActivityPlanEdit extends OcbaseBillPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The base listeners are registered first, then the channel field is added so
        // beforeF7Select runs whenever its picker opens.
        super.registerListener(e);

        addF7Listener(this, new String[]{"channel"});

    }

    // 创建单据后设置计划组织等于操作者所在部门
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getView().getModel();
        Long currentUserID = Long.valueOf(RequestContext.get().getUserId());
        Map<String, Object> userMap = CostBillServiceHelper.getUserMap(currentUserID);
        // getUserMap is read for its dept entry, and when the map is empty the planning
        // organisation is left unset.
        if(!CollectionUtils.isEmpty(userMap)) {
            DynamicObject dept = (DynamicObject)userMap.get("dept");
            model.setValue("planorg", DynamicObjectUtils.getPkValue(dept));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Only the channel picker is narrowed, because it is the only field registered in
        // registerListener.
        switch (key) {
            case "channel":
                // The channel list is limited to ids authorised for the current user, passed to
                // the list as a new filter list that holds just this id-in filter.
                List<Long> channelIds = CUserHelper.getAuthorizedChannelIdList(RequestContext.get().getCurrUserId());
                List<QFilter> list = new ArrayList<>();
                QFilter filter = new QFilter("id", "in", channelIds);
                list.add(filter);
                ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setQFilters(list);
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateFieldEnable();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // index is the row of the changed field and is used by every row-level setValue below,
        // while the header totals are read and written without it.
        int index = getRowIndex(e);
        // Only the first entry of the change set is read, and every case below treats a null new
        // value as a cleared field.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (key) {
            case "item":
                if(newValue != null){
                    DynamicObject item = (DynamicObject)newValue;
                    // Picking an item sets the row's unit to the item's base unit, and clearing
                    // the item leaves the unit unchanged.
                    getModel().setValue("unit", DynamicObjectUtils.getPkValue(item, "baseunit"), index);
                }
                break;
            case "sumfeeamount":
                Object sumSaleAmountValue = getModel().getValue("sumsaleamount");
                BigDecimal sumSaleAmount = sumSaleAmountValue == null ? BigDecimal.ZERO:(BigDecimal)sumSaleAmountValue;
                // Fee-to-sales rate is fee divided by sales to two places, half up, so 120 / 800
                // gives 0.15. An empty or zero sales amount sets the rate to zero instead of
                // dividing.
                if(newValue != null && sumSaleAmount.compareTo(BigDecimal.ZERO) != 0){
                    BigDecimal sumFeeAmount = (BigDecimal)newValue;
                    getModel().setValue("feesalerate", sumFeeAmount.divide(sumSaleAmount, 2, RoundingMode.HALF_UP));
                }else{
                    getModel().setValue("feesalerate", BigDecimal.ZERO);
                }
                break;
            case "sumsaleamount":
                Object sumFeeAmountValue = getModel().getValue("sumfeeamount");
                BigDecimal sumFeeAmount = sumFeeAmountValue == null ? BigDecimal.ZERO:(BigDecimal)sumFeeAmountValue;
                // 销售额为零时不计算费销比，避免除零
                if(newValue != null && sumFeeAmount.compareTo(BigDecimal.ZERO) != 0
                        && ((BigDecimal)newValue).compareTo(BigDecimal.ZERO) != 0){
                    // Here the stored fee total is divided by the new sales total. A zero fee
                    // total also takes the else branch, which gives the same zero the division
                    // would.
                    BigDecimal sSaleAmount = (BigDecimal)newValue;
                    getModel().setValue("feesalerate", sumFeeAmount.divide(sSaleAmount, 2, RoundingMode.HALF_UP));
                }else{
                    getModel().setValue("feesalerate", BigDecimal.ZERO);
                }
                break;
            case "expenserowtype":
                if(newValue != null){
                    DynamicObject expenseRowType = (DynamicObject)newValue;
                    // The type sign is compared ignoring case. When it is A, the row's item,
                    // quantity, price and unit are cleared, and any other sign keeps them.
                    if("A".equalsIgnoreCase(DynamicObjectUtils.getString(expenseRowType, "typesign"))){
                        getModel().setValue("item", null, index);
                        getModel().setValue("qty", null, index);
                        getModel().setValue("price", null, index);
                        getModel().setValue("unit", null, index);
                    }
                }
                break;
            case "feeamount":
                BigDecimal feeAmount = newValue == null?BigDecimal.ZERO:(BigDecimal)newValue;
                Object companyRate = getModel().getValue("companyrate", index);
                BigDecimal companyRateValue = companyRate == null?BigDecimal.ZERO:(BigDecimal)companyRate;
                // The company amount is companyrate taken as a percentage of the fee amount, so a
                // fee of 200 at rate 15 gives 30, and a missing rate or fee counts as zero.
                // Dividing by 100 always ends in a finite decimal, so the unscaled divide does not
                // throw.
                getModel().setValue("companyamount", companyRateValue.multiply(feeAmount).divide(new BigDecimal("100")), index);
                break;
            case "companyrate":
                BigDecimal indexCompanyRate = newValue == null?BigDecimal.ZERO:(BigDecimal)newValue;
                Object indexFeeAmount = getModel().getValue("feeamount", index);
                BigDecimal indexFeeAmountValue = indexFeeAmount == null?BigDecimal.ZERO:(BigDecimal)indexFeeAmount;
                // This is the same formula as the feeamount case, recomputed from the other side
                // so editing either value keeps companyamount current.
                getModel().setValue("companyamount", indexFeeAmountValue.multiply(indexCompanyRate).divide(new BigDecimal("100")), index);
                break;
            case "channel":
                // Channel, channel grade and channel class are alternatives within one row.
                // Filling one disables the other two for that row, and clearing it enables them
                // again.
                if (newValue == null) {
                    this.getView().setEnable(Boolean.TRUE, index, new String[]{"channelgrade","channelclasses"});
                } else {
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{"channelgrade","channelclasses"});
                }
                break;
            case "channelgrade":
                if (newValue == null) {
                    this.getView().setEnable(Boolean.TRUE, index, new String[]{"channel","channelclasses"});
                } else {
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{"channel","channelclasses"});
                }
                break;
            case "channelclasses":
                if (newValue == null) {
                    this.getView().setEnable(Boolean.TRUE, index, new String[]{"channel","channelgrade"});
                } else {
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{"channel","channelgrade"});
                }
                break;
            case "planitem":
                // Plan item, brand and group follow the same one-of-three rule. Choosing a plan
                // item also sets the row's item unit to that item's order unit.
                if (newValue == null) {
                    this.getView().setEnable(Boolean.TRUE, index, new String[]{"planitembrand","planitemgroup"});
                } else {
                    DynamicObject item = (DynamicObject)newValue;
                    getModel().setValue("itemunit", DynamicObjectUtils.getPkValue(item, "orderunit"), index);
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{"planitembrand","planitemgroup"});
                }
                break;
            case "planitembrand":
                if (newValue == null) {
                    this.getView().setEnable(Boolean.TRUE, index, new String[]{"planitem","planitemgroup"});
                } else {
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{"planitem","planitemgroup"});
                }
                break;
            case "planitemgroup":
                if (newValue == null) {
                    this.getView().setEnable(Boolean.TRUE, index, new String[]{"planitem","planitembrand"});
                } else {
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{"planitem","planitembrand"});
                }
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Only the org entry reacts here, and only the first added row gets a budget year even
        // when several rows are added at once.
        if ("orgentryentity".equals(e.getEntryProp().getName()) && rowDataEntities != null && rowDataEntities.length > 0) {
            int index = rowDataEntities[0].getRowIndex();
            Date startActivityDate = (Date)getModel().getValue("startactivitydate");
            // Without a start activity date the lookup returns 0, and that 0 is still written to
            // budgetyear.
            long assessPeriodId = getAssessPeriodByDate(startActivityDate);
            setValue("budgetyear", assessPeriodId, index);
        }
    }

    /**
     * Finds the assessment period whose begin and end dates both include the given date, with both
     * ends inclusive, and returns its id. Only the id field is loaded.
     */
    private long getAssessPeriodByDate(Date date){
        if(date == null){
            return 0L;
        }
        QFilter filters = new QFilter("begindate", "<=", date);
        filters.and("enddate", ">=", date);
        DynamicObject assessPeriod = BusinessDataServiceHelper.loadSingle("ocdbd_assess_period", "id", filters.toArray());
        return DynamicObjectUtils.getPkValue(assessPeriod);
    }

    /**
     * Rebuilds on bind the row locks that propertyChanged sets during editing, and always locks
     * the bill type. In each channel row and item row, the first filled alternative in the checked
     * order locks the other two. Rows where none is filled are left alone.
     */
    private void updateFieldEnable(){
        getView().setEnable(Boolean.FALSE, new String[]{"billtype"});

        DynamicObjectCollection channelEntryEntity = this.getView().getModel().getEntryEntity("channelentryentity");
        if (CollectionUtil.isNotNull(channelEntryEntity)) {
            for (int index = 0; index < channelEntryEntity.size(); index++) {
                DynamicObject channelEntity = channelEntryEntity.get(index);
                // When more than one alternative is filled, only the first in channel, grade,
                // class order decides which fields are locked.
                if(channelEntity.getDynamicObject("channel") != null){
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{"channelgrade","channelclasses"});
                }else if(channelEntity.getDynamicObject("channelgrade") != null){
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{"channel","channelclasses"});
                }else if(channelEntity.getDynamicObject("channelclasses") != null){
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{"channel","channelgrade"});
                }
            }
        }

        DynamicObjectCollection itemEntryEntity = this.getView().getModel().getEntryEntity("itementryentity");
        if (CollectionUtil.isNotNull(itemEntryEntity)) {
            for (int index = 0; index < itemEntryEntity.size(); index++) {
                DynamicObject itemEntity = itemEntryEntity.get(index);
                // The same precedence applies here: plan item, then brand, then group.
                if (itemEntity.getDynamicObject("planitem") != null) {
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{"planitembrand","planitemgroup"});
                }else if (itemEntity.getDynamicObject("planitembrand") != null) {
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{"planitem","planitemgroup"});
                }else if (itemEntity.getDynamicObject("planitemgroup") != null) {
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{"planitem","planitembrand"});
                }
            }
        }
    }
}
