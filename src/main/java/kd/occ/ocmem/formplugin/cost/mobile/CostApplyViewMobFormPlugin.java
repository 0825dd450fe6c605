/*
 * Handles clicks on a mobile cost application view where each entry row can show embedded cost
 * execution forms. The first click on a row's execute label embeds a new execution edit form in a
 * panel inserted into the "cardentrycostexec" container, and the next click saves that form. The
 * expand button embeds one view form for each existing execution bill of the row. Page ids of the
 * embedded forms are kept in the page cache under "costExecMap" as JSON keyed by the entry key and
 * then by execution id or "ADDNEW"; the get, put and remove helpers parse and rewrite that whole
 * JSON on each call.
 */
package kd.occ.ocmem.formplugin.cost.mobile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.occ.ocbase.common.util.memutil.OCMEMFilterUtil;
import kd.occ.ocbase.formplugin.base.OCMEMBillFormMobPlugin;

import net.sf.json.JSONObject;

/**
 *费用申请 移动表单插件
 *
 */
public class CostApplyViewMobFormPlugin extends OCMEMBillFormMobPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		addClickListeners(new String[]{"tblexec","btneditshop","cardentrycostexec","btnexpand","btnshrink"});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control)evt.getSource();
		String key = control.getKey();
		if("tblexec".equals(key)) {
			tblExec_click(control);
		}else if("btneditshop".equals(key)) {
			// Makes the execute label unclickable on the client only; the model is not changed.
			IClientViewProxy cvp = control.getView().getService(IClientViewProxy.class);
			cvp.setFieldProperty("tblexec", "clickable", Boolean.FALSE);
		}else if("btnexpand".equals(key)) {
			this.btnexpand_click(control);
		}else if("btnshrink".equals(key)) {
			this.btnShrink_click(control);
		}
	}
	protected void btnShrink_click(Control control) {
		//收起
		IClientViewProxy cvp = control.getView().getService(IClientViewProxy.class);
		LinkedHashMap  objMap = (LinkedHashMap)cvp.getViewState("entryentity");
		Integer row = (Integer) objMap.get("row");
		Object pk = this.getModel().getEntryRowEntity("entryentity", row).getPkValue();
		
		JSONObject json = this.getCardCostExecPageIdJSONObject(pk);
		if(json == null ) {
			return;
		}
	}
	
	/**
	 * 展开执行单
	 * @param control
	 */
	protected void btnexpand_click(Control control) {
		IClientViewProxy cvp = control.getView().getService(IClientViewProxy.class);
		// The entryentity client view state holds the clicked row index, which picks the entry
		// whose key links execution bills through costapplyentry.
		LinkedHashMap  objMap = (LinkedHashMap)cvp.getViewState("entryentity");
		Integer row = (Integer) objMap.get("row");
		Object pk = this.getModel().getEntryRowEntity("entryentity", row).getPkValue();
		DynamicObject[] executions = BusinessDataServiceHelper.load("ocmem_marketcostexecute", "id,number,name", OCMEMFilterUtil.getQFilter("costapplyentry",pk));
		//获取根容器控件
		Container cardentrycostexec = this.getView().getControl("cardentrycostexec");
		
		for(int i=0;i<executions.length;i++) {
			DynamicObject execution = executions[i];
			// Each execution gets its own panel, keyed by the execution id and inserted at the
			// entry's row index, before its form is shown into the container.
			FlexPanelAp flexAp = new FlexPanelAp();
			flexAp.setKey(execution.getPkValue().toString());
			ArrayList controls = new ArrayList<>();
			controls.add(flexAp.createControl());
			cardentrycostexec.insertControls(row, controls);
			// The page id is stored under the execution id, so it can be found again for this
			// entry.
			String pageid = showViewForm(ShowType.InContainer,execution.getPkValue());
			putCardCostExecPageId(pk,execution.getPkValue(),pageid);
			IFormView view = this.getView().getView(pageid);
			// sendFormAction sends the child view's pending client actions along with this
			// response.
			this.getView().sendFormAction(view);
		}
	}
	/**
	 * 弹出执行单界面
	 * @param showType
	 */
	private String showViewForm(ShowType showType,Object id) {
		// 构造显示参数，移动端打开需要构造MobileBillShowParameter
		MobileBillShowParameter param = new MobileBillShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.getOpenStyle().setTargetKey(id.toString());
		// Opens the execution bill read-only by its own id, and the "applyid" parameter carries
		// that same execution id.
		param.setStatus(OperationStatus.VIEW);
		param.setPkId(id);
		param.setFormId("ocmem_costexecute_editmob");
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("applyid", id);
		param.setCustomParams(params);
		this.getView().showForm(param);
		return param.getPageId();
	}
	/**
	 * 执行单提交操作
	 * @param control
	 */
	protected void tblExec_click(Control control) {
		IClientViewProxy cvp = control.getView().getService(IClientViewProxy.class);
		LinkedHashMap  objMap = (LinkedHashMap)cvp.getViewState("entryentity");
		Integer row = (Integer) objMap.get("row");
		Label tblexec = (Label) control;
		Object pk = this.getModel().getEntryRowEntity("entryentity", row).getPkValue();
		//获取根容器控件
		Container cardentrycostexec = this.getView().getControl("cardentrycostexec");
		String pageid = getCardCostExecPageId(pk,"ADDNEW");
		// No cached page, or a page id whose view no longer exists, starts the add step; otherwise
		// the click is the submit step.
		if(StringUtils.isEmpty(pageid) || this.getView().getView(pageid) == null) {
			// The label changes to the submit text, so the next click on it saves the embedded
			// form.
			tblexec.setText(ResManager.loadKDString("提交","CostApplyViewMobFormPlugin_0", "occ-ocmem-formplugin",new Object[0]));
			//控制执行视图界面显示
			FlexPanelAp flexAp = new FlexPanelAp();
			flexAp.setKey(pk.toString());
			ArrayList controls = new ArrayList<>();
			controls.add(flexAp.createControl());
			cardentrycostexec.insertControls(row, controls);
			pageid = showForm(ShowType.InContainer,pk);
			IFormView view = this.getView().getView(pageid);
			this.getView().sendFormAction(view);
			// Stored only after the form is shown, under "ADDNEW" because the new execution has no
			// id yet.
			putCardCostExecPageId(pk,"ADDNEW",pageid);
		}else {
			IFormView view = this.getView().getView(pageid);
			
			// Runs the embedded form's own save; on failure the form stays open and the cached
			// page id stays in place, so another click tries again.
			OperationResult result = view.invokeOperation("save");			
			//toast结果
			if(result.isSuccess()){
			    result.setMessage(ResManager.loadKDString("提交成功。","CostApplyViewMobFormPlugin_1", "occ-ocmem-formplugin",new Object[0]));
            }
			this.getView().showOperationResult(result, "save");
			
			
			if(result.isSuccess()) {
				tblexec.setText(ResManager.loadKDString("执行","CostApplyViewMobFormPlugin_2", "occ-ocmem-formplugin",new Object[0]));
				// On success the form is closed, the close is sent to the client, and the "ADDNEW"
				// slot is removed so the next click embeds a fresh form.
				view.close();
				this.getView().sendFormAction(view);
				removeCardCostExecPageId(pk,"ADDNEW");
			}
		}
		
	}
	protected JSONObject getCardCostExecPageIdJSONObject(Object pk) {
		String costExecMapJSON = getPageCache().get("costExecMap");
		JSONObject totalExecJson = null;
		// A missing or empty cache starts from an empty object, so the result is null when nothing
		// is stored for the entry.
		if(!StringUtils.isEmpty(costExecMapJSON)) {
			totalExecJson = JSONObject.fromObject(costExecMapJSON);
		}else {
			totalExecJson = new JSONObject();
		}
		String pkValue = pk.toString();
		JSONObject jsonObject = totalExecJson.optJSONObject(pkValue);
		
		if(jsonObject != null) {
			return jsonObject;
		}
		return null;
	}
	protected String getCardCostExecPageId(Object pk,Object costExecPk) {
		String costExecMapJSON = getPageCache().get("costExecMap");
		JSONObject totalExecJson = null;
		if(!StringUtils.isEmpty(costExecMapJSON)) {
			totalExecJson = JSONObject.fromObject(costExecMapJSON);
		}else {
			totalExecJson = new JSONObject();
		}
		String pkValue = pk.toString();
		JSONObject jsonObject = totalExecJson.optJSONObject(pkValue);
		
		if(jsonObject != null) {
			// A null execution id looks up the "ADDNEW" slot.
			String key = costExecPk!=null ? costExecPk.toString() : "ADDNEW";
			return jsonObject.containsKey(key) ? jsonObject.getString(key) : null;
		}
		return null;
	}
	
	protected void removeCardCostExecPageId(Object pk,Object costExecPk) {
		String costExecMapJSON = getPageCache().get("costExecMap");
		JSONObject totalExecJson = null;
		if(!StringUtils.isEmpty(costExecMapJSON)) {
			totalExecJson = JSONObject.fromObject(costExecMapJSON);
		}else {
			totalExecJson = new JSONObject();
		}
		String pkValue = pk.toString();
		JSONObject jsonObject = totalExecJson.optJSONObject(pkValue);
		
		JSONObject json = null;
		if(jsonObject != null) {
			json = jsonObject;
		}else {
			json = new JSONObject();
		}
		// The entry's object is written back even if it held nothing, so an empty object can
		// remain for that entry.
		json.remove(costExecPk);
		totalExecJson.put(pkValue, json);
		
		getPageCache().put("costExecMap", totalExecJson.toString());
	}
	protected void putCardCostExecPageId(Object pk,Object costExecPk,String pageid) {
		String costExecMapJSON = getPageCache().get("costExecMap");
		JSONObject totalExecJson = null;
		if(!StringUtils.isEmpty(costExecMapJSON)) {
			totalExecJson = JSONObject.fromObject(costExecMapJSON);
		}else {
			totalExecJson = new JSONObject();
		}
		String pkValue = pk.toString();
		JSONObject jsonObject = totalExecJson.optJSONObject(pkValue);
		
		JSONObject json = null;
		if(jsonObject != null) {
			json = jsonObject;
		}else {
			json = new JSONObject();
		}
		// Any page id already under the same key is overwritten, and the whole JSON is serialized
		// back because the page cache stores strings.
		json.put(costExecPk,pageid);
		
		totalExecJson.put(pkValue, json);
		
		getPageCache().put("costExecMap", totalExecJson.toString());
	}
	/**
	 * 显示执行单修改界面
	 * @param showType
	 */
	private String showForm(ShowType showType,Object targetKey) {
		// 构造显示参数，移动端打开需要构造MobileBillShowParameter
		MobileBillShowParameter param = new MobileBillShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.getOpenStyle().setTargetKey(targetKey.toString());
		// Unlike showViewForm, no pk or status is set here; the form gets the entry key as
		// "applyEntryId".
		param.setFormId("ocmem_costexecute_editmob");
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("applyEntryId", targetKey);
		param.setCustomParams(params);
		this.getView().showForm(param);
		return param.getPageId();
	}
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		// The label shows the number of entry rows, or zero when there are none.
		DynamicObjectCollection col = this.getModel().getEntryEntity("entryentity");
		Label labelentryqty = this.getControl("labelentryqty");
		labelentryqty.setText(String.valueOf(col.size()));
	}
}
