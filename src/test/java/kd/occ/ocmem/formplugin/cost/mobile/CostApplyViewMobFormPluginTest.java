/*
 * Tests the mobile view page of cost apply bill 5001, where the tblexec label acts as a two-step
 * execute button for the row set in view state. The first click embeds a new execution form in the
 * page and turns the label into submit. The next click saves it only if it has an image and a
 * description, then closes it and turns the label back.
 */
package kd.occ.ocmem.formplugin.cost.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.ShowType;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.occ.ocmem.formplugin.Forms;

class CostApplyViewMobFormPluginTest {

	/**
	 * Puts the row index into the entryentity view state before any button is clicked, so the
	 * buttons act on that row.
	 */
	private static FormView onRow(int row) {
		Forms.data(null);
		FormView view = Forms.open("ocmem_mc_apply_viewmob", 5001L, null);
		LinkedHashMap<String, Object> state = new LinkedHashMap<>(Map.of("row", row));
		view.setViewState("entryentity", state);
		return view;
	}

	@Test
	void v1ExecuteLabelEmbedsAnExecutionThenSavesIt() {
		FormView view = onRow(1);
		assertEquals("3", ((Label) view.getControl("labelentryqty")).getText());
		// Counts stored executions first so the test can prove exactly one is added.
		int executions = DataStore.get().all("ocmem_marketcostexecute").size();
		view.getControl("tblexec").click();
		FormView execution = FormView.newest();
		assertEquals(ShowType.InContainer, execution.getFormShowParameter().getOpenStyle().getShowType());
		assertEquals("提交", ((Label) view.getControl("tblexec")).getText());
		view.getControl("tblexec").click();
		// Without an image the submit is refused and the embedded form stays open.
		assertTrue(execution.getShown().contains("tip: 图片为空不能执行。"));
		assertFalse(execution.isClosed());

		((ImageList) execution.getControl("execimagelist")).upload("p/a_thumbnails_scalePic.jpg");
		execution.getModel().setValue("description", "陈列已完成");
		view.getControl("tblexec").click();
		assertTrue(view.getShown().contains("success: 提交成功。"));
		assertEquals("执行", ((Label) view.getControl("tblexec")).getText());
		assertTrue(execution.isClosed());
		// After a successful submit the form is closed and no longer reachable from the page, and
		// the new record is linked to entry 50012, the entry of row 1.
		assertNull(view.getView(execution.getPageId()));
		assertEquals(executions + 1, DataStore.get().all("ocmem_marketcostexecute").size());
		Object saved = execution.getModel().getDataEntity().getPkValue();
		assertEquals(50012L, Forms.pk(DataStore.get().find("ocmem_marketcostexecute", saved).get("costapplyentry")));
		view.getControl("tblexec").click();
		assertEquals("提交", ((Label) view.getControl("tblexec")).getText());
	}

	@Test
	void v1ExpandEmbedsTheRowsExecutionsAndEditShopStopsTheLabel() {
		FormView view = onRow(0);
		// Expanding row 0 embeds one form per stored execution of that row, the latest being 6002,
		// and keeps them in the page cache keyed by id.
		view.getControl("btnexpand").click();
		assertEquals(2, view.getShownForms().size());
		assertEquals(6002L, FormView.newest().getModel().getDataEntity().getPkValue());
		assertTrue(view.getPageCache().get("costExecMap").contains("\"6001\""));
		view.getControl("btneditshop").click();
		// Editing the shop makes the execute label unclickable.
		assertTrue(view.getShown().contains("tblexec.clickable = false"));
	}
}
