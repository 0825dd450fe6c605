/*
 * Exercises the market cost application form on the example data. The tests cover defaults and war
 * zone, amounts and totals, rejected dates, customer and expense-type cascades, F7 filters, and
 * operations on stored bills 5001 and 5002. They also cover copying, state after binding, and item
 * and shop changes. Every test reloads the data through Forms.data or newBill, so each starts
 * clean. Exact BigDecimal comparisons check the scale as well, while dec ignores it.
 */
package kd.occ.ocmem.formplugin.cost;

import static kd.occ.ocmem.formplugin.Forms.dec;
import static kd.occ.ocmem.formplugin.Forms.ids;
import static kd.occ.ocmem.formplugin.Forms.pk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.occ.ocmem.formplugin.Forms;

class MarketCostApplyEditTest {

	/**
	 * The form id shared by every test here.
	 */
	private static final String FORM = "ocmem_marketcost_apply";

	private static Date day(String text) {
		// Parses the harness date text, including the relative forms "today" and "today+10" used
		// below.
		return FieldProp.toDate(text);
	}

	/** A new bill of customer 301 with one row of expense type 1202. */
	private static FormView newBill() {
		Forms.data(null);
		FormView view = Forms.open(FORM);
		view.getModel().setValue("orderchannel", 301L);
		view.getModel().createNewEntryRow("entryentity");
		view.getModel().setValue("entryexpensetype", 1202L, 0);
		return view;
	}

	@Test
	void m1NewBillDefaultsAndWarZone() {
		Forms.data(null);
		BillModel model = Forms.open(FORM).getModel();
		// A new bill starts not executed and not frozen, both "A", in currency 1.
		assertEquals("A", model.getValue("execstatus"));
		assertEquals("A", model.getValue("freezestatus"));
		assertEquals(1L, pk(model.getValue("currency")));
		DynamicObject period = (DynamicObject) model.getValue("budgetyear");
		// The default period must contain the present: it begins no later than now and ends no
		// earlier than today.
		assertTrue(!period.getDate("begindate").after(new Date()) && !period.getDate("enddate").before(day("today")));
		// Department 111 maps to war zone 120, while department 110 maps to itself.
		model.setValue("dept", 111L);
		assertEquals(120L, pk(model.getValue("warzoneid")));
		model.setValue("dept", 110L);
		assertEquals(110L, pk(model.getValue("warzoneid")));

		// After parameter record 1601 is set to "0", a newly opened bill finds no war zone for the
		// same department.
		DataStore.get().find("ocbase_param", 1601L).set("value", "0");
		BillModel noPattern = Forms.open(FORM).getModel();
		noPattern.setValue("dept", 111L);
		assertNull(noPattern.getValue("warzoneid"));
	}

	@Test
	void m2AmountsAndTotals() {
		FormView view = newBill();
		BillModel model = view.getModel();
		// 3 × 20.00 = 60.00, which also becomes the unapproved amount, and the verified quantity
		// copies qty 3.
		model.setValue("qty", "3", 0);
		model.setValue("price", "20.00", 0);
		assertEquals(new BigDecimal("60.00"), model.getValue("amount", 0));
		assertEquals(new BigDecimal("60.00"), model.getValue("amtunapproved", 0));
		assertEquals(new BigDecimal("3"), model.getValue("verifiedqty", 0));
		// Approving 10 leaves 60 − 10 = 50 unapproved on the row, while both header totals are
		// checked to read 60.
		model.setValue("amtapproved", "10", 0);
		assertEquals("50", dec(model.getValue("amtunapproved", 0)));
		assertEquals("60", dec(model.getValue("totalamount")));
		assertEquals("60", dec(model.getValue("totalamtunapproved")));
		// Cost amount is cost price × qty: 7 × 4 = 28.00.
		model.setValue("costprice", "7", 0);
		model.setValue("qty", "4", 0);
		assertEquals(new BigDecimal("28.00"), model.getValue("costamount", 0));
		// Reach rate is actual over plan as a percentage: 45 / 60 = 75.
		model.setValue("plansaleqty", "60", 0);
		model.setValue("actualsaleqty", "45", 0);
		assertEquals("75", dec(model.getValue("reachrate", 0)));
		// With plan set to 0 and then actual to 30, the rate still reads 75 instead of being
		// recomputed from a zero plan.
		model.setValue("plansaleqty", "0", 0);
		model.setValue("actualsaleqty", "30", 0);
		assertEquals("75", dec(model.getValue("reachrate", 0)));
	}

	@Test
	void m3RowDatesMoveTheHeaderAndBadDatesRollBack() {
		FormView view = newBill();
		BillModel model = view.getModel();
		// A row start date moves the header's earliest start date to it.
		model.setValue("entrybegindate", "2027-03-05", 0);
		assertEquals(day("2027-03-05"), model.getValue("begindate"));
		// With the header set to 03-01 and a second row starting 03-03, the header becomes the
		// earliest row start, min(03-05, 03-03) = 03-03.
		model.setValue("begindate", "2027-03-01");
		model.createNewEntryRow("entryentity");
		model.setValue("entrybegindate", "2027-03-03", 1);
		assertEquals(day("2027-03-03"), model.getValue("begindate"));
		// A row start of 02-20, before the header's 03-03, is rejected: the row keeps 03-03 and
		// the message names row 2, counting from one.
		model.setValue("entrybegindate", "2027-02-20", 1);
		assertEquals(day("2027-03-03"), model.getValue("entrybegindate", 1));
		assertTrue(view.getShown().contains("message: 第2行开始日期不能小于单据头最早开始日期。"));
		// The header end date becomes the latest row end, 03-20 rather than 03-10.
		model.setValue("entryenddate", "2027-03-20", 0);
		model.setValue("entryenddate", "2027-03-10", 1);
		assertEquals(day("2027-03-20"), model.getValue("enddate"));
		// Row 1's end of 03-04 falls before its start of 03-05, so it rolls back to 03-20 and a
		// message is shown.
		model.setValue("entryenddate", "2027-03-04", 0);
		assertEquals(day("2027-03-20"), model.getValue("entryenddate", 0));
		assertTrue(view.getShown().contains("message: 第1行结束日期不能小于开始日期。"));
		// Amounts still compute after the rejected edits: 2 × 5 = 10.00.
		model.setValue("qty", "2", 0);
		model.setValue("price", "5", 0);
		assertEquals(new BigDecimal("10.00"), model.getValue("amount", 0));
		// A header begin date after the header end date of 03-20 is cleared to null rather than
		// rolled back, and gets its own message.
		model.setValue("begindate", "2027-04-01");
		assertNull(model.getValue("begindate"));
		assertTrue(view.getShown().contains("message: 最早开始日期不能大于最晚结束日期。"));
	}

	@Test
	void m4CustomerChangeSetsSettleOrgShopsChannelsAndBudgets() {
		FormView view = newBill();
		BillModel model = view.getModel();
		// Period 701, a shop on row 0 and row expense type 1002 are set up before the customer
		// changes.
		model.setValue("budgetyear", 701L);
		model.setValue("shop", 311L, 0);
		model.setValue("rowexpensetype", 1002L, 0);
		// Switching to customer 302 sets settlement org 110, clears the row shop and copies
		// channel 302 into the row; the row budget then reads 0.
		model.setValue("orderchannel", 302L);
		assertEquals(110L, pk(model.getValue("settleorgid")));
		assertNull(model.getValue("shop", 0));
		assertEquals(302L, pk(model.getValue("entrychannelid", 0)));
		assertEquals("0", dec(model.getValue("rowbudget", 0)));
		// Switching back to 301 finds budget BG-02 with 8000 available.
		model.setValue("orderchannel", 301L);
		assertEquals("8000", dec(model.getValue("rowbudget", 0)));
		assertEquals("BG-02", model.getValue("balancenumber", 0));
		// Clearing the customer clears the settlement org.
		model.setValue("orderchannel", null);
		assertNull(model.getValue("settleorgid"));
	}

	@Test
	void m5ExpenseTypes() {
		FormView view = newBill();
		BillModel model = view.getModel();
		// Type 1202 from newBill fills write-off type 802 named 陈列 and account 1101, leaves the
		// item field open and locks the account.
		assertEquals(802L, pk(model.getValue("entrywriteoff", 0)));
		assertEquals("陈列", model.getValue("entrywriteoffname", 0));
		assertEquals(1101L, pk(model.getValue("entryaccountid", 0)));
		assertTrue(view.isEnabled("iteminfo", 0));
		assertFalse(view.isEnabled("entryaccountid", 0));
		// Type 1201 makes the amount mandatory; type 1203 clears the row's account.
		model.setValue("entryexpensetype", 1201L, 0);
		assertTrue(view.isMustInput("amount"));
		model.setValue("entryexpensetype", 1203L, 0);
		assertNull(model.getValue("entryaccountid", 0));

		// Bill date 2027-06-01 picks period 702; the date then goes back to 2026-06-01 before the
		// budget checks.
		model.setValue("billdate", "2027-06-01");
		assertEquals(702L, pk(model.getValue("budgetyear")));
		model.setValue("billdate", "2026-06-01");
		// Header type 1002 fills its parent 1001; the same type on row 0 gives budget 8000 for
		// customer 301 and the same parent on the row.
		model.setValue("expensetype", 1002L);
		assertEquals(1001L, pk(model.getValue("parentexpenseid")));
		model.setValue("rowexpensetype", 1002L, 0);
		assertEquals("8000", dec(model.getValue("rowbudget", 0)));
		assertEquals(1001L, pk(model.getValue("rowparentexpense", 0)));
		// Type 1003 leaves row budget 0 and the budget number empty.
		model.setValue("rowexpensetype", 1003L, 0);
		assertEquals("0", dec(model.getValue("rowbudget", 0)));
		assertEquals("", model.getValue("balancenumber", 0));
	}

	@Test
	void m6F7Filters() {
		Forms.data(null);
		FormView view = Forms.open(FORM);
		BillModel model = view.getModel();
		model.createNewEntryRow("entryentity");
		// Without a customer the shop F7 does not open and a tip is shown; the war zone F7 behaves
		// the same way without a department.
		assertNull(view.f7("shop", 0));
		assertTrue(view.getShown().contains("tip: 请先选择客户"));
		assertNull(view.f7("warzoneid", -1));
		assertTrue(view.getShown().contains("tip: 请先选择费用申请部门。"));
		// Lists before any header choice: authorized customers 301 and 302, expense types 1201 and
		// 1202, item 601, activity type 1301, and settlement orgs 100 and 110.
		assertEquals(List.of(301L, 302L), ids(view.f7("orderchannel", -1)));
		assertEquals(List.of(1201L, 1202L), ids(view.f7("entryexpensetype", 0)));
		assertEquals(List.of(601L), ids(view.f7("iteminfo", 0)));
		assertEquals(List.of(1301L), ids(view.f7("activitytype", -1)));
		assertEquals(List.of(100L, 110L), ids(view.f7("settleorgid", -1)));
		// With customer 301 the shop list narrows to its shop 311, shown as a multi-select list;
		// department 111 narrows war zones to 120.
		model.setValue("orderchannel", 301L);
		assertEquals(List.of(311L), ids(view.f7("shop", 0)));
		assertTrue(view.getShown().contains("f7 shop (pick many) lists 1: 311 甲一店"));
		model.setValue("dept", 111L);
		assertEquals(List.of(120L), ids(view.f7("warzoneid", -1)));

		// On stored bill 5001 the shop F7 opens as a single-select list.
		FormView audited = Forms.open(FORM, 5001L, null);
		audited.f7("shop", 0);
		assertTrue(audited.getShown().contains("f7 shop lists 1: 311 甲一店"));
		// Disabling bill config 1351 empties the activity type list even for the view opened
		// earlier, so that filter is built each time the list opens.
		DataStore.get().find("ocdbd_billconfig", 1351L).set("enable", "0");
		assertEquals(List.of(), ids(view.f7("activitytype", -1)));
	}

	@Test
	void m7Operations() {
		Forms.data(null);
		// Bill 5002 is in a workflow: unfreeze fails and the workflow message appears second to
		// last; changeshop also fails, and the row shop stays locked.
		FormView inFlow = Forms.open(FORM, 5002L, null);
		assertFalse(inFlow.invokeOperation("unfreeze").isSuccess());
		assertEquals("message: 已提交解冻工作流", inFlow.getShown().get(inFlow.getShown().size() - 2));
		assertFalse(inFlow.invokeOperation("changeshop").isSuccess());
		assertFalse(inFlow.isEnabled("shop", 0));

		// On bill 5001 unfreeze succeeds and leaves the header shop locked. changeshop then opens
		// the header shop and row 2, while rows 0 and 1 stay locked.
		FormView view = Forms.open(FORM, 5001L, null);
		assertTrue(view.invokeOperation("unfreeze").isSuccess());
		assertFalse(view.isEnabled("shop", -1));
		assertTrue(view.invokeOperation("changeshop").isSuccess());
		assertTrue(view.isEnabled("shop", -1));
		assertFalse(view.isEnabled("shop", 0));
		assertFalse(view.isEnabled("shop", 1));
		assertTrue(view.isEnabled("shop", 2));
		// Closing sets the header budget to 0 whatever it held before.
		view.getModel().setValue("budget", "5");
		assertTrue(view.invokeOperation("closebill").isSuccess());
		assertEquals("0", dec(view.getModel().getValue("budget")));

		((kd.bos.form.control.EntryGrid) view.getControl("entryentity")).selectRows(1);
		// With row 1 selected, the detail list filters on that row's entry id 50012 and opens in a
		// new main tab.
		view.invokeOperation("viewexecdetail");
		ListShowParameter detail = (ListShowParameter) view.getShownForms().get(0);
		assertEquals("ocmem_marketcostexecute", detail.getBillFormId());
		assertEquals(ShowType.MainNewTabPage, detail.getOpenStyle().getShowType());
		assertEquals("[costapplyentry.id = 50012]", detail.getListFilterParameter().getQFilters().toString());

		BillModel model = view.getModel();
		((kd.bos.form.control.EntryGrid) view.getControl("entryentity")).selectRows(2);
		// Deleting row 2 leaves two rows, with total 500 and end date ten days from today, so
		// totals and header dates follow the remaining rows.
		view.invokeOperation("deleteentry");
		assertEquals(2, model.getEntryRowCount("entryentity"));
		assertEquals("500", dec(model.getValue("totalamount")));
		assertEquals(day("today+10"), model.getValue("enddate"));
		// Adding a row brings the total to 700 and fills the new row's channel with customer 301.
		view.invokeOperation("addentry");
		assertEquals(3, model.getEntryRowCount("entryentity"));
		assertEquals("700", dec(model.getValue("totalamount")));
		assertEquals(301L, pk(model.getValue("entrychannelid", 2)));

		// Unsubmit reloads the budget from storage: the stored 123 replaces the unsaved 5.
		model.setValue("budget", "5");
		DataStore.get().find(FORM, 5001L).set("budget", "123");
		view.invokeOperation("unsubmit");
		assertEquals("123", dec(model.getValue("budget")));
	}

	@Test
	void m8CopyStartsUnapprovedAndToday() {
		// Stored bill 5009 is audited, executed and frozen, with partly approved and refunded
		// amounts, so the test can check what a copy resets.
		Forms.data("{'ocmem_marketcost_apply': [{'id': 5009, 'billno': 'MA-009', 'billstatus': 'E', 'currency': 1, 'execstatus': 'B',"
				+ " 'freezestatus': 'B', 'totalamount': 90, 'totalamtapproved': 40, 'totalrefundamount': 5,"
				+ " 'entryentity': [{'entryexpensetype': 1202, 'amount': 90, 'amtapproved': 40, 'refundamount': 5,"
				+ " 'entrybegindate': '2026-01-05', 'entryenddate': '2026-01-09'}]}]}");
		// The copy clears the bill number, returns to saved status A with the shop open, and dates
		// the bill today.
		FormView copy = Forms.open(FORM, 5009L, null).copy();
		BillModel model = copy.getModel();
		assertEquals("", model.getValue("billno"));
		assertEquals("A", model.getValue("billstatus"));
		assertTrue(copy.isEnabled("shop", -1));
		// Only the day of the bill date is compared, by formatting it back to yyyy-MM-dd text.
		assertEquals(day("today"), day(new java.text.SimpleDateFormat("yyyy-MM-dd").format(model.getValue("billdate"))));
		assertEquals("A", model.getValue("execstatus"));
		assertEquals("A", model.getValue("freezestatus"));
		// Approved amounts reset to 0 and all 90 becomes unapproved. The row start date is
		// cleared, while the write-off and period are filled again.
		assertEquals("90", dec(model.getValue("totalamtunapproved")));
		assertEquals("0", dec(model.getValue("totalamtapproved")));
		assertEquals("90", dec(model.getValue("amtunapproved", 0)));
		assertEquals("0", dec(model.getValue("amtapproved", 0)));
		assertNull(model.getValue("entrybegindate", 0));
		assertEquals(802L, pk(model.getValue("entrywriteoff", 0)));
		assertTrue(pk(model.getValue("budgetyear")) > 0);
	}

	@Test
	void m9AfterBinding() {
		// Saved bill 5008 has activity type 1301, reimburse way A and a row write-off of 801, as a
		// contrast to audited bill 5001.
		Forms.data("{'ocmem_marketcost_apply': [{'id': 5008, 'billstatus': 'A', 'activitytype': 1301,"
				+ " 'reimburseway': 'A', 'entryentity': [{'entrywriteoff': 801}]}]}");
		// Audited 5001 in the default status locks the header shop, shows the account type and
		// does not require an activity plan. Opened in VIEW status, the same shop reads as
		// enabled.
		FormView audited = Forms.open(FORM, 5001L, null);
		assertFalse(audited.isEnabled("shop", -1));
		assertTrue(audited.isVisible("accounttype"));
		assertFalse(audited.isMustInput("activityplan"));
		FormView viewed = Forms.open(FORM, 5001L, kd.bos.bill.OperationStatus.VIEW);
		assertTrue(viewed.isEnabled("shop", -1));
		// Saved 5008 keeps the shop open, hides the account type, requires activity plan and
		// amount, and shows the row budget.
		FormView saved = Forms.open(FORM, 5008L, null);
		assertTrue(saved.isEnabled("shop", -1));
		assertFalse(saved.isVisible("accounttype"));
		assertTrue(saved.isMustInput("activityplan"));
		assertTrue(saved.isMustInput("amount"));
		assertTrue(saved.isVisible("rowbudget"));
	}

	@Test
	void m10ItemAndShopChanges() {
		FormView view = newBill();
		BillModel model = view.getModel();
		model.setValue("qty", "2", 0);
		// Item 601 fills material 551, base unit 501 and assist unit 502. It also sets price and
		// cost price to 20, cost amount to 2 × 20 = 40, and the row channel to 301.
		model.setValue("iteminfo", 601L, 0);
		assertEquals(551L, pk(model.getValue("material", 0)));
		assertEquals(501L, pk(model.getValue("baseunit", 0)));
		assertEquals(502L, pk(model.getValue("assistunit", 0)));
		assertEquals("20", dec(model.getValue("price", 0)));
		assertEquals("20", dec(model.getValue("costprice", 0)));
		assertEquals("40", dec(model.getValue("costamount", 0)));
		assertEquals(301L, pk(model.getValue("entrychannelid", 0)));
		// With the costprice display flag in the page cache and the price changed to 25, clearing
		// the material leaves the price at 20.
		view.getPageCache().put("entryDisplayMap", "{\"costprice\": true}");
		model.setValue("price", "25", 0);
		model.setValue("material", null, 0);
		assertEquals("20", dec(model.getValue("price", 0)));
		// Clearing the item clears the base unit and resets qty to 0.
		model.setValue("iteminfo", null, 0);
		assertNull(model.getValue("baseunit", 0));
		assertEquals("0", dec(model.getValue("qty", 0)));
		// A shop fills its shop type 401, and clearing the shop clears the type.
		model.setValue("shop", 311L, 0);
		assertEquals(401L, pk(model.getValue("shoptype", 0)));
		model.setValue("shop", null, 0);
		assertNull(model.getValue("shoptype", 0));
	}
}
