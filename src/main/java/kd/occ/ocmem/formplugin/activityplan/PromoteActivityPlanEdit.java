/*
 * Sets the bill type of each newly created bill to a fixed record id, after the base class has
 * prepared the new data.
 */
package kd.occ.ocmem.formplugin.activityplan;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

public class PromoteActivityPlanEdit extends OcbaseBillPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getView().getModel();
        model.setValue("billtype", 1701519865057236992L); // 促销活动计划单据类型
    }
}
