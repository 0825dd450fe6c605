/*
 * Drives a mobile list of market cost application bills. A filter listener builds the list query
 * from date, search text, cost type, bill status and executor conditions, and it also writes the
 * count of matching bills into a label. Click handlers show or hide the date filter panel, reset
 * the dates, or open a selected bill's detail form or a customer form. Search text changes and
 * date changes refresh the list, so the filter listener runs again. The search text and the date
 * panel's visibility are kept in the page cache under "searchtxt" and "show", and the filter and
 * toggle code read them back on later requests.
 */
package kd.occ.ocmem.formplugin.cost.mobile;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.formplugin.base.OCMEMBillFormMobPlugin;
import kd.occ.ocmem.business.cost.CostAppFormHelper;
import kd.occ.ocmem.common.enums.BizBillStatusEnum;
import kd.occ.ocmem.common.util.ToExecFilterUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 费用申请 移动表单插件
 *
 */
public class CostApplyListMobFormPlugin extends OCMEMBillFormMobPlugin implements ClickListener, MobileSearchTextChangeListener {

	/**
	 * Keys of the controls that registerListener registers and click dispatches on; CACHE_TXT is
	 * the page cache key for the search text.
	 */
	private static final String DROP_DOWN_BUTTON = "dropdownbutton";
	private static final String CUSTOMER_BUTTON = "customerbutton";
	private static final String EXECUTE_TIME_FILTER = "excutetimefilter";
	private static final String RESETBUTTON = "resetbutton";
	private static final String COST_APPLY_INFO = "costapplyinfo";
	private static final String CACHE_TXT="searchtxt";
	private static final String ENTRY="entryentity";
	private static final String EXECUTOR = "executor";
    
	@Override
	public void initialize() {
		super.initialize();
		  // The listener runs on each load or refresh of the list, so every refresh recomputes the
		  // date, search and executor conditions.
		  BillList list = this.getControl("billlist");
	  	list.addSetFilterListener(new SetFilterListener(){
	  		public void setFilter(SetFilterEvent e){
	  		  // Any filters already on the event are kept, and the new conditions are appended
	  		  // after them.
	  		  List<QFilter> defaultFilter = e.getQFilters(); 
	          if (defaultFilter == null) {
	              defaultFilter = new ArrayList<>();
	          }
	          //执行人过滤与ancestorFilter为或的关系
	          QFilter executorFilter= getExecutorFilter();
	          // getDefaultFilter reads the dates from the model and the search text from the page
	          // cache as they stand at this moment.
	          QFilter filter = getDefaultFilter();
	          QFilter ancestorFilter = CostAppFormHelper.getMobSetFilterUpdate();
	          if (ancestorFilter != null) {
	        	  // With both filters present, bills where the user is an executor are added to
	        	  // the ancestor filter with OR, and executorFilter is changed in place. When the
	        	  // ancestor filter is null, no executor or ancestor condition is added at all.
	        	  if(executorFilter != null) {
	        		  executorFilter.or(ancestorFilter);
	        		  defaultFilter.add(executorFilter);
	        	  }else if(ancestorFilter.toString().equals("id = 888")) {
	        		  defaultFilter.add(new QFilter("id", "=", 888L));
	        	  }else {
	        		  defaultFilter.add(ancestorFilter);
	        	  }
	          }
	          defaultFilter.add(filter);
	          e.setQFilters(defaultFilter);
	          // The newest bill numbers come first, sorted on the billno value.
	          e.setOrderBy("billno desc");
	         // The count label is computed from the same filter list the list uses, so the number
	         // matches the rows shown, at the cost of one extra query per load.
	         statisticUnexecutoryBills(e.getQFilters());
	        }
	           
	    });
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		 // This runs on every bind, but the panel is hidden only once per page, guarded by the
		 // "show" cache key.
		 hiddenDateFilter();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[]{COST_APPLY_INFO,CUSTOMER_BUTTON, 
				DROP_DOWN_BUTTON, RESETBUTTON});
		
		// Search text changes arrive in click(MobileSearchTextChangeEvent) below.
		MobileSearch searchap = getView().getControl("mobilesearchap");
		searchap.addMobileSearchTextChangeListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control =(Control) evt.getSource();
		String key= control.getKey();
		if(DROP_DOWN_BUTTON.equals(key)) {
			openDateFilter();
		}else if(COST_APPLY_INFO.equals(key)) {
			openCostApplyDetail(evt);
		}else if(CUSTOMER_BUTTON.equals(key)) {
			openChooseCustomer();
		}else if(RESETBUTTON.equals(key)) {
			resetApplyDateFilter();
		}
		
	}
	
	private void resetApplyDateFilter(){
	    // Clears both dates; with either date empty, getDateFilter falls back to bills running on
	    // the current day.
	    getView().getControl("begindate").getModel().setValue("begindate","");
	    getView().getControl("enddate").getModel().setValue("enddate","");
	}
	
	//第一次打开日期筛选框隐藏
    private void hiddenDateFilter() {
        // A missing "show" entry means the first load; storing "disVisible" stops later binds from
        // hiding the panel again and gives openDateFilter its starting state.
        if(getPageCache().get("show")==null){
            Control control = this.getView().getControl(EXECUTE_TIME_FILTER);
            control.getView().setVisible(Boolean.FALSE, new String[] { "excutetimefilter" });
            getPageCache().put("show","disVisible");
        }
        
    }
	
	//统计列表的数量
	private void statisticUnexecutoryBills(List<QFilter> qFilter) {
		// Only the row count is used, so a single field is fetched, with the same conditions the
		// list applies.
		DynamicObjectCollection rs=  QueryServiceHelper.query("ocmem_marketcost_apply", "execstatus", qFilter.toArray(new QFilter[1]));
		Label control = this.getView().getControl("count");
		control.setText(String.valueOf(rs.size()));
	}
	
	/**
	 * 打开时间过滤框
	 * 
	 */
	private void openDateFilter() {
		 // Switches between the two cache states; any other value, including a missing key, hides
		 // the panel.
		 if("disVisible".equals(getPageCache().get("show"))){
             //setVisable
             this.getView().setVisible(Boolean.TRUE, new String[] { "excutetimefilter" });
             getPageCache().put("show","visible");
         }else{
             //setDisVisable
             this.getView().setVisible(Boolean.FALSE, new String[] { "excutetimefilter" });
             getPageCache().put("show","disVisible");
         } 
	}
	
	
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		if("begindate".equals(key) || "enddate".equals(key)) {
			Date beginDate = (Date) this.getModel().getValue("begindate");
			Date endDate = (Date) this.getModel().getValue("enddate");
			if(beginDate != null && endDate != null) {
				// Equal begin and end dates count as a valid one-day range.
				if(endDate.compareTo(beginDate)>=0) {
					BillList list = this.getControl("billlist");
					list.refresh();
				}else {
					this.getView().showTipNotification(ResManager.loadKDString("结束日期必须大于开始日期",
						"CostApplyListMobFormPlugin_0", "occ-ocmem-formplugin",new Object[0]),1000);
					// Only the field that just changed is cleared, so the other date stays;
					// setDataChanged(false) keeps the clearing from marking the form as modified.
					this.getModel().setValue(key,null);
					this.getModel().setDataChanged(false);
				}
			}else {
				// With one or both dates empty the list still refreshes, and getDateFilter applies
				// the current-day condition.
				BillList list = this.getControl("billlist");
				list.refresh();
			}
		}
	}
	
	private void openCostApplyDetail(EventObject evt) {
		Control control =(Control) evt.getSource();
		IClientViewProxy cvp = control.getView().getService(IClientViewProxy.class);
		// The list's client view state holds the selected rows; the first value of the first
		// selected row is used as the bill key, and nothing opens when nothing is selected.
		LinkedHashMap  objMap = (LinkedHashMap)cvp.getViewState("billlist");
		List selDatas = (List)objMap.get("selDatas");
		if(selDatas != null && selDatas.size()>0) {
			List objs = (List) selDatas.get(0);
			if(objs != null && objs.size()>0) {
				Object pk=  objs.get(0);
				// 构造显示参数，移动端打开需要构造MobileBillShowParameter
				MobileBillShowParameter param = new MobileBillShowParameter();
				param.getOpenStyle().setShowType(ShowType.Floating);
				param.getOpenStyle().setTargetKey(pk.toString());
				// 根据设置的billStatus状态打开单据，此处单据打开时，只进行显示操作
				param.setBillStatus(BillOperationStatus.VIEW);
				param.setStatus(OperationStatus.VIEW);
				param.setPkId(pk);
				param.setFormId("ocmem_mc_apply_detailmob");
				Map<String,Object> params = new HashMap<String, Object>();
				// The detail form gets the key both as its pk and as the "applyid" custom
				// parameter.
				params.put("applyid", pk);
				param.setCustomParams(params);
				this.getView().showForm(param);
			}
		}
	}
	
	private void openChooseCustomer() {
		MobileFormShowParameter param = new MobileFormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Floating);
		param.setFormId("ocmem_cust_list_stamob");
		param.setStatus(OperationStatus.ADDNEW);
		Date beginDate = (Date) this.getModel().getValue("begindate");
		Date endDate = (Date) this.getModel().getValue("enddate");

		// The current date range is passed to the customer form, as nulls when no date is set.
		param.setCustomParam("beginDate", beginDate);
		param.setCustomParam("endDate", endDate);
		
		this.getView().showForm(param);	
	}
	@Override
	public void click(MobileSearchTextChangeEvent e) {
		String searchtxt= e.getText();
		 // The trimmed text is cached because the filter listener reads it from the page cache
		 // during the refresh that follows.
		 getPageCache().put(CACHE_TXT,searchtxt.trim());
		 BillList list = this.getControl("billlist");
		 list.refresh();
	}

	@Override
	/**
	 * 获取默认过滤条件
	 */
	protected QFilter getDefaultFilter() {
		// Starts from the date condition; every later condition is added to this same object with
		// AND.
		QFilter filter=getDateFilter();
		filter.and(ToExecFilterUtil.getCostTypeFilter());
		String searchtxt= getPageCache().get(CACHE_TXT);
		//搜索过滤赋值
		if((null!=searchtxt)&&(StringUtils.isNotBlank(searchtxt.trim()))){
		    // For the input "ab" the pattern is "%ab%", a contains-match used for all three fields
		    // below.
		    String likeValue = "%" + searchtxt + "%";
			QFilter qFilter = new QFilter("name","like", likeValue);
			// Expense types are matched by name first, and their ids then become an IN condition
			// on the bill's expensetype.
			DynamicObject[] expenseTypeList = BusinessDataServiceHelper.load("ocdbd_expensetype", "id,number,name", qFilter.toArray());
			
			Set<Object> set = new HashSet<Object>(expenseTypeList.length);
			for (int i = 0; i < expenseTypeList.length; i++) {
				DynamicObject expensetype =  expenseTypeList[i];
				set.add(expensetype.getPkValue());
			}
			// A bill matches the search when its expense type, its order channel name or its bill
			// number matches.
			QFilter searchFilter = new QFilter("expensetype","in",set);
			searchFilter.or(new QFilter("orderchannel.name","like", likeValue));
			searchFilter.or(new QFilter("billno","like", likeValue));
			filter.and(searchFilter);
		}
		
		//过滤显示状态为已审批,部分使用
		QFilter statusFilter =new QFilter("billstatus","=",BizBillStatusEnum.AUDIDPASS.getValue());//已审批
		statusFilter.or(new QFilter("billstatus","=",BizBillStatusEnum.PARTREFUND.getValue()));//部分使用
		filter.and(statusFilter);
		
		return filter;
	}

	/**
	 * 执行人过滤
	 * @return QFilter
	 */
	private QFilter getExecutorFilter() {
		getDefaultFilter();
		// Every cost application bill is loaded, because the id condition holds for all of them,
		// and each bill's entry executors are checked in memory against the current user.
		QFilter filter = new QFilter("id", "is not null", null);
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		List<Long> ids = new ArrayList<Long>();
		DynamicObject[] billList = BusinessDataServiceHelper.load("ocmem_marketcost_apply",
				"id,number,name,entryentity.id,entryentity.executor ",filter.toArray());
		if(billList!= null && billList.length> 0) {
			for(int i= 0;i< billList.length; i++) {
				DynamicObjectCollection entryCollection = (DynamicObjectCollection) billList[i].get("entryentity");
				Long id= (Long) billList[i].get("id");
				entryLoop:
				for(int j =0; j<  entryCollection.size(); j++) {
					Object executor= entryCollection.get(j).get(EXECUTOR);
					// executor holds a collection of base data references, and fbasedataid_id is
					// the id of each referenced user.
					if(executor instanceof DynamicObjectCollection ) {
						DynamicObjectCollection executorCollection= (DynamicObjectCollection) executor;
						for(int k= 0; k < executorCollection.size();k++) {
							Long eachExecutorId =(Long) executorCollection.get(k).get("fbasedataid_id");
							if(eachExecutorId.equals(userId)) {
								ids.add(id);
								// Leaving the entry loop after the first match adds each bill id
								// at most once.
								break entryLoop;
							}
						}
					}
				}
			}	
		}
		
		if(ids.size() > 0) {
			return new QFilter("id", "in", ids);
		}else {
			// Null tells the filter listener that the user is an executor on no bill.
			return null;
		}
		
		
	}

	/**
	 * 时间过滤
	 * @return
	 */
	private QFilter getDateFilter() {
		QFilter filter = new QFilter("id", "is not null", null);
		Date beginDate = (Date) this.getModel().getValue("begindate");
		Date endDate = (Date) this.getModel().getValue("enddate");	
		// With both dates set, a bill matches when it starts inside the range, or starts on or
		// before the range start and is still running then. Example: for Mar 1–Mar 10, a bill
		// running Mar 3–Apr 1 matches the first branch and one running Feb 20–Mar 5 matches the
		// second, but one running Feb 1–Feb 28 does not match.
		if(null!=beginDate&&null!=endDate) {	
			QFilter f1 = new QFilter("begindate", ">=", beginDate);
			f1.and("begindate", "<=", endDate);
			QFilter f2 = new QFilter("begindate", "<=", beginDate);
			f2.and("enddate", ">=", beginDate);
			filter.and(f1.or(f2));
		
		}else{
			// Without a full range, only bills whose begin and end dates cover the value
			// DateUtil.getDayFirst returns for now are kept.
			Date date = new Date();
			date = DateUtil.getDayFirst(date);
			filter.and("begindate", "<=", date);
			filter.and("enddate", ">=", date);
		}
		return filter;
	}

	
	
}
