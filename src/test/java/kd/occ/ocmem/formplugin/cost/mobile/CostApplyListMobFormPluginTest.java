/*
 * Tests the mobile list of cost apply bills: which bills the billlist shows and in what order, and
 * the count label. It also covers the search box and date range filters, per-user visibility
 * driven by mobile setting rows, and the date filter panel. Last come the buttons that open the
 * customer chooser and the bill detail.
 */
package kd.occ.ocmem.formplugin.cost.mobile;

import static kd.occ.ocmem.formplugin.Forms.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.mvc.form.FormView;
import kd.occ.ocmem.formplugin.Forms;

class CostApplyListMobFormPluginTest {

	private static final String FORM = "ocmem_mc_apply_listmob";

	/**
	 * Reads the bill ids of the rows currently loaded in the list control.
	 */
	private static List<Object> bills(FormView view) {
		return ids(((BillList) view.getControl("billlist")).getRows());
	}

	@Test
	void lm1ListsAuditedBillsOfTodayOrTheRangeNewestFirst() {
		Forms.data(null);
		FormView view = Forms.open(FORM);
		// By default both bills show, 5002 before 5001, and the count label matches.
		assertEquals(List.of(5002L, 5001L), bills(view));
		assertEquals("2", ((Label) view.getControl("count")).getText());
		MobileSearch search = view.getControl("mobilesearchap");
		// The search matches a customer name despite the trailing space, a bill number, or a cost
		// type shared by both bills.
		search.search("客户乙 ");
		assertEquals(List.of(5002L), bills(view));
		search.search("MA-001");
		assertEquals(List.of(5001L), bills(view));
		search.search("门店陈列");
		assertEquals(List.of(5002L, 5001L), bills(view));
		search.search("");
		// A range from five to six days after today keeps only 5001, and the count updates with
		// it.
		view.getModel().setValue("begindate", FieldProp.toDate("today+5"));
		view.getModel().setValue("enddate", FieldProp.toDate("today+6"));
		assertEquals(List.of(5001L), bills(view));
		assertEquals("1", ((Label) view.getControl("count")).getText());
	}

	@Test
	void lm1MobileSettingsAndExecutors() {
		// Adds a third user and a mobile setting linking user 1 to org 110 on top of the default
		// data.
		Forms.data("{'bos_user': [{'id': 3, 'name': '王五'}], 'ocmem_mobsetting': [{'user': 1, 'org': 110}]}");
		assertEquals(List.of(5002L, 5001L), bills(Forms.open(FORM)));
		RequestContext.get().setUserId(2L);
		// User 2 then sees only 5001 and user 3 none. Once a setting links user 2 to org 111, user
		// 2 sees both bills.
		assertEquals(List.of(5001L), bills(Forms.open(FORM)));
		RequestContext.get().setUserId(3L);
		assertEquals(List.of(), bills(Forms.open(FORM)));
		Forms.data("{'ocmem_mobsetting': [{'user': 2, 'org': 111}]}");
		RequestContext.get().setUserId(2L);
		assertEquals(List.of(5002L, 5001L), bills(Forms.open(FORM)));
	}

	@Test
	void lm2DatePanelDetailAndCustomerChooser() {
		Forms.data(null);
		FormView view = Forms.open(FORM);
		assertFalse(view.isVisible("excutetimefilter"));
		// The dropdown button toggles the date filter panel on each click.
		view.getControl("dropdownbutton").click();
		assertTrue(view.isVisible("excutetimefilter"));
		view.getControl("dropdownbutton").click();
		assertFalse(view.isVisible("excutetimefilter"));

		view.getModel().setValue("begindate", "2027-03-10");
		// An end date before the begin date is rejected: the field is cleared and a tip is shown.
		view.getModel().setValue("enddate", "2027-03-01");
		assertNull(view.getModel().getValue("enddate"));
		assertTrue(view.getShown().contains("tip: 结束日期必须大于开始日期"));
		view.getControl("customerbutton").click();
		FormShowParameter chooser = view.getShownForms().get(0);
		assertEquals("ocmem_cust_list_stamob", chooser.getFormId());
		// The customer chooser receives the begin date that is still set.
		assertEquals(FieldProp.toDate("2027-03-10"), chooser.getCustomParam("beginDate"));
		view.getControl("resetbutton").click();
		// Reset clears the begin date that was set.
		assertNull(view.getModel().getValue("begindate"));

		LinkedHashMap<String, Object> state = new LinkedHashMap<>();
		// Simulates a list selection with bill 5001 as the only selected row, which the detail
		// button then opens.
		state.put("selDatas", List.of(List.of(5001L)));
		view.setViewState("billlist", state);
		view.getControl("costapplyinfo").click();
		BillShowParameter detail = (BillShowParameter) view.getShownForms().get(1);
		assertEquals("ocmem_mc_apply_detailmob", detail.getFormId());
		assertEquals(OperationStatus.VIEW, detail.getStatus());
		assertEquals(5001L, detail.getPkId());
		// The detail opens in view mode and its model loads the selected bill.
		assertEquals("MA-001", FormView.newest().getModel().getValue("billno"));
	}
}
