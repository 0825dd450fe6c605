/*
 * Runs the edit form of a marketing cost reimbursement bill. It keeps entry-row quantities and
 * amounts in step, sums them into header totals, and splits tax out of the invoice total. It also
 * fills payer bank details into the receivable entry and shows or hides payment fields by
 * reimbursement way. Platform events drive everything: registerListener hooks the toolbars and the
 * payer F7, and afterBindData sets field visibility and totals on load. propertyChanged routes
 * each edit by field name or by the entry that owns the changed row. Adjusting the fee cash type
 * takes two steps: beforeDoOperation cancels the operation and opens a dialog, and closedCallBack
 * writes the dialog's result into the selected rows and saves.
 */
package kd.occ.ocmem.formplugin.cost;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.memutil.OCMEMFilterUtil;
import kd.occ.ocbase.common.util.memutil.OCMEMUtil;
import kd.occ.ocmem.business.cost.CostAppFormHelper;
import kd.occ.ocmem.formplugin.basedata.CostFormPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * 营销费用-费用报销单
 */
public class MarketCostReimburseEdit extends CostFormPlugin implements BeforeF7SelectListener {

	/**
	 * Used by setF7CustomerFilter to log the payer filter it builds.
	 */
	public static final Log logger = LogFactory.getLog(MarketCostReimburseEdit.class);

	protected String TOOL_ENTRYS = "toolentrys";

	protected String TOOL_RECEIVABLE = "toolreceivable";

	protected String BTN_ADD_ENTRYS_ROW = "btnaddentrysrow";

	/**
	 * The same key also appears as a literal in afterDoOperation, so changing it here alone would
	 * stop the total recalculation after a row delete.
	 */
	protected String BTN_DELETE_ENTRYS_ROW = "btnredeleteentrysrow";

	protected String BTN_ADD_RECEIVABLE_ROW = "btnaddreceivablerow";

	protected String BTN_DELETE_RECEIVABLE_ROW = "btndeletereceivablerow";

	protected String TOTAL_AMT_APPLY = "totalamtapply";

	protected String TOTAL_AMOUNT = "totalamount";

	protected String TOTAL_AMT_APPROVED = "totalamtapproved";

	protected String ENTRYS = "entrys";

	protected String AMT_APPLY = "amtapply";

	protected String AMT_APPROVED = "amtapproved";

	protected String AMT_UNAPPROVED = "amtunapproved";

	protected String TOTAL_AMT_INVOICE = "totalamtinvoice";

	protected String EXCLUDE_TAX_AMT = "excludetaxamt";

	protected String TAX_RATE = "taxrate";

	/**
	 * Compared in propertyChanged against the entity name of the changed row, not against a field
	 * name.
	 */
	protected String OFFSET_BORROW = "offsetborrow";

	protected String BORROW = "borrow";

	protected String BRW_REASONS = "brwreasons";

	protected String BRW_CURRENCY = "brwcurrency";

	protected String BRW_RATE = "brwrate";

	protected String BRW_AMT = "brwamt";

	protected String BRW_AMT_LOCAL = "brwamtlocal";

	protected String OFFSET_AMT = "offsetamt";

	protected String OFFSET_AMT_LOCAL = "offsetamtlocal";

	/**
	 * Like OFFSET_BORROW, this is matched as the owning entity of a changed row, which sends
	 * payer, rate and amount edits to receivable_changed.
	 */
	protected String RECEIVABLE = "receivable";

	protected String PAYER = "payer";

	protected String PAYER_BANK = "payerbank";

	protected String PAYER_ACCOUNT = "payeraccount";

	protected String PAY_CURRENCY = "paycurrency";

	protected String PAY_RATE = "payrate";

	protected String RECEIVABLE_AMT = "receivableamt";

	protected String RECEIVABLE_AMT_LOCAL = "receivableamtlocal";

	// 报销申请部门
	public static final String F_expensebearaptid = "costdept";
	// 活动地点大区
	public static final String F_warzoneid = "warzoneid";
	// 活动地点办事处
	public static final String F_agencyid = "agencyid";
	// 申请类型
	public static final String F_parentexpenseid = "parentexpenseid";
	// 活动
	public static final String F_expenseprojectid = "expenseprojectid";
	public static final String F_pretotalamount = "pretotalamount";
	public static final String F_pretotalqty = "pretotalqty";
	public static final String F_finaltotalamount = "finaltotalamount";
	public static final String F_finaltotalqty = "finaltotalqty";

	/**
	 * Header totals written by calcTotal from the per-row original and final columns.
	 */
	public static final String E_toriginalqty = "toriginalqty";
	// 实报金额
	public static final String E_toriginalamt = "toriginalamt";

	public static final String E_tfinalqty = "tfinalqty";
	// 应报金额
	public static final String E_tfinalamt = "tfinalamt";

	public static final String EF_entrytype = "entrytype";
	// 核销
	public static final String EF_writeoff = "writeoff";
	// 科目
	public static final String EF_entryaccountid = "entryaccountid";
	// 费用分摊项目
	public static final String EF_auxptyid = "auxptyid";
	// 销售组织
	public static final String EF_entrychannelid = "entrychannelid";
	// 费用申请数量
	public static final String EF_quantity = "qty";
	// 费用核销数量
	public static final String EF_verifiedqty = "verifiedqty";
	// 费用实报数量
	public static final String EF_roworiginalqty = "originalqty";
	// 费用实报金额
	public static final String EF_roworiginalamt = "originalamt";
	// 费用应报数量
	public static final String EF_rowfinalqty = "finalqty";

	public static final String EF_rowfinalamt = "finalamt";

	/**
	 * Its value "A" shows PAYMETHOD and "B" shows ACCOUNTTYPE; see reimbursewayChanged.
	 */
	protected final String REIMBURSEWAY = "reimburseway";

	// B源基础字段：付款方式
	protected final String PAYMETHOD = "paymethod";

	// B源基础字段：账户类型
	protected final String ACCOUNTTYPE = "accounttype";

	/**
	 * Sums originalqty, originalamt, finalqty and finalamt over every row of the entry and writes
	 * the four header totals. For example, rows with originalamt 100 and 50 give toriginalamt 150.
	 * It runs on load, after the delete-row operation, and whenever one of those four row columns
	 * changes.
	 */
	private void calcTotal() {
		DynamicObjectCollection entrys = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYS);
		BigDecimal totaloriginalqty = BigDecimal.ZERO;
		BigDecimal totaloriginalamt = BigDecimal.ZERO;

		BigDecimal totalfinalqty = BigDecimal.ZERO;
		BigDecimal totalfinalamt = BigDecimal.ZERO;
		for (DynamicObject entry : entrys) {
			totaloriginalqty = BigDecimalUtil.addObject(totaloriginalqty, entry.getBigDecimal(EF_roworiginalqty));
			totaloriginalamt = BigDecimalUtil.addObject(totaloriginalamt, entry.getBigDecimal(EF_roworiginalamt));
			totalfinalqty = BigDecimalUtil.addObject(totalfinalqty, entry.getBigDecimal(EF_rowfinalqty));
			totalfinalamt = BigDecimalUtil.addObject(totalfinalamt, entry.getBigDecimal(EF_rowfinalamt));
		}
		setValue(E_toriginalqty, totaloriginalqty);
		setValue(E_toriginalamt, totaloriginalamt);

		setValue(E_tfinalqty, totalfinalqty);
		setValue(E_tfinalamt, totalfinalamt);
	}

	@Override
	public void registerListener(EventObject eventobject) {
		super.registerListener(eventobject);
		// Hooks both toolbars, but itemClick acts only on the delete-entry-row button.
		this.addItemClickListeners(new String[] { TOOL_RECEIVABLE, TOOL_ENTRYS });
		// Lets beforeF7Select narrow the payer list before it opens.
		this.addF7Listener(this, new String[] { PAYER });

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {

		}
		// Hides both payment fields first; reimbursewayChanged then re-shows one of them by the
		// current value. If reimburseway is null, both stay hidden.
		setInvisibleField();
		// 报销方式及账户类型
		reimbursewayChanged();

		// Fills the original and final totals for the loaded rows.
		calcTotal();
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// Shows the two row type columns before the data is bound.
		this.getView().setVisible(Boolean.TRUE, new String[] { "rowexpensetype", "rowparentexpense" });

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		String key = e.getProperty().getName();
		// Only the payer field is handled; other F7 fields keep whatever the parent class set.
		switch (key) {
		case "payer": {
			DynamicObject customer = (DynamicObject) this.getModel().getValue("orderchannel");
			// Without an order channel, the filter falls back to a fixed name string instead of a
			// customer name.
			if (customer == null) {
				setF7CustomerFilter(e, "kingdee");
				return;
			}
			setF7CustomerFilter(e, customer.getString("name"));
			break;
		}

		}
	}

	/**
	 * 查看执行明细；删除分录行后重新计算合计值
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {

		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		// Opens the execution detail of the source bill for the first successfully processed bill,
		// in a new main tab, after reading its sourcebillid by primary key.
		if ("viewexecdetail".equals(operateKey)) {
			List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
			if (successPkIds != null && successPkIds.size() > 0) {

				Object pk = successPkIds.get(0);
				DynamicObject marketCostReimburse = QueryServiceHelper.queryOne("ocmem_mc_reimburse",
						"id,sourcebillid", OCMEMFilterUtil.getPKQFilter(pk));

				CostAppFormHelper.openCostExecuteDetailForm(this.getView(), marketCostReimburse.get("sourcebillid"),
						null, ShowType.MainNewTabPage);

			}
		}

		// Recomputes the original and final totals once the delete operation has removed the rows.
		if ("btnredeleteentrysrow".equals(operateKey)){
			// 删除分录行后重新计算合计值
			calcTotal();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Handles only the callback that beforeDoOperation registers for the adjust dialog, and
		// only when the dialog returned data.
		if (StringUtils.equals(closedCallBackEvent.getActionId(), "adjustfeecashtype")
				&& (null != closedCallBackEvent.getReturnData())) {
			HashMap<String, Object> returnDatas = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
			if (returnDatas != null) {
				EntryGrid entrysgrid = this.getControl(ENTRYS);
				// Uses the grid selection as it stands when the dialog closes. The returned
				// account type goes into each selected row's account field and the cash type into
				// feecashtype.
				int[] selectRows = entrysgrid.getSelectRows();
				Object feeCashtypeId = returnDatas.get("feecashtype");
				Object accountTypeId = returnDatas.get("accountype");
				for (int i = 0; i < selectRows.length; i++) {
					this.getModel().setValue(EF_entryaccountid, accountTypeId, selectRows[i]);
					this.getModel().setValue("feecashtype", feeCashtypeId, selectRows[i]);
				}
				// Saves after every selected row has been updated.
				this.getView().invokeOperation("save");
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		AbstractOperate source = (AbstractOperate) evt.getSource();
		String operateKey = source.getOperateKey();
		switch (operateKey) {
		// At least one selected row is required; with none, an error is shown and the operation is
		// cancelled.
		case "adjustfeecashtype": {
			EntryGrid entrysgrid = this.getControl(ENTRYS);
			int[] selectRows = entrysgrid.getSelectRows();
			if (selectRows.length == 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("请至少选择一行调整兑付方式。",
						"MarketCostReimburseEdit_0", "occ-ocmem-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			// The operation is cancelled on this path too, because the real change is made by the
			// dialog and closedCallBack. super.beforeDoOperation is not called for this key.
			evt.setCancel(true);

			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("ocmem_adjustcashtype");
			showParameter.setCloseCallBack(new CloseCallBack(this, "adjustfeecashtype"));
			showParameter.getOpenStyle().setShowType(ShowType.NonModal);
			showParameter.setParentPageId(this.getView().getPageId());
			this.getView().showForm(showParameter);
			break;
		}
		// Every other operation key goes to the parent class.
		default: {
			super.beforeDoOperation(evt);
		}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String eventKey = evt.getItemKey();
		/* 明细信息 */
		if (BTN_DELETE_ENTRYS_ROW.equals(eventKey)) {
			btnDeleteEntrysRow_click(evt);
			return;
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		ChangeData[] changeset = e.getChangeSet();
		// Routing by entity name relies on the change set having at least one entry; its first row
		// decides which entry handler runs.
		String entityName = changeset[0].getDataEntity().getDataEntityType().getName();


		// Any of the four row columns that calcTotal sums triggers a full recount over every row.
		if (EF_roworiginalamt.equals(propertyName)) {
			// 当实报金额改变时，计算合计项
			calcTotal();

		}
		if (EF_roworiginalqty.equals(propertyName)) {
			// 当实报数量改变时，计算合计项
			calcTotal();
		}

		if (EF_rowfinalqty.equals(propertyName)) {
			// 当应报数量改变时，计算合计项
			calcTotal();
		}
		if (EF_rowfinalamt.equals(propertyName)) {
			// 当应报金额改变时，计算合计项
			calcTotal();
		}

		if (ENTRYS.equals(entityName)) {
			entrys_changed(e);
		}

		if (OFFSET_BORROW.equals(entityName)) {
			offsetborrow_changed(e);
		}

		if (EXCLUDE_TAX_AMT.equals(propertyName)) {

		} else if ("taxamount".equals(propertyName)) {

		}

		if (RECEIVABLE.equals(entityName)) {
			receivable_changed(e);
		}

		// Picking an item fills that row's base and assist units.
		if ("iteminfo".equals(propertyName)) {
			int rowindex = getRowIndex(e);
			setUnit(rowindex);
		}
		if (REIMBURSEWAY.equals(propertyName)) {
			reimbursewayChanged();
		}


		// 计算税额及不含税金额
		if (TAX_RATE.equals(propertyName) || "taxamount".equals(propertyName) || TOTAL_AMT_INVOICE.equals(propertyName)) {

			BigDecimal taxrate = (BigDecimal) getValue(TAX_RATE);
			BigDecimal totalamtinvoice = (BigDecimal) getValue(TOTAL_AMT_INVOICE);
			// Tax rate is held as a percentage, so it is scaled to a fraction first. Tax is taken
			// out of a tax-inclusive invoice total: tax = total × r / (1 + r), rounded half-up
			// to the currency's amount precision. Example: total 113, rate 13 gives 0.13,
			// tax 113 × 0.13 / 1.13 = 13.00, and the excluding-tax amount is 100.00.
			taxrate = taxrate.divide(BigDecimalConstants.ONEHUNDRED);
			BigDecimal taxamount = totalamtinvoice.multiply(taxrate).divide(BigDecimalConstants.ONE.add(taxrate),
					getAmtPrecision(), RoundingMode.HALF_UP);
			setValue("taxamount", taxamount);
			setValue(EXCLUDE_TAX_AMT, totalamtinvoice.subtract(taxamount));

		}

		// A new requested quantity is copied into the verified, original and final quantities, and
		// both row amounts become qty × price. For example, qty 3 and price 20 give 60. The entry
		// handler above has already set the row's amount from the same product.
		if (EF_quantity.equals(propertyName)) {
			int rowindex = changeset[0].getRowIndex();
			DynamicObject entry = this.getModel().getEntryRowEntity(ENTRYS, rowindex);
			BigDecimal qty = entry.getBigDecimal("qty");
			BigDecimal price = entry.getBigDecimal("price");
			setValue(EF_verifiedqty, qty, rowindex);
			setValue(EF_roworiginalqty, qty, rowindex);
			setValue(EF_rowfinalqty, qty, rowindex);
			setValue(EF_roworiginalamt, qty.multiply(price), rowindex);
			setValue(EF_rowfinalamt, qty.multiply(price), rowindex);
		}

	}

	/**
	 * 明细字段名称
	 */
	@Override
	protected String getEntryKey() {
		// Tells the parent class which entry this form's row actions work on.
		return ENTRYS;
	}

	@Override
	protected String[] getEntryActionControl() {

		// Only the delete-entry-row button is handed to the parent as an entry action control.
		return new String[] { BTN_DELETE_ENTRYS_ROW };
	}

	/**
	 * Value "A" shows only PAYMETHOD, "B" shows only ACCOUNTTYPE, and any other value hides both.
	 * A null value returns early and leaves visibility as it is, which is why afterBindData hides
	 * both fields first.
	 */
	private void reimbursewayChanged() {
		Object reimbursewayvalue = this.getModel().getValue("reimburseway");
		if (reimbursewayvalue == null) {
			return;

		}

		if (reimbursewayvalue.equals("A")) {
			this.getView().setVisible(true, new String[] { PAYMETHOD });
		} else {
			this.getView().setVisible(false, new String[] { PAYMETHOD });
		}

		if (reimbursewayvalue.equals("B")) {
			this.getView().setVisible(true, new String[] { ACCOUNTTYPE });
		} else {
			this.getView().setVisible(false, new String[] { ACCOUNTTYPE });
		}

	}

	/**
	 * Builds the payer list filter in one of two ways. If the er_payeer entity has a dept field
	 * and the bill has a department, payers are filtered by that department's primary key and
	 * customerName is ignored. Otherwise they are filtered by outpayer equal to customerName.
	 * Either filter is set through setF7Filter and, when an event is given, also on the list that
	 * is about to open.
	 */
	private void setF7CustomerFilter(BeforeF7SelectEvent e, String customerName) {
		logger.info("customerName:" + customerName);
		if (EntityMetadataCache.getDataEntityType("er_payeer").getAllFields().get("dept") != null
				&& this.getModel().getValue("dept") != null) {
			logger.info("部门过滤:" + this.getModel().getValue("dept"));
			QFilter filter = new QFilter("dept", "=",
					((DynamicObject) this.getModel().getValue("dept")).getPkValue());
			logger.info("filter:" + filter);
			this.setF7Filter(PAYER, filter);
			if (e != null) {
				ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(filter);

			}
		} else {
			QFilter filter = new QFilter("outpayer", "=", customerName);
			logger.info("cfilter:" + filter);
			// Every loaded row matches customerName, so ids holds at most that one value. If none
			// match, the "in" filter gets an empty set.
			DynamicObject[] customerCollection = BusinessDataServiceHelper.load("er_payeer", "outpayer", filter.toArray());
			Set<Object> ids = new HashSet<Object>(customerCollection.length);
			for (DynamicObject info : customerCollection) {
				ids.add(info.get("outpayer"));
			}
			// Replaces the name filter with an "in" filter over the loaded outpayer values.
			filter = new QFilter("outpayer", "in", ids);
			this.setF7Filter(PAYER, filter);
			logger.info("cfilter:" + filter);
			if (e != null) {
				ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(filter);
			}
		}

	}

	/**
	 * The click event is not used; the method only recomputes the apply and approved totals.
	 */
	private void btnDeleteEntrysRow_click(EventObject evt) {
		calTotalAmount();
	}

	/**
	 * Looks up the item's base and assist units. Each is written only when the lookup returns one,
	 * so an item without it leaves the row's previous unit in place.
	 */
	private void setUnit(int rowindex) {
		Object itemPk = this.getEntryF7PKValue(ENTRYS, "iteminfo", rowindex);
		Object baseUnit = OCMEMUtil.queryMasteridBaseUnitId(itemPk);
		if (baseUnit != null) {
			getModel().setValue("baseunit", baseUnit, rowindex);
		}
		Object assistUnit = OCMEMUtil.queryMasteridAssistUnitId(itemPk);
		if (assistUnit != null) {
			getModel().setValue("assistunit", assistUnit, rowindex);
		}

	}

	/**
	 * Copies the offset amount into its local amount one-to-one whenever it is non-zero; a zero
	 * offset leaves the local amount unchanged. For example, 500 gives a local amount of 500. The
	 * value is set on the row object directly.
	 */
	private void offsetborrow_changed(PropertyChangedArgs e) {

		int rowIndex = e.getChangeSet()[0].getRowIndex();
		DynamicObject offsetborrowrow = getModel().getEntryRowEntity(OFFSET_BORROW, rowIndex);
		if (offsetborrowrow.getBigDecimal(OFFSET_AMT).compareTo(BigDecimal.ZERO) != 0) {
			offsetborrowrow.set(OFFSET_AMT_LOCAL, offsetborrowrow.getBigDecimal(OFFSET_AMT));
		}

	}

	/**
	 * Handles edits to the main entry: amount or apply amount, approved amount, unapproved amount,
	 * and quantity.
	 */
	private void entrys_changed(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		ChangeData[] changeset = e.getChangeSet();
		int rowIndex = changeset[0].getRowIndex();

		// Resets the row from its amount: approved becomes the amount, unapproved becomes amount −
		// amount, which is 0, and the original and final amounts both become the amount. For
		// example, amount 80 gives approved 80 and unapproved 0. The row is refreshed because
		// entry.set writes past the view.
		if ("amount".equals(propertyName) || AMT_APPLY.equals(propertyName)) {
			DynamicObject entry = getModel().getEntryRowEntity(ENTRYS, rowIndex);
			BigDecimal amount = entry.get("amount") == null ? BigDecimal.ZERO : (BigDecimal) entry.get("amount");
			entry.set(AMT_APPROVED, amount);
			entry.set(AMT_UNAPPROVED, amount.subtract(amount));
			entry.set(EF_roworiginalamt, amount);
			entry.set(EF_rowfinalamt, amount);
			calTotalAmount();
			getView().updateView(ENTRYS);
		}

		// An apply-amount change matches this branch too, so it runs after the reset above. It
		// then sets unapproved to amount − approved; amount 80 with approved 60 gives 20. A null
		// value counts as zero.
		if (AMT_APPROVED.equals(propertyName) || AMT_APPLY.equals(propertyName)) {
			DynamicObject entry = getModel().getEntryRowEntity(ENTRYS, rowIndex);
			BigDecimal amount = entry.get("amount") == null ? BigDecimal.ZERO : (BigDecimal) entry.get("amount");
			BigDecimal amtApproved = entry.get(AMT_APPROVED) == null ? BigDecimal.ZERO
					: (BigDecimal) entry.get(AMT_APPROVED);

			entry.set(AMT_UNAPPROVED, amount.subtract(amtApproved));
			calTotalAmount();
			getView().updateView(ENTRYS);
		}

		if (AMT_UNAPPROVED.equals(propertyName)) {
			calTotalAmount();
		}
		// Sets the row amount to price × qty through setValue. That write goes through the model
		// rather than straight onto the row object.
		if (EF_quantity.equals(propertyName)) {
			DynamicObject entry = getModel().getEntryRowEntity(ENTRYS, rowIndex);
			BigDecimal price = entry.getBigDecimal("price");
			BigDecimal qty = entry.getBigDecimal("qty");
			BigDecimal entryamount = price.multiply(qty);
			setValue("amount", entryamount, rowIndex);
		}

	}

	/**
	 * Uses the currency's amtprecision, or 2 decimal places when no currency is chosen. For
	 * example, a currency with precision 0 rounds the tax to whole units.
	 */
	private int getAmtPrecision() {
		int amtPrecision = 2;

		DynamicObject currencyDynObj = this.getF7Value("currency");
		if (null != currencyDynObj) {
			amtPrecision = currencyDynObj.getInt("amtprecision");// 金额小数位
		}
		return amtPrecision;
	}

	/**
	 * Sums the apply, amount, approved and unapproved columns over every row, counting a null as
	 * zero. It writes the apply, amount and approved totals, and also copies the approved total
	 * into the invoice total, the input of the tax split in propertyChanged.
	 */
	private void calTotalAmount() {
		int entryRows = getModel().getEntryRowCount(ENTRYS);
		BigDecimal totalapplyamt = BigDecimal.ZERO;
		BigDecimal totalamount = BigDecimal.ZERO;
		BigDecimal totalamtapproved = BigDecimal.ZERO;
		BigDecimal totalamtunapproved = BigDecimal.ZERO;
		for (int i = 0; i < entryRows; i++) {
			BigDecimal amtApply = getModel().getValue(AMT_APPLY, i) == null ? BigDecimal.ZERO
					: (BigDecimal) getModel().getValue(AMT_APPLY, i);
			BigDecimal amount = getModel().getValue("amount", i) == null ? BigDecimal.ZERO
					: (BigDecimal) getModel().getValue("amount", i);
			BigDecimal amtApproved = getModel().getValue(AMT_APPROVED, i) == null ? BigDecimal.ZERO
					: (BigDecimal) getModel().getValue(AMT_APPROVED, i);
			BigDecimal amtUnapproved = getModel().getValue(AMT_UNAPPROVED, i) == null ? BigDecimal.ZERO
					: (BigDecimal) getModel().getValue(AMT_UNAPPROVED, i);
			totalapplyamt = totalapplyamt.add(amtApply);
			totalamount = totalamount.add(amount);
			totalamtapproved = totalamtapproved.add(amtApproved);
			totalamtunapproved = totalamtunapproved.add(amtUnapproved);
		}
		getModel().setValue(TOTAL_AMT_APPLY, totalapplyamt);
		getModel().setValue(TOTAL_AMOUNT, totalamount);
		getModel().setValue(TOTAL_AMT_APPROVED, totalamtapproved);
		getModel().setValue(TOTAL_AMT_INVOICE, totalamtapproved);
	}

	private void receivable_changed(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		ChangeData[] changeset = e.getChangeSet();
		int rowIndex = changeset[0].getRowIndex();
		DynamicObject receivablerow = getModel().getEntryRowEntity(RECEIVABLE, rowIndex);
		// On picking a payer, the payer record is reloaded with the bank and account fields. Those
		// are copied into the row, the receivable amount is set to the header approved total, and
		// the local amount is recomputed. Clearing the payer clears the bank and account but
		// leaves the amounts.
		if (PAYER.equals(propertyName)) {
			DynamicObject payerrowvalue = receivablerow.getDynamicObject(PAYER);
			if (payerrowvalue != null) {
				// The selector names the payer and bank references with their id, number and name,
				// plus outpayer and the account.
				StringBuilder selector = new StringBuilder();
				selector.append("id,");
				selector.append(PAYER).append(",");
				selector.append(PAYER).append(".").append("id,");
				selector.append(PAYER).append(".").append("number,");
				selector.append(PAYER).append(".").append("name,");
				selector.append("outpayer,");
				selector.append(PAYER_BANK).append(",");
				selector.append(PAYER_BANK).append(".").append("id,");
				selector.append(PAYER_BANK).append(".").append("number,");

				selector.append(PAYER_BANK).append(".").append("name,");
				selector.append(PAYER_ACCOUNT);
				DynamicObject payerInfo = BusinessDataServiceHelper.loadSingle(payerrowvalue.getPkValue(),
						payerrowvalue.getDataEntityType().getName(), selector.toString());
				if (payerInfo != null) {
					receivablerow.set(PAYER_BANK, payerInfo.getDynamicObject(PAYER_BANK));
					receivablerow.set(PAYER_ACCOUNT, payerInfo.get(PAYER_ACCOUNT));
					receivablerow.set(RECEIVABLE_AMT, getModel().getValue(TOTAL_AMT_APPROVED));
					calReceivableAmtLocal(receivablerow);
				}
			} else {

				receivablerow.set(PAYER_BANK, null);
				receivablerow.set(PAYER_ACCOUNT, null);
			}
			this.getView().updateView(RECEIVABLE);
		}
		// A change to the rate or the receivable amount recomputes the local amount for that row
		// only.
		if (PAY_RATE.equals(propertyName) || RECEIVABLE_AMT.equals(propertyName)) {
			calReceivableAmtLocal(receivablerow);
			this.getView().updateView(RECEIVABLE);
		}
	}

	/**
	 * The local receivable amount is pay rate × receivable amount, computed by
	 * BigDecimalUtil.multiplyObject. For example, rate 7 and amount 100 give 700.
	 */
	private void calReceivableAmtLocal(DynamicObject receivablerow) {
		receivablerow.set(RECEIVABLE_AMT_LOCAL,
				BigDecimalUtil.multiplyObject(receivablerow.get(PAY_RATE), receivablerow.get(RECEIVABLE_AMT), 10));

	}

	/**
	 * Hides both payment fields so that reimbursewayChanged starts from a known state.
	 */
	private void setInvisibleField() {

		this.getView().setVisible(false, new String[] { ACCOUNTTYPE });
		this.getView().setVisible(false, new String[] { PAYMETHOD });
	}

}
