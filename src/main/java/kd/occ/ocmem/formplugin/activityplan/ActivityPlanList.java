/*
 * Maps three toolbar item keys to three bill form ids and opens the matching form in a new main
 * tab, with this list as its parent page. The base class handles the click first, and any other
 * key does nothing more here.
 */
package kd.occ.ocmem.formplugin.activityplan;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;

import org.apache.commons.lang.StringUtils;

public class ActivityPlanList extends OcbaseListPlugin {

    /**
     * Each addnew_ key is paired with the form id declared just below it, and itemClick relies on
     * these pairs.
     */
    private static final String BTN_ADDNEW_SD = "addnew_sd";
    private static final String FORM_STD = "ocmem_activityplan_std";

    private static final String BTN_ADDNEW_PM = "addnew_pm";
    private static final String FORM_PM = "ocmem_activityplan_prom";

    private static final String BTN_ADDNEW_RB = "addnew_rb";
    private static final String FORM_RB = "ocmem_activityplan_rebate";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_ADDNEW_SD:
                showBillForm(FORM_STD);
                break;
            case BTN_ADDNEW_PM:
                showBillForm(FORM_PM);
                break;
            case BTN_ADDNEW_RB:
                showBillForm(FORM_RB);
                break;
            default:
                break;
        }
    }

    private void showBillForm(String formId) {
        if (StringUtils.isNotEmpty(formId)) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(formId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Setting the parent page id ties the opened bill to this list view.
            showParameter.setParentPageId(this.getView().getPageId());
            this.getView().showForm(showParameter);
        }
    }
}
