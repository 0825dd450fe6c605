/*
 * Checks that each add-new button on the activity plan list opens its own plan form in a new main
 * tab owned by the list, and that the promotion plan opened this way carries its bill type.
 */
package kd.occ.ocmem.formplugin.activityplan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.occ.ocmem.formplugin.Forms;

class ActivityPlanListTest {

	@Test
	void l1AddNewButtonsOpenTheirPlanInANewTab() {
		Forms.data(null);
		FormView list = Forms.open("ocmem_activityplan_list");
		String[][] buttons = {{"addnew_sd", "ocmem_activityplan_std"}, {"addnew_pm", "ocmem_activityplan_prom"},
				{"addnew_rb", "ocmem_activityplan_rebate"}};
		for (String[] button : buttons) {
			list.itemClick(button[0]);
			// The last shown form is the one this click just opened.
			FormShowParameter shown = list.getShownForms().get(list.getShownForms().size() - 1);
			assertEquals(button[1], shown.getFormId());
			assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
			assertEquals(list.getPageId(), shown.getParentPageId());
			assertEquals(button[1], FormView.newest().getMetadata().getFormId());
		}
		// Index 1 is the form opened by the second button, the promotion plan, whose bill type
		// must be that kind's pk.
		FormView prom = list.getView(list.getShownForms().get(1).getPageId());
		assertEquals(1701519865057236992L, prom.getModel().getDataEntity().getDynamicObject("billtype").getPkValue());
	}
}
