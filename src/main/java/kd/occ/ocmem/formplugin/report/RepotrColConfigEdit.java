/*
 * Lets a user choose a date-time column for the current entry row from the metadata of that row's
 * source entity. When new data is created, the form loads a fixed stored record instead of staying
 * blank. Clicking the datatimecol field builds a property tree of the row's source entity,
 * narrowed to the row's repocol property, and opens the botp_selectfield dialog as a modal with
 * the tree passed as JSON. When the dialog closes, closedCallBack matches the datatimecol action
 * id and writes the picked field back, qualified by getFullCol with the names of its enclosing
 * entity types.
 */
package kd.occ.ocmem.formplugin.report;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

import org.apache.commons.lang3.StringUtils;

public class RepotrColConfigEdit extends OcbaseBillPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		BillModel model = (BillModel) this.getModel();
		// Setting the primary key and then loading by that same key makes the form open on an
		// existing stored record rather than new data; updateView then pushes the loaded values to
		// the client.
		model.setPKValue(1499888184602177536l);
		model.load(1499888184602177536l);
		this.getView().updateView();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Only datatimecol gets a click listener, which is why click tests just this one key.
		String[] fields = new String[] { "datatimecol" };
		this.addClickListeners(fields);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		if ("datatimecol".equalsIgnoreCase(control.getKey())) {
			clickDataTimeCol();
		}
	}


	private void clickDataTimeCol() {
		IDataModel model = getModel();
		// The source entity and reference column are both read from whichever entry row is
		// current, so the tree shown belongs to that row.
		int rowIndex = model.getEntryCurrentRowIndex("entryentity");
		String srcEntityName = DynamicObjectUtils.getString(this.getF7Value("srcentity", rowIndex), "number");

		MainEntityType srcEntityType = MetadataServiceHelper.getDataEntityType(srcEntityName);
		String repoCol = this.getStringValue("repocol", rowIndex);
		// getColMatchTreeOp throws when repocol is not a property of the source entity, so the
		// dialog opens only for a column that exists there.
		PropTreeBuildOption ops = getColMatchTreeOp(srcEntityType, repoCol);
		TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(srcEntityType, ops);
		this.showSelectFieldForm(srcBillNode, "datatimecol");
	}

	public static MainEntityType getMainEntityType(IDataModel model, String fieldName) {
		// Reads the entity reference held in fieldName on the head data entity and resolves its
		// metadata from the reference's id value. It throws a business error with the field's
		// display name when nothing is selected, and another naming fieldName when no metadata
		// exists.
		DynamicObject entity = model.getDataEntity().getDynamicObject(fieldName);
		if (entity == null) {
			IDataEntityProperty pro = model.getDataEntityType().findProperty(fieldName);
			throw new KDBizException(String.format(
					ResManager.loadKDString("先选择“%1$s”", "RepotrColConfigEdit_6", "occ-ocmem-formplugin"),
					pro.getDisplayName().getLocaleValue()));
		}
		String number = entity.getString("id");
		MainEntityType type = MetadataServiceHelper.getDataEntityType(number);
		if (type == null) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("元数据%1$s实体不存在", "RepotrColConfigEdit_7", "occ-ocmem-formplugin"),
					fieldName));
		}
		return type;
	}

	private PropTreeBuildOption getColMatchTreeOp(MainEntityType entity, String targetCol) {
		IDataEntityProperty pro = entity.findProperty(targetCol);
		if (pro == null) {
			throw new KDBizException(
					ResManager
							.loadResFormat(
									ResManager.loadKDString("实体对象【%1$s】中不存在属性【%2$s】,请检查元数据是否设计正确",
											"RepotrColConfigEdit_4", "occ-ocmem-formplugin"),
									"ReportColConfigEdit_2", "occ-ocmem-formplugin",
									new Object[] { entity.getAlias(), targetCol }));

		}
		PropTreeBuildOption ops = new PropTreeBuildOption();
		// Combo properties are not used as a match filter, so a combo column gets an unrestricted
		// tree. Primary key fields are always included so they can be picked.
		if (!(pro instanceof ComboProp)) {
			ops.setMatchedProperty(pro);
		}
		ops.setIncludePKField(true);
		return ops;
	}

	// 呼出选择字段树界面
	private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_selectfield");
		String nodesJson = SerializationUtils.toJsonString(srcBillNode);
		// The dialog receives the tree as JSON under treenodes, and the close callback carries
		// sourceCtrlKey as its action id, which closedCallBack later compares with datatimecol.
		showParameter.getCustomParams().put("treenodes", nodesJson);
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		this.getView().showForm(showParameter);
	}

	public void closedCallBack(ClosedCallBackEvent e) {
		Object returnData = e.getReturnData();
		// Null return data means the dialog closed without a choice, and the row is left
		// unchanged.
		if (returnData == null) {
			return;
		}
		String actionId = e.getActionId();
		if ("datatimecol".equalsIgnoreCase(actionId)) {

			this.callBack4SrcCol(actionId, (String) returnData);
		}
	}

	private void callBack4SrcCol(String colFlag, String returnCol) {

		if (StringUtils.isBlank(returnCol)) {
			return;
		}

		IDataModel model = getModel();
		// The row index is read again at callback time, so the value goes to whichever row is
		// current when the dialog closes.
		int rowIndex = model.getEntryCurrentRowIndex("entryentity");
		String srcEntityName = DynamicObjectUtils.getString(this.getF7Value("srcentity", rowIndex), "number");

		MainEntityType srcEntityType = MetadataServiceHelper.getDataEntityType(srcEntityName);

		model.setValue("datatimecol", getFullCol(srcEntityType, returnCol), rowIndex);
	}

	public static String getFullCol(MainEntityType srcEntity, String col) {
		String simpleName = col;
		// Only the segment before the first dot is looked up, so for customer.name the property
		// customer decides the parents. A string starting with a dot (index 0) is looked up whole.
		int index = col.indexOf(".");
		if (index > 0) {
			simpleName = col.substring(0, index);
		}
		IDataEntityProperty pro = srcEntity.findProperty(simpleName);
		if (pro == null) {

			throw new KDBizException(ResManager.loadResFormat(
					ResManager.loadKDString("字段【%1$s】不存在，请删除", "RepotrColConfigEdit_5", "occ-ocmem-formplugin"),
					"ReportColConfigEdit_3", "occ-ocmem-formplugin", new Object[] { col }));
		}
		IDataEntityType parent = null;
		int count = 0;
		// Walks up from the property's owner, prefixing each non-main entity type's name until a
		// MainEntityType is reached. Example: for name inside an entry type called entryentity
		// under the main type, step one gives entryentity.name and step two hits the main type and
		// stops.
		while (true) {
			parent = parent == null ? pro.getParent() : parent.getParent();
			if (parent instanceof MainEntityType) {
				break;
			}
			col = parent.getName() + "." + col;
			simpleName = parent.getName() + "." + simpleName;

			count++;
			// Caps the walk at five prefixed levels, so a parent chain that does not reach a
			// MainEntityType cannot loop without end.
			if (count > 4) {

				break;
			}
		}
		return col;
	}
}
