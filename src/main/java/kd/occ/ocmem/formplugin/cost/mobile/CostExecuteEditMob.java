/*
 * Records the execution of one marketing cost application entry on mobile. After data binding it
 * fills header labels from the linked application entry, creator, creation time, execution address
 * and device, and rebuilds the image list from the "entryentity" rows. Outside view mode it asks
 * the client for a location and device message; the replies are handled by locate and customEvent,
 * which write execaddress and execdevice. Image upload and remove events add or delete
 * "entryentity" rows. Save is cancelled while images or description are missing, and the
 * navigation buttons open sibling executions of the same application entry in view mode.
 */
package kd.occ.ocmem.formplugin.cost.mobile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.bill.events.LocateEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OCMEMBillFormMobPlugin;
import kd.occ.ocmem.business.cost.CostAppFormHelper;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

/**
 * 营销费用执行编辑
 */
public class CostExecuteEditMob extends OCMEMBillFormMobPlugin {
	public static final Log logger = LogFactory.getLog(CostExecuteEditMob.class);
	/**
	 * When true, afterBindData stops right after the super call, so no labels, image list,
	 * location or device request are set up.
	 */
	protected boolean isTest = false;

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		if (isTest) {
			return;
		}
		initHead();

		/* 附件初始化 */
		CostAppFormHelper.initImgList(this.getView(), this.getModel(), "execimagelist", "entryentity");

		// 获取界面状态
		OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
		logger.info("OperationStatus:" + opStatus);
		// 查看时，不获取地址，重定位
		if (opStatus.toString().equals(OperationStatus.VIEW.toString())) {
			this.getView().setEnable(false, "execimagelist", "description");
		} else {
			// 重定位
			((IMobileView) getView()).locate();
			// Both requests run asynchronously: the location reply arrives in locate(LocateEvent),
			// and the device reply is handled in customEvent under the event name getDevicedMsg; a
			// failure to send the command is only logged.
			try {
				logger.info("go to callYZJApi ------");
				Map<String, Object> data = new HashMap<>();
				data.put("method", "getDevicedMsg");
				this.getView().executeClientCommand("callYZJApi", new Object[] { data });
			} catch (Exception e2) {
				logger.info("fail to callYZJApi ------");
			}
		}

	}

	/**
	 * 重写重定位方法
	 */
	@Override
	public void locate(LocateEvent e) {
		super.locate(e);
		logger.info("go in locate ------");
		// A null location leaves execaddress unchanged and only shows a 3000 ms tip.
		if (e.getMobLocation() != null) {
			logger.info("locate getAddressdetail = " + e.getMobLocation().getAddressdetail());
			// 将定位信息赋值给执行地址字段
			this.getModel().setValue("execaddress", e.getMobLocation().getAddressdetail());

			// 获取界面状态
			OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
			logger.info("OperationStatus:" + opStatus);
			// The visible address label is refreshed only outside view status; the model value is
			// written in both cases.
			if (!opStatus.toString().equals(OperationStatus.VIEW.toString())) {
				logger.info("is view:" + opStatus);
				// 设置页面表现的执行地址值
				Label lb = this.getControl("lb_execaddress");
				lb.setText((String) this.getModel().getValue("execaddress"));
			}

		} else {
			// 提示信息
			this.getView().showTipNotification(ResManager.loadKDString("未获取到手机定位信息。", "CostExecuteEditMob_0",
					"occ-ocmem-formplugin", new Object[0]), 3000);
			logger.info("do not get MobLocation ------");
		}
	}

	/**
	 * 初始化界面头部信息
	 */
	private void initHead() {
		// Labels are filled from model values only; the cost entry's item, shop and bill are
		// reloaded or queried by primary key to read names that the bound reference may not carry.
		IDataModel model = getModel();

		DynamicObject costEntry = (DynamicObject) model.getValue("costapplyentry");
		// The instanceof test is also false for null, so without a cost entry the method returns
		// here and the creator, date, address and device labels are not filled either.
		if (!(costEntry instanceof DynamicObject)) {
			return;
		} else {
			// 商品名称
			DynamicObject item = costEntry.getDynamicObject("iteminfo");
			// An item without a name leaves both the item-name and model-number labels untouched.
			if (item == null || item.get("name") == null) {
			} else {
				Label lb = this.getControl("label_itemname");
				lb.setText(item.getString("name"));
				// 单品名
				DynamicObject modelnum = QueryServiceHelper.queryOne("ocdbd_iteminfo", "modelnum",
						new QFilter("id", "=", item.getPkValue()).toArray());

				// The model number comes from a separate query of ocdbd_iteminfo filtered by the
				// item's primary key.
				if (modelnum == null || modelnum.getString("modelnum") == null) {
				} else {
					Label lbu = this.getControl("label_modelnum");
					lbu.setText(modelnum.getString("modelnum"));
				}
			}
			// 门店
			DynamicObject shopObj = costEntry.getDynamicObject("shop");
			if (shopObj != null) {
				// The shop is reloaded as an ocdbd_channel object to read its name; a missing
				// record leaves the label blank.
				DynamicObject shop = BusinessDataServiceHelper.loadSingle(shopObj.getPkValue(), "ocdbd_channel");
				if (shop != null) {
					Label lb = this.getControl("label_shopname");
					lb.setText(shop.getString("name"));
				}
			}
			// 费用申请单--营销费用类型
			DynamicObject bill = costEntry.getDynamicObject("bill");
			if (bill != null) {
				// The bill is reloaded as ocmem_marketcost_apply so that the reference path
				// expensetype.name can be read.
				bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "ocmem_marketcost_apply");
				Label lb = this.getControl("label_costtype");
				lb.setText(bill.getString("expensetype.name"));
			}
		}

		// 申请录入--申请人
		DynamicObject user = (DynamicObject) model.getValue("creator");
		if (user != null) {
			Label lb = this.getControl("lb_creator");
			lb.setText(user.getString("name"));
		}
		// 申请录入--申请日期
		Date date = (Date) model.getValue("createtime");
		if (date != null) {
			// Shows seconds with a 24-hour clock, e.g. 14:05:09 rather than 2:05:09 PM.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Label lb = this.getControl("lb_createtime");
			lb.setText(sdf.format(date));
		}

		// 执行录入--执行地址
		logger.info((String) model.getValue("execaddress"));
		Label lbaddress = this.getControl("lb_execaddress");
		lbaddress.setText((String) model.getValue("execaddress"));
		// 执行录入--执行设备
		logger.info((String) model.getValue("execdevice"));
		Label lbdevice = this.getControl("lb_execdevice");
		lbdevice.setText((String) model.getValue("execdevice"));

	}

	/**
	 * 移除上传图片
	 * 
	 * @param evt
	 */
	private void removeImages(UploadEvent evt) {
		logger.info("remove");
		Object[] indexes = evt.getIndexes();
		// Rows are deleted from the last index down, so each deletion leaves the lower indexes in place.
		for (int i = indexes.length - 1; i >= 0; i--) {
			// Indexes arrive as objects and are parsed from their string form; e.g. indexes 1 and
			// 3 delete row 3 first, then row 1.
			int index = Integer.parseInt(indexes[i].toString());
			getModel().deleteEntryRow("entryentity", index);
		}

		/* 附件初始化 */
		CostAppFormHelper.initImgList(this.getView(), this.getModel(), "execimagelist", "entryentity");
	}

	/**
	 * 新增上传图片
	 * 
	 * @param evt
	 */
	private void uploadImage(UploadEvent evt) {

		logger.info("upload");
		// msg collects a trace of every step and is logged once in finally, so a partial trace is
		// still written when an exception stops the loop.
		StringBuilder msg = new StringBuilder();

		try {
			msg.append("memUpload:start").append("\t\n");
			Object[] urls = evt.getUrls();

			msg.append("urls : ").append(Arrays.toString(urls)).append("\t\n");
			// Only the first element of urls is read; it may hold several comma-separated URLs,
			// each getting its own row.
			String url = urls[0].toString();

			String[] urllist = url.split(",");

			msg.append("urllist : ").append(Arrays.toString(urllist)).append("\t\n");
			msg.append("urllist.length : ").append(urllist.length).append("\t\n");
			for (int i = 0; i < urllist.length; ++i) {
				String eurl = urllist[i];

				// 创建缩略图行
				int index = getModel().createNewEntryRow("entryentity");

				msg.append("setValue thumbnailurl: eurl=").append(eurl).append(", index = ").append(index)
						.append("\t\n");
				// 设置url
				getModel().setValue("thumbnailurl", eurl, index);

				// The full-size URL is the thumbnail URL with the "_thumbnails_scalePic" marker
				// cut out, e.g. "a/b_thumbnails_scalePic.jpg" splits into "a/b" and ".jpg" and
				// becomes "a/b.jpg"; without the marker picurl stays unset for that row.
				String[] eurls = eurl.split("_thumbnails_scalePic");

				msg.append("eurls : ").append(Arrays.toString(eurls)).append("\t\n");
				if (eurls != null && eurls.length >= 2) {
					// 拼接出大图路径
					String bigimurl = eurls[0] + eurls[1];
					msg.append("setValue picurl: bigimurl=").append(bigimurl).append(", index = ").append(index)
							.append("\t\n");
					getModel().setValue("picurl", bigimurl, index);
				}
			}
			// The cache is updated after all rows are added and before the image list is rebuilt
			// from them.
			getModel().updateCache();

			/* 附件初始化 */
			CostAppFormHelper.initImgList(this.getView(), this.getModel(), "execimagelist", "entryentity");
		} catch (Exception e) {
			msg.append("Exception : ").append(e.getMessage()).append("\t\n");
			logger.error(e.getMessage());
		} finally {
			msg.append("memUpload:end").append("\t\n");
			logger.info(msg.toString());
		}

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// These five buttons are routed by key in click.
		this.addClickListeners("btnprevious", "btnfirst", "btnnext", "btnlast", "btncontinue");

		// 绑定上传事件
		ImageList imageList = this.getControl("execimagelist");
		// Upload and remove are both redirected to methods that change "entryentity" rows and
		// rebuild the image list; afterUpload only logs and defers to the default.
		imageList.addUploadListener(new UploadListener() {

			@Override
			public void remove(UploadEvent evt) {
				// 图片移除操作
				removeImages(evt);

			}

			@Override
			public void afterUpload(UploadEvent evt) {
				logger.info("afterUpload");
				UploadListener.super.afterUpload(evt);
			}

			@Override
			public void upload(UploadEvent evt) {

				uploadImage(evt);
			}
		});

	}

	/**
	 * 保存操作前进行
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		// Only the "save" operation is checked; every other key passes through unchanged.
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		switch (key) {
		case "save":
			// The image check runs before the description check, so only the first failure is
			// shown, as a 2000 ms tip, and the operation is cancelled.
			if (this.isPicEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("图片为空不能执行。", "CostExecuteEditMob_1",
						"occ-ocmem-formplugin", new Object[0]), 2000);
				e.setCancel(true);
				return;
			}
			if (this.isDescriptionEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("执行说明为空不能执行。", "CostExecuteEditMob_2",
						"occ-ocmem-formplugin", new Object[0]), 2000);
				e.setCancel(true);
				return;
			}

			// After validation the image view state is read and new location and device requests
			// are sent; their replies are handled by locate and customEvent, not within this
			// method.
			savePicListToModel();

			// 重定位
			((IMobileView) getView()).locate();
			try {
				logger.info("go to callYZJApi ------");
				Map<String, Object> data = new HashMap<>();
				data.put("method", "getDevicedMsg");
				this.getView().executeClientCommand("callYZJApi", new Object[] { data });
			} catch (Exception e2) {
				logger.info("fail to callYZJApi ------");
			}

			break;
		default:
			break;
		}
	}

	/**
	 * 判断执行说明是否为空。
	 * 
	 * @return true 为空，false 不为空
	 */
	private boolean isDescriptionEmpty() {
		String description = (String) this.getModel().getValue("description");

		// Null, empty and whitespace-only descriptions all count as empty.
		return StringUtils.isBlank(description);
	}

	/**
	 * 判断图片是否为空。
	 * 
	 * @return true 为空 false 不为空
	 */
	private boolean isPicEmpty() {

		// Emptiness is judged by the number of "entryentity" rows, which the upload and remove
		// handlers keep in step with the image list.
		return this.getModel().getEntryEntity("entryentity").size() == 0;
	}

	/**
	 * 工具栏按钮点击前事件
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);

	}

	/*
	 * 读取图片控件视图状态
	 */
	public void savePicListToModel() {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.getViewState("execimagelist");

	}

	/**
	 * 数据绑定前事件
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

	}

	/**
	 * 按钮点击事件
	 */
	@Override
	public void click(EventObject evt) {

		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// Keys not listed here are ignored.
		switch (key) {
		case "btnfirst":
			this.queryFirst();
			break;
		case "btnprevious":
			this.queryPrevious();
			break;
		case "btnnext":
			this.queryNext();
			break;
		case "btnlast":
			this.queryLast();
			break;
		case "btncontinue":
			this.continueExe();
			break;
		default:
		}
	}

	/**
	 * 新增执行
	 */
	private void continueExe() {
		// Opens a new floating execution form for the same application entry; its
		// afterCreateNewData reads applyEntryId and loads the entry.
		DynamicObject costEntry = ((DynamicObject) this.getModel().getValue("costapplyentry"));
		// 携带实体单Id
		Object entryId = costEntry.getPkValue();

		MobileBillShowParameter param = new MobileBillShowParameter();
		// 携带实体单Id
		param.setCustomParam("applyEntryId", entryId);
		param.getOpenStyle().setShowType(ShowType.Floating);

		param.setFormId("ocmem_costexecute_editmob");
		this.getView().showForm(param);
	}

	/**
	 * 新增时设置编码名称
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// Number and name come from two separate clock reads, so they can differ by a millisecond.
		this.setValue("number", String.valueOf(System.currentTimeMillis()));
		this.setValue("name", String.valueOf(System.currentTimeMillis()));

		Object applyEntryId = this.getView().getFormShowParameter().getCustomParam("applyEntryId");

		// Without applyEntryId the cost entry stays empty, and initHead later returns before
		// filling any label.
		if (applyEntryId != null) {
			DynamicObject costApplyEntry = BusinessDataServiceHelper.loadSingle(applyEntryId,
					"ocmem_mcostapply_entry");
			this.setValue("costapplyentry", costApplyEntry);
		}

	}

	/**
	 * 前单
	 */
	private void queryPrevious() {
		Object pk = this.getModel().getValue("id");
		List<Object> pkList = this.getExecuteList();
		int index = pkList.indexOf(pk);
		// A new execution is not in the list yet (index -1) and has no previous one.
		if (index <= 0) {
			this.getView().showMessage(ResManager.loadKDString("已经是最初一个", "CostExecuteEditMob_3",
					"occ-ocmem-formplugin", new Object[0]));
			return;
		}
		this.showCostExecute(pkList.get(index - 1));
	}

	/**
	 * 后单
	 */
	private void queryNext() {
		Object pk = this.getModel().getValue("id");
		List<Object> pkList = this.getExecuteList();
		int index = pkList.indexOf(pk);
		// If the current id is not in the list (index -1), index + 1 is 0 and the first execution
		// opens; with an empty list size - 1 is also -1, so the message is shown instead.
		if (index == pkList.size() - 1) {
			this.getView().showMessage(ResManager.loadKDString("已经是最后一个", "CostExecuteEditMob_4",
					"occ-ocmem-formplugin", new Object[0]));
			return;
		}
		this.showCostExecute(pkList.get(index + 1));

	}

	/**
	 * 最初一单
	 */
	private void queryFirst() {
		Object pk = this.getModel().getValue("id");
		List<Object> pkList = this.getExecuteList();
		int index = pkList.indexOf(pk);
		// The isEmpty check matters because indexOf on an empty list returns -1; a record missing
		// from a non-empty list opens the first entry.
		if (index == 0 || pkList.isEmpty()) {
			this.getView().showMessage(ResManager.loadKDString("已经是最初一个", "CostExecuteEditMob_3",
					"occ-ocmem-formplugin", new Object[0]));
			return;
		}
		this.showCostExecute(pkList.get(0));
	}

	/**
	 * 最后一单
	 */
	private void queryLast() {
		Object pk = this.getModel().getValue("id");
		List<Object> pkList = this.getExecuteList();
		int index = pkList.indexOf(pk);
		// For a record missing from a list of three, index -1 differs from 2, so the entry at
		// position 2 opens.
		if (index == pkList.size() - 1) {
			this.getView().showMessage(ResManager.loadKDString("已经是最后一个", "CostExecuteEditMob_4",
					"occ-ocmem-formplugin", new Object[0]));
			return;
		}
		this.showCostExecute(pkList.get(pkList.size() - 1));

	}

	/**
	 * 展示
	 * 
	 * @param pk
	 *            实体Id
	 */
	private void showCostExecute(Object pk) {
		// Opening in view status makes afterBindData lock the editable fields and skip the new
		// location and device requests.
		MobileBillShowParameter param = new MobileBillShowParameter();
		// 携带单据Id
		param.setPkId(pk);
		// 设置状态
		param.setStatus(OperationStatus.VIEW);
		param.getOpenStyle().setShowType(ShowType.Floating);

		param.setFormId("ocmem_costexecute_editmob");
		this.getView().showForm(param);
	}

	/**
	 * 获取执行单
	 * 
	 * @return ID
	 */
	private List<Object> getExecuteList() {
		// Returns an empty list when there is no cost entry or its key is null; ids are ordered by
		// createtime ascending, so navigation follows creation order.
		List<Object> list = new ArrayList<>();
		DynamicObject obj = (DynamicObject) this.getModel().getValue("costapplyentry");
		if (obj != null) {
			Object applyEntryId = obj.getPkValue();
			if (applyEntryId != null) {
				DynamicObjectCollection coll = QueryServiceHelper.query("ocmem_marketcostexecute", "id",
						new QFilter("costapplyentry.id", "=", applyEntryId).toArray(), "createtime asc");
				for (int i = 0; i < coll.size(); ++i) {
					list.add(coll.get(i).get("id"));
				}
			}
		}
		return list;

	}

	/**
	 * Handles the client's reply to the getDevicedMsg command sent in afterBindData and
	 * beforeDoOperation.
	 */
	public void customEvent(CustomEventArgs e) {
		String eventArgs = e.getEventArgs();
		String deviceId = null;
		try {
			// optString returns null when the key is absent, and an unparsable payload is caught,
			// so both leave deviceId null.
			deviceId = JSONObject.fromObject(eventArgs).optString("deviceId", null);
		} catch (JSONException ex) {
			// An empty or non-JSON payload carries no device id.
		}
		// A payload without a device id only shows a notification; processing continues after it.
		if (StringUtil.isEmpty(deviceId)) {
			this.getView().showTipNotification(ResManager.loadKDString("未获取到手机设备信息。", "CostExecuteEditMob_5",
					"occ-ocmem-formplugin", new Object[0]), 3000);
		}
		logger.info("eventArgs:" + eventArgs + "\n");
		String eventName = e.getEventName();
		logger.info("eventName:" + eventName + "\n");
		// Only getDevicedMsg writes execdevice, possibly with null; for any other event name the
		// label is still refreshed from the existing model value.
		if (eventName.equals("getDevicedMsg")) {
			this.getModel().setValue("execdevice", deviceId);
		}

		Label lb = this.getControl("lb_execdevice");
		lb.setText((String) this.getModel().getValue("execdevice"));
	}
}
