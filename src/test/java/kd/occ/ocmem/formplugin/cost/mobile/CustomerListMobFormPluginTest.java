/*
 * Drives the mobile customer list form through Forms and FormView and compares its rows as
 * slash-joined text built by rows. The first test gives JSON for bill 5004 and an execution of its
 * entry. It then exercises search, the empty-result panel, and the two buttons that open other
 * forms. The second test opens the list from the apply list's customer button after setting a date
 * range there.
 */
package kd.occ.ocmem.formplugin.cost.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.MobileSearch;
import kd.bos.mvc.form.FormView;
import kd.occ.ocmem.formplugin.Forms;

class CustomerListMobFormPluginTest {

	/**
	 * Reduces each entryentity row to "customername/executorylist/expensetype/shoptxt", so a whole
	 * list, its order included, is checked in one assertEquals.
	 */
	private static List<String> rows(FormView view) {
		return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("customername") + "/"
				+ r.getInt("executorylist") + "/" + r.getInt("expensetype") + "/" + r.getString("shoptxt")).toList();
	}

	@Test
	void cl1CustomersWithOpenBillsCountsShopsAndPanels() {
		// the user's execution of a closed bill's entry does not lower the open count
		Forms.data("{'ocmem_marketcost_apply': [{'id': 5004, 'billstatus': 'G', 'orderchannel': 301, 'expensetype': 1002,"
				+ " 'begindate': 'today-1', 'enddate': 'today+1', 'entryentity': [{'id': 50041, 'entrybegindate': 'today-1',"
				+ " 'entryenddate': 'today+1', 'shop': 311, 'executor': [1]}]}],"
				+ " 'ocmem_marketcostexecute': [{'id': 6003, 'costapplyentry': 50041, 'creator': 1}]}");
		// Bill 5004 is status G for orderchannel 301, dated today-1 to today+1. Its single entry
		// 50041 at shop 311 lists executor 1, and execution 6003 refers to that entry with creator
		// 1.
		FormView view = Forms.open("ocmem_cust_list_stamob");
		// 客户乙 comes first with both counts 0 and every shop assigned. 客户甲 has counts 1 and 2 and
		// one entry still without a shop.
		assertEquals(List.of("客户乙/0/0/门店已全部指定", "客户甲/1/2/共 1 项未指定门店"), rows(view));
		// Row index 1, 客户甲, gets label labelap2 with text 1 in colour #F3974E, the same 1 as its
		// executorylist count.
		assertTrue(view.getShown().contains("entryentity.setCustomProperties [1, {labelap2={text=1, fc=#F3974E}}]"));
		// flexpanelap2 stays hidden while there are rows. A search that matches nothing shows it
		// and hides flexpanelap1.
		assertFalse(view.isVisible("flexpanelap2"));
		((MobileSearch) view.getControl("mobilesearchap")).search(" 乙");
		// A leading space in the search text still matches 客户乙.
		assertEquals(List.of("客户乙/0/0/门店已全部指定"), rows(view));
		((MobileSearch) view.getControl("mobilesearchap")).search("无此客户");
		assertTrue(view.isVisible("flexpanelap2"));
		assertFalse(view.isVisible("flexpanelap1"));

		((MobileSearch) view.getControl("mobilesearchap")).search("");
		((EntryGrid) view.getControl("entryentity")).selectRows(1);
		view.getControl("cusinfostatistics").click();
		FormShowParameter executions = view.getShownForms().get(0);
		assertEquals("ocmem_costexecute_listmob", executions.getFormId());
		// The customer id goes across as the text "301", the orderchannel of bill 5004.
		assertEquals("301", executions.getCustomParam("customerId"));
		view.getControl("menu").click();
		// The menu opens the apply list as the second form shown from this view.
		assertEquals("ocmem_mc_apply_listmob", view.getShownForms().get(1).getFormId());
	}

	@Test
	void cl1DateRangeFromTheApplyList() {
		Forms.data(null);
		FormView list = Forms.open("ocmem_mc_apply_listmob");
		list.getModel().setValue("begindate", "today+5");
		list.getModel().setValue("enddate", "today+6");
		// The click returns no view, so the customer list it opens is taken as the newest
		// FormView.
		list.getControl("customerbutton").click();
		FormView customers = FormView.newest();
		// The apply list's dates today+5 to today+6 reach the customer list and decide which bills
		// are counted.
		assertEquals(List.of("客户甲/2/3/共 1 项未指定门店"), rows(customers));
	}
}
