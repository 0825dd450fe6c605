/*
 * Tests the mobile list of apply entries waiting to be executed (form id FORM). BILL adds bill
 * MA-004 for customer 301 with entries 50041 at shop 313 and 50042 at shop 311. Entries 50011 and
 * 50012, from other data, also appear. The tests answer the form's location request with a
 * MobLocation or null and click card rows to reach the shop chooser or an execution. They also
 * check that entries dated outside today are refused with a tip and open nothing.
 */
package kd.occ.ocmem.formplugin.cost.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.bill.events.MobLocation;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.list.MobileSearch;
import kd.bos.mvc.form.FormView;
import kd.occ.ocmem.formplugin.Forms;

class ToBeExecutedMobListPluginTest {

	private static final String FORM = "ocmem_costexecute_listmob";

	/** Bill 5004 of customer 301: a row at shop 313, one at shop 311, one not started, one ended. */
	private static final String BILL = "{'ocmem_marketcost_apply': [{'id': 5004, 'billno': 'MA-004', 'billstatus': 'E',"
			+ " 'orderchannel': 301, 'expensetype': 1002, 'begindate': 'today-9', 'enddate': 'today+9', 'entryentity': ["
			+ "{'id': 50041, 'iteminfo': 602, 'amount': 10, 'shop': 313, 'entrybegindate': 'today-1', 'entryenddate': 'today+1'},"
			+ "{'id': 50042, 'iteminfo': 601, 'amount': 20, 'shop': 311, 'entrybegindate': 'today-1', 'entryenddate': 'today+1'}]}]}";

	/**
	 * Returns each row's entrypk in row order, as strings such as "50041".
	 */
	private static List<Object> entries(FormView view) {
		return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.get("entrypk")).toList();
	}

	@Test
	void t1EntriesToExecuteSortedByDistance() {
		Forms.data(BILL);
		FormView view = Forms.open(FORM);
		// Opening the list asks for the phone's location. Until it answers, rows stay in the order
		// 50011, 50012, 50042, 50041.
		assertTrue(view.getShown().contains("asks the phone where it is"));
		assertEquals(List.of("50011", "50012", "50042", "50041"), entries(view));
		// After a location at 114.06, 22.55, entry 50041 at shop 313 moves first and is shown
		// 0.00km away, so rows are ordered nearest first.
		view.locateAnswer(new MobLocation("114.06", "22.55", "410", "深圳市福田区"));
		assertEquals(List.of("50041", "50011", "50012", "50042"), entries(view));
		assertTrue(view.getShown().contains("entryentity.setCustomProperties [0, {lb_distance={text=0.00km}}]"));
		// Row 1 is now 50011, which shows a 查看结果 link in #5656ff. The second test expects the same
		// entry to open its existing execution 6002.
		assertTrue(view.getShown().contains("entryentity.setCustomProperties [1, {lb_link={bc=#ffffff, text=查看结果, fc=#5656ff}}]"));
		((MobileSearch) view.getControl("mobilesearchap")).search("礼盒");
		// With the search 礼盒 in place, a null answer only shows the no-location tip. Once a real
		// location arrives, the filtered list holds just 50041.
		view.locateAnswer(null);
		assertTrue(view.getShown().contains("tip: 未获取到手机定位信息。"));
		view.locateAnswer(new MobLocation("114.06", "22.55", "410", "深圳市福田区"));
		assertEquals(List.of("50041"), entries(view));

		// A list opened for customer 302 has no entries and shows the empty panel flexpanelap2.
		BillShowParameter other = new BillShowParameter();
		other.setFormId(FORM);
		other.setCustomParam("customerId", "302");
		FormView empty = FormView.open(other, null, null);
		assertEquals(List.of(), entries(empty));
		assertTrue(empty.isVisible("flexpanelap2"));
	}

	@Test
	void t2RowClickChoosesAShopOrOpensTheExecution() {
		Forms.data(BILL);
		FormView view = Forms.open(FORM);
		CardEntry cards = view.getControl("entryentity");
		// Without a location, row 1 is 50012. Its click opens the shop chooser with bill number
		// MA-001 and customer 301 passed as a Long.
		cards.rowClick(1);
		FormShowParameter chooser = view.getShownForms().get(0);
		assertEquals("ocdbd_shopmanlistmob", chooser.getFormId());
		assertEquals("MA-001", chooser.getCustomParam("billno"));
		assertEquals(301L, (Long) chooser.getCustomParam("customerId"));
		// Returning shop 313 from closeShopChoose makes the list ask for the location again, and
		// that is the last line shown.
		view.closeWith("closeShopChoose", 313L);
		assertTrue(view.getShown().get(view.getShown().size() - 1).equals("asks the phone where it is"));
		// Row 0 is 50011, which already has execution 6002, so that bill opens in VIEW status.
		cards.rowClick(0);
		BillShowParameter existing = (BillShowParameter) view.getShownForms().get(1);
		assertEquals(6002L, existing.getPkId());
		assertEquals(OperationStatus.VIEW, existing.getStatus());
		// Row 2 is 50042 at shop 311. Its click passes the entry id as applyEntryId.
		cards.rowClick(2);
		assertEquals("50042", view.getShownForms().get(2).getCustomParam("applyEntryId"));
	}

	@Test
	void t2DatesOutsideTheEntryAreRefused() {
		Forms.data("{'ocmem_marketcost_apply': [{'id': 5005, 'billno': 'MA-005', 'billstatus': 'E', 'orderchannel': 301,"
				+ " 'expensetype': 1002, 'begindate': 'today-9', 'enddate': 'today+9', 'entryentity': ["
				+ "{'id': 50051, 'shop': 311, 'entrybegindate': 'today+2', 'entryenddate': 'today+3'},"
				+ "{'id': 50052, 'shop': 311, 'entrybegindate': 'today-3', 'entryenddate': 'today-2'}]}]}");
		// The beginDate and endDate range today-5 to today+5 covers both entries, so rows finds
		// both ids with indexOf.
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(FORM);
		parameter.setCustomParam("beginDate", kd.bos.entity.property.FieldProp.toDate("today-5"));
		parameter.setCustomParam("endDate", kd.bos.entity.property.FieldProp.toDate("today+5"));
		FormView view = FormView.open(parameter, null, null);
		List<Object> rows = entries(view);
		CardEntry cards = view.getControl("entryentity");
		// 50051 starts today+2, so its click gives the not-yet-started tip.
		cards.rowClick(rows.indexOf("50051"));
		assertTrue(view.getShown().contains("tip: 活动时间未到，不允许执行"));
		// 50052 ended today-2, so its click gives the ended tip.
		cards.rowClick(rows.indexOf("50052"));
		assertTrue(view.getShown().contains("tip: 活动时间结束，不允许执行"));
		// Neither refused click opens any form.
		assertTrue(view.getShownForms().isEmpty());
	}
}
