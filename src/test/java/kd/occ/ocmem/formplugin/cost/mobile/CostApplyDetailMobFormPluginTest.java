/*
 * Tests the mobile detail page of cost apply bill 5001, opened in view mode. It checks the header
 * labels, which card rows the current user sees, and how the search box filters them. It also
 * checks what a row click does: refuse outside the activity dates, ask for a shop when the row has
 * none, and otherwise open a new execution for that row.
 */
package kd.occ.ocmem.formplugin.cost.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.list.MobileSearch;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.occ.ocmem.formplugin.Forms;

class CostApplyDetailMobFormPluginTest {

	private static final String FORM = "ocmem_mc_apply_detailmob";

	/**
	 * Renders each card row as "item id/whole amount" so row lists compare as plain strings;
	 * intValue drops any fraction.
	 */
	private static List<Object> items(FormView view) {
		return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getDynamicObject("iteminfo").getPkValue()
				+ "/" + r.getBigDecimal("amount").intValue()).map(Object.class::cast).toList();
	}

	@Test
	void d1LabelsAndTheEntriesTheUserExecutes() {
		Forms.data(null);
		FormView view = Forms.open(FORM, 5001L, OperationStatus.VIEW);
		assertEquals("客户甲", ((Label) view.getControl("lb_customer")).getText());
		assertEquals("MA-001", ((Label) view.getControl("lb_billno")).getText());
		assertEquals("￥900.00", ((Label) view.getControl("lb_totalamount")).getText());
		assertEquals(List.of("601/200", "601/300", "602/400"), items(view));
		// Row 1 has no shop, so its card gets a placeholder shop name through a custom property.
		assertTrue(view.getShown().contains("entryentity.setCustomProperties [1, {lb_shopname={text=未指定门店}}]"));
		((MobileSearch) view.getControl("search")).search(" 甲一 ");
		assertEquals(List.of("601/200", "602/400"), items(view));
		((MobileSearch) view.getControl("search")).search("礼盒");
		assertEquals(List.of("602/400"), items(view));

		// Reopening as user 2 shows one row and as user 3 none, so the visible rows depend on the
		// current user.
		RequestContext.get().setUserId(2L);
		assertEquals(List.of("602/400"), items(Forms.open(FORM, 5001L, OperationStatus.VIEW)));
		RequestContext.get().setUserId(3L);
		assertEquals(List.of(), items(Forms.open(FORM, 5001L, OperationStatus.VIEW)));
	}

	@Test
	void d2RowClickChecksDatesThenChoosesAShopOrOpensTheExecution() {
		Forms.data(null);
		FormView view = Forms.open(FORM, 5001L, OperationStatus.VIEW);
		CardEntry cards = view.getControl("entryentity");
		// Row 2's activity has not started yet, so the click only shows a tip.
		cards.rowClick(2);
		assertTrue(view.getShown().contains("tip: 活动时间未到，不允许执行"));
		cards.rowClick(1);
		FormShowParameter chooser = view.getShownForms().get(0);
		assertEquals("ocdbd_shopmanlistmob", chooser.getFormId());
		// Row 1 has no shop, so the click opens the shop chooser with the entry id as a string and
		// the bill's customer id 301.
		assertEquals("50012", chooser.getCustomParam("entryId"));
		assertEquals(301L, (Long) chooser.getCustomParam("customerId"));
		view.closeWith("closeShopChoose", 999L);
		// Returning shop 999 sets nothing; the stored entry still reads 0.
		assertEquals(0, DataStore.get().find("ocmem_mcostapply_entry", 50012L).getLong("shop"));
		view.closeWith("closeShopChoose", 313L);
		assertTrue(view.getShown().contains("success: 门店指定成功。"));
		// The replace yields the stored apply form name, whose entry now holds shop 313, as does
		// the page's own row.
		DynamicObject row = DataStore.get().find(FORM.replace("mc_apply_detailmob", "marketcost_apply"), 5001L)
				.getDynamicObjectCollection("entryentity").get(1);
		assertEquals(313L, row.getDynamicObject("shop").getPkValue());
		assertEquals(313L, view.getModel().getEntryEntity("entryentity").get(1).getDynamicObject("shop").getPkValue());
		// Once the row has a shop, the same click opens a new execution form for entry 50012,
		// shown second after the chooser.
		cards.rowClick(1);
		FormShowParameter execution = view.getShownForms().get(1);
		assertEquals("ocmem_costexecute_editmob", execution.getFormId());
		assertEquals(OperationStatus.ADDNEW, execution.getStatus());
		assertEquals("50012", execution.getCustomParam("applyEntryId"));

		FormView ended = Forms.open(FORM, 5002L, OperationStatus.VIEW);
		((CardEntry) ended.getControl("entryentity")).rowClick(0);
		assertTrue(ended.getShown().contains("tip: 活动时间结束，不允许执行"));
	}
}
