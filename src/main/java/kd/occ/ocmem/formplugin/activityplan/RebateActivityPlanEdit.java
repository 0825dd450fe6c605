/*
 * Each new bill is given a fixed bill type record id once the base class has finished preparing
 * its new data.
 */
package kd.occ.ocmem.formplugin.activityplan;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

public class RebateActivityPlanEdit extends OcbaseBillPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getView().getModel();
        model.setValue("billtype", 1701525883573221376L); // 返利活动计划单据类型
    }
}
