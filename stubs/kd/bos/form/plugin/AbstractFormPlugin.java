// Stand-in for the host platform: the base of form plugins: the events a view raises, in the order it raises them, and its helpers.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.bill.events.LocateEvent;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.mvc.form.FormView;

public abstract class AbstractFormPlugin implements ClickListener, ItemClickListener {

	private IFormView view;

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	protected <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	protected PageCache getPageCache() {
		// This stub casts the view to FormView, so any other IFormView fails with a
		// ClassCastException, while the platform's plugin asks the view itself for its page cache.
		return ((FormView) view).getPageCache();
	}

	public void addClickListeners(String... keys) {
		for (String key : keys) {
			getControl(key).addClickListener(this);
		}
	}

	public void addItemClickListeners(String... keys) {
		for (String key : keys) {
			((Toolbar) getControl(key)).addItemClickListener(this);
		}
	}

	public void initialize() {
	}

	public void registerListener(EventObject e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void afterCopyData(EventObject e) {
	}

	public void beforeBindData(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}

	public void afterAddRow(AfterAddRowEventArgs e) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
	}

	public void closedCallBack(ClosedCallBackEvent e) {
	}

	@Override
	public void click(EventObject evt) {
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
	}

	public void locate(LocateEvent e) {
	}

	public void customEvent(CustomEventArgs e) {
	}
}
