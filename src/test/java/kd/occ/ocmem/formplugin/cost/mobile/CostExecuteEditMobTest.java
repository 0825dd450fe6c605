/*
 * Tests the mobile execution form, opened either new for an apply entry or on a stored execution.
 * A new one gets a 13-digit number, links to the apply entry and fills labels from it, then asks
 * the phone for its location and device. Saving needs at least one image and a description. The
 * first, previous, next and last buttons step through the stored executions of the same apply
 * entry, and continue opens another new one for it.
 */
package kd.occ.ocmem.formplugin.cost.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.bill.events.MobLocation;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.Label;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.occ.ocmem.formplugin.Forms;

class CostExecuteEditMobTest {

	private static final String FORM = "ocmem_costexecute_editmob";

	/** A new execution of apply entry 50011, opened the way the apply detail page opens it. */
	private static FormView newExecution(String applyEntryId) {
		// Reloads the default data, then opens in add-new status with the apply entry id passed as
		// a custom parameter.
		Forms.data(null);
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(FORM);
		parameter.setStatus(OperationStatus.ADDNEW);
		parameter.setCustomParam("applyEntryId", applyEntryId);
		return FormView.open(parameter, null, null);
	}

	private static String label(FormView view, String key) {
		return ((Label) view.getControl(key)).getText();
	}

	@Test
	void e1NewExecutionGetsItsEntryLabelsLocationAndDevice() {
		FormView view = newExecution("50011");
		BillModel model = view.getModel();
		assertTrue(((String) model.getValue("number")).matches("\\d{13}"));
		assertEquals(50011L, ((DynamicObject) model.getValue("costapplyentry")).getPkValue());
		assertEquals("饮料", label(view, "label_itemname"));
		assertEquals("M-500", label(view, "label_modelnum"));
		assertEquals("甲一店", label(view, "label_shopname"));
		assertEquals("门店陈列", label(view, "label_costtype"));
		assertEquals("张三", label(view, "lb_creator"));
		// Opening a new execution sends two requests to the phone, one for location and one for
		// device info; their answers arrive through locateAnswer and customEvent.
		assertTrue(view.getShown().contains("asks the phone where it is"));
		assertTrue(view.getShown().contains("client command callYZJApi [{method=getDevicedMsg}]"));
		view.locateAnswer(new MobLocation("113.95", "22.54", "410", "深圳市南山区"));
		assertEquals("深圳市南山区", model.getValue("execaddress"));
		assertEquals("深圳市南山区", label(view, "lb_execaddress"));
		// A null location answer leaves only a tip.
		view.locateAnswer(null);
		assertTrue(view.getShown().contains("tip: 未获取到手机定位信息。"));
		view.customEvent("getDevicedMsg", "{\"deviceId\": \"PHONE-01\"}");
		assertEquals("PHONE-01", label(view, "lb_execdevice"));
		// An empty device message also shows a tip instead of a device id.
		view.customEvent("getDevicedMsg", "");
		assertTrue(view.getShown().contains("tip: 未获取到手机设备信息。"));

		// A stored execution in view mode disables image and description, does not ask for
		// location, and shows its saved address.
		FormView viewed = Forms.open(FORM, 6001L, OperationStatus.VIEW);
		assertFalse(viewed.isEnabled("execimagelist", -1));
		assertFalse(viewed.isEnabled("description", -1));
		assertFalse(viewed.getShown().contains("asks the phone where it is"));
		assertEquals("深圳市南山区", label(viewed, "lb_execaddress"));
	}

	@Test
	void e2ImagesSaveChecksAndNavigation() {
		FormView view = newExecution("50011");
		BillModel model = view.getModel();
		ImageList images = view.getControl("execimagelist");
		assertFalse(view.invokeOperation("save").isSuccess());
		assertTrue(view.getShown().contains("tip: 图片为空不能执行。"));
		// Uploads three comma-separated paths at once. The thumbnail path
		// p/a_thumbnails_scalePic.jpg yields picture url p/a.jpg, while p/b.jpg, without that
		// suffix, yields an empty picture url.
		images.upload("p/a_thumbnails_scalePic.jpg,p/b.jpg,p/c.jpg");
		assertEquals("p/a.jpg", model.getValue("picurl", 0));
		assertEquals("", model.getValue("picurl", 1));
		// After remove(0, 2), p/b.jpg is the first image left.
		images.remove(0, 2);
		assertEquals("p/b.jpg", model.getValue("thumbnailurl", 0));
		// Before saving, previous finds no earlier execution and shows a message.
		view.getControl("btnprevious").click();
		assertTrue(view.getShown().contains("message: 已经是最初一个"));
		assertFalse(view.invokeOperation("save").isSuccess());
		assertTrue(view.getShown().contains("tip: 执行说明为空不能执行。"));
		model.setValue("description", "陈列完成");
		// Once it has images and a description, the save succeeds and the record reaches the
		// store.
		assertTrue(view.invokeOperation("save").isSuccess());
		assertTrue(DataStore.get().find("ocmem_marketcostexecute", model.getDataEntity().getPkValue()) != null);

		// The saved execution comes last for entry 50011, after 6001 and 6002, as the navigation
		// from 6001 shows.
		view.getControl("btnnext").click();
		assertTrue(view.getShown().contains("message: 已经是最后一个"));
		view.getControl("btnfirst").click();
		FormView first = FormView.newest();
		assertEquals(6001L, first.getModel().getDataEntity().getPkValue());
		first.getControl("btnprevious").click();
		assertTrue(first.getShown().contains("message: 已经是最初一个"));
		first.getControl("btnnext").click();
		assertEquals(6002L, FormView.newest().getModel().getDataEntity().getPkValue());
		first.getControl("btnlast").click();
		assertEquals(model.getDataEntity().getPkValue(), FormView.newest().getModel().getDataEntity().getPkValue());
		// Continue opens another new execution for the same entry.
		first.getControl("btncontinue").click();
		assertEquals("50011", FormView.newest().getFormShowParameter().getCustomParam("applyEntryId").toString());
		assertEquals(OperationStatus.ADDNEW, FormView.newest().getFormShowParameter().getStatus());

		// Entry 50012 has no stored executions, so first finds nothing.
		FormView none = newExecution("50012");
		none.getControl("btnfirst").click();
		assertTrue(none.getShown().contains("message: 已经是最初一个"));
	}
}
