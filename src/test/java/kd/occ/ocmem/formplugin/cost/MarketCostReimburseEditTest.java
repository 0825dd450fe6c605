/*
 * Exercises the market cost reimbursement bill form against stored bill 7001. It drives the model
 * with field edits, new entry rows, operations and button clicks, then reads back derived values
 * or the saved record. Each test first calls stored(), so it starts from freshly loaded default
 * data and not from edits left by an earlier test. The checks cover header totals, payer lookup
 * filtering, row amount cascades, currency-rounded tax, receivable and offset rows, the cash-type
 * adjustment dialog, field visibility, unit defaults and row deletion.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.occ.ocmem.formplugin.Forms;

class MarketCostReimburseEditTest {

	private static final String FORM = "ocmem_mc_reimburse";

	/**
	 * Loads the default data with no overrides before opening, so the view binds to that data and
	 * not to changes made by an earlier test.
	 */
	private static FormView stored() {
		Forms.data(null);
		return Forms.open(FORM, 7001L, null);
	}

	@Test
	void b1TotalsAfterBindingAndOnChange() {
		FormView view = stored();
		BillModel model = view.getModel();
		// Totals are already computed at binding, before any edit. The two stored rows hold
		// quantities 2 and 3 and final amounts 40 and 60, as the deletion test confirms when row 1
		// alone remains.
		assertEquals("5", dec(model.getValue("toriginalqty")));
		assertEquals("100", dec(model.getValue("tfinalamt")));
		model.setValue("finalqty", "4", 0);
		// Setting row 0's final quantity to 4 gives 4 + 3 from row 1 = 7, so the total follows a
		// single row edit.
		assertEquals("7", dec(model.getValue("tfinalqty")));
		model.setValue("originalamt", "10", 0);
		// Row 0's original amount of 10 plus row 1's 60 yields 70.
		assertEquals("70", dec(model.getValue("toriginalamt")));
	}

	@Test
	void b2PayerF7ByDepartmentElseByCustomerName() {
		FormView view = stored();
		view.getModel().createNewEntryRow("receivable");
		// With no department the payer lookup offers two payers. Department 111 narrows it to one,
		// and clearing both department and order channel leaves nothing to choose.
		assertEquals(List.of(1701L, 1703L), ids(view.f7("payer", 0)));
		view.getModel().setValue("dept", 111L);
		assertEquals(List.of(1701L), ids(view.f7("payer", 0)));
		view.getModel().setValue("dept", null);
		view.getModel().setValue("orderchannel", null);
		assertEquals(List.of(), view.f7("payer", 0));
	}

	@Test
	void b3RowAmountsAndQty() {
		FormView view = stored();
		BillModel model = view.getModel();
		int row = model.createNewEntryRow("entrys");
		// On a new row, price 20 times quantity 3 gives amount 60. That amount is copied to the
		// approved, original and final amounts, unapproved stays at 0, and the quantity is copied
		// into verified quantity.
		model.setValue("price", "20", row);
		model.setValue("qty", "3", row);
		assertEquals("60", dec(model.getValue("amount", row)));
		assertEquals("60", dec(model.getValue("amtapproved", row)));
		assertEquals("0", dec(model.getValue("amtunapproved", row)));
		assertEquals("60", dec(model.getValue("originalamt", row)));
		assertEquals("60", dec(model.getValue("finalamt", row)));
		assertEquals("3", dec(model.getValue("verifiedqty", row)));
		// Header totals add the new 60 to the stored rows' 100.
		assertEquals("160", dec(model.getValue("totalamtapproved")));
		assertEquals("160", dec(model.getValue("tfinalamt")));
		model.setValue("amtapproved", "45", row);
		// Approved 45 leaves 60 − 45 = 15 unapproved, and the invoice total becomes 100 + 45 =
		// 145.
		assertEquals("15", dec(model.getValue("amtunapproved", row)));
		assertEquals("145", dec(model.getValue("totalamtinvoice")));
		model.setValue("amtapply", "70", row);
		// An applied amount of 70 brings approved back to the row amount 60, not 70, so nothing
		// stays unapproved.
		assertEquals("60", dec(model.getValue("amtapproved", row)));
		assertEquals("0", dec(model.getValue("amtunapproved", row)));
		assertEquals("70", dec(model.getValue("totalamtapply")));
	}

	@Test
	void b4TaxAtTheCurrencyPrecision() {
		FormView view = stored();
		BillModel model = view.getModel();
		model.setValue("totalamtinvoice", "113");
		model.setValue("taxrate", "13");
		// 113 at 13% splits into 100.00 net and 13.00 tax, rounded to the currency's two decimals.
		assertEquals(new BigDecimal("13.00"), model.getValue("taxamount"));
		assertEquals(new BigDecimal("100.00"), model.getValue("excludetaxamt"));
		// Setting currency 1 to zero decimals changes the scale of later results: at 7%, 113 − 113
		// / 1.07 ≈ 7.39, which rounds to 7.
		DataStore.get().find("bd_currency", 1L).set("amtprecision", 0);
		model.setValue("taxrate", "7");
		assertEquals(new BigDecimal("7"), model.getValue("taxamount"));
	}

	@Test
	void b5ReceivableAndOffsetBorrow() {
		FormView view = stored();
		BillModel model = view.getModel();
		model.createNewEntryRow("receivable");
		model.setValue("payer", 1701L, 0);
		// Picking payer 1701 fills its bank and account and a receivable amount of 100. A pay rate
		// of 7 then turns that into 700 in local currency.
		assertEquals(1751L, pk(model.getValue("payerbank", 0)));
		assertEquals("6222000011112222", model.getValue("payeraccount", 0));
		assertEquals("100", dec(model.getValue("receivableamt", 0)));
		model.setValue("payrate", "7", 0);
		assertEquals("700", dec(model.getValue("receivableamtlocal", 0)));
		model.setValue("payer", null, 0);
		// Clearing the payer clears its bank but keeps the receivable amount already set.
		assertNull(model.getValue("payerbank", 0));
		assertEquals("100", dec(model.getValue("receivableamt", 0)));
		model.createNewEntryRow("offsetborrow");
		model.setValue("offsetamt", "50", 0);
		assertEquals("50", dec(model.getValue("offsetamtlocal", 0)));
		model.setValue("offsetamt", "0", 0);
		// An offset amount of 0 does not recalculate the local amount, which keeps the 50 from the
		// previous edit.
		assertEquals("50", dec(model.getValue("offsetamtlocal", 0)));
	}

	@Test
	void b6AdjustFeeCashTypeOnSelectedRows() {
		FormView view = stored();
		// With no row selected, the operation fails with an error and opens no dialog.
		assertFalse(view.invokeOperation("adjustfeecashtype").isSuccess());
		assertTrue(view.getShown().contains("error: 请至少选择一行调整兑付方式。"));
		assertTrue(view.getShownForms().isEmpty());
		((EntryGrid) view.getControl("entrys")).selectRows(1);
		// Even with row 1 selected the operation reports failure; the work happens in the
		// non-modal dialog it opens.
		assertFalse(view.invokeOperation("adjustfeecashtype").isSuccess());
		FormShowParameter shown = view.getShownForms().get(0);
		assertEquals("ocmem_adjustcashtype", shown.getFormId());
		assertEquals(ShowType.NonModal, shown.getOpenStyle().getShowType());
		Map<String, Object> result = new HashMap<>();
		result.put("feecashtype", 1802L);
		result.put("accountype", 1101L);
		// Closing the dialog writes the chosen fee cash type and account type into the stored
		// bill, but only on the selected row 1; row 0 keeps an empty cash type.
		view.closeWith("adjustfeecashtype", result);
		DynamicObject saved = DataStore.get().find(FORM, 7001L);
		DynamicObject row = saved.getDynamicObjectCollection("entrys").get(1);
		assertEquals(1802L, row.getDynamicObject("feecashtype").getPkValue());
		assertEquals(1101L, row.getDynamicObject("entryaccountid").getPkValue());
		assertNull(saved.getDynamicObjectCollection("entrys").get(0).get("feecashtype"));
	}

	@Test
	void b7ExecDetailReimburseWayAndItemUnits() {
		FormView view = stored();
		BillModel model = view.getModel();
		// The reimbursement way decides which payment field shows: the default shows the pay
		// method, B shows the account type, and C hides both.
		assertTrue(view.isVisible("paymethod"));
		assertFalse(view.isVisible("accounttype"));
		model.setValue("reimburseway", "B");
		assertFalse(view.isVisible("paymethod"));
		assertTrue(view.isVisible("accounttype"));
		model.setValue("reimburseway", "C");
		assertFalse(view.isVisible("paymethod") || view.isVisible("accounttype"));
		int row = model.createNewEntryRow("entrys");
		// Choosing item 601 fills its base unit 501 and assistant unit 502 on the row.
		model.setValue("iteminfo", 601L, row);
		assertEquals(501L, ((DynamicObject) model.getValue("baseunit", row)).getPkValue());
		assertEquals(502L, ((DynamicObject) model.getValue("assistunit", row)).getPkValue());
		// The execution detail list opens filtered to cost apply bill id 5001.
		view.invokeOperation("viewexecdetail");
		ListShowParameter detail = (ListShowParameter) view.getShownForms().get(0);
		assertEquals("[costapplyentry.bill.id = 5001]", detail.getListFilterParameter().getQFilters().toString());
	}

	@Test
	void deleteRowButtonRemovesSelectedRowsAndRecalculates() {
		FormView view = stored();
		((EntryGrid) view.getControl("entrys")).selectRows(0);
		// Deleting the selected row 0 through the toolbar button also recomputes the totals, which
		// now equal row 1's own values.
		view.itemClick("btnredeleteentrysrow");
		assertEquals(1, view.getModel().getEntryRowCount("entrys"));
		assertEquals("60", dec(view.getModel().getValue("totalamtapproved")));
		assertEquals("3", dec(view.getModel().getValue("toriginalqty")));
		assertEquals("60", dec(view.getModel().getValue("tfinalamt")));
	}
}
