// Stand-in for the host platform: the view of an open form; it runs the form's plugins and keeps what a person would see.
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.bill.events.LocateEvent;
import kd.bos.bill.events.MobLocation;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileSearch;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView, IClientViewProxy {

	private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
	/** what every view showed, in order; the console prints it as it grows */
	private static final List<String> LOG = new ArrayList<>();
	private static int pages;
	private static FormView newest;
	private static int opened;

	private final FormShowParameter parameter;
	private final FormMetadata metadata;
	private final FormView parent;
	private final BillModel model;
	private final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, Control> controls = new LinkedHashMap<>();
	private final Map<String, Boolean> enabled = new TreeMap<>();
	private final Map<String, Boolean> visible = new TreeMap<>();
	private final Map<String, Boolean> mustInput = new TreeMap<>();
	private final List<String> shown = new ArrayList<>();
	private final List<FormShowParameter> shownForms = new ArrayList<>();
	private final Map<String, Object> viewStates = new LinkedHashMap<>();
	private final PageCache pageCache = new PageCache();
	private boolean closed;

	protected FormView(FormShowParameter parameter, FormMetadata metadata, FormView parent) {
		this.parameter = parameter;
		this.metadata = metadata;
		this.parent = parent;
		this.model = new BillModel(metadata.getEntityType(), this);
	}

	/** Opens a form that has metadata: a new record, the record of the parameter's pk, or a copy of source. */
	public static FormView open(FormShowParameter parameter, FormView parent, DynamicObject source) {
		FormMetadata metadata = EntityMetadataCache.getForm(parameter.getFormId());
		if (metadata == null) {
			throw new IllegalArgumentException("no metadata for form " + parameter.getFormId());
		}
		FormView view = metadata.isMobile() ? new MobileFormView(parameter, metadata, parent)
				: new FormView(parameter, metadata, parent);
		view.start(source);
		return view;
	}

	private void start(DynamicObject source) {
		if (parameter.getPageId() == null) {
			parameter.setPageId("page" + ++pages);
		}
		VIEWS.put(parameter.getPageId(), this);
		newest = this;
		opened++;
		Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
		if (parameter.getStatus() == null) {
			parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
		}
		note("opens " + metadata.getFormId() + " " + parameter.getStatus() + (pk == null ? "" : " " + pk));
		for (String plugin : metadata.getPlugins()) {
			try {
				AbstractFormPlugin instance = (AbstractFormPlugin) Class.forName(plugin).getDeclaredConstructor().newInstance();
				instance.setView(this);
				plugins.add(instance);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot start plugin " + plugin, e);
			}
		}
		EventObject e = new EventObject(this);
		each(p -> p.initialize());
		each(p -> p.registerListener(e));
		if (getControl("toolbarap") instanceof Toolbar) {
			Toolbar mainToolbar = getControl("toolbarap");
			each(mainToolbar::addItemClickListener);
		}
		if (source != null) {
			model.createCopy(source);
			each(p -> p.afterCopyData(new EventObject(model)));
		} else if (pk != null) {
			model.load(pk);
		} else {
			model.createNewData();
			each(p -> p.afterCreateNewData(e));
		}
		bind();
		for (String key : metadata.getControls().keySet()) {
			if (getControl(key) instanceof BillList) {
				((BillList) getControl(key)).refresh();
			}
		}
	}

	private void each(Consumer<AbstractFormPlugin> event) {
		for (AbstractFormPlugin plugin : plugins) {
			event.accept(plugin);
		}
	}

	public void propertyChanged(PropertyChangedArgs e) {
		each(p -> p.propertyChanged(e));
	}

	public void afterAddRow(AfterAddRowEventArgs e) {
		each(p -> p.afterAddRow(e));
	}

	public FormMetadata getMetadata() {
		return metadata;
	}

	public FormView getParent() {
		return parent;
	}

	@Override
	public BillModel getModel() {
		return model;
	}

	@Override
	public String getPageId() {
		return parameter.getPageId();
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	public PageCache getPageCache() {
		return pageCache;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		if (!controls.containsKey(key)) {
			controls.put(key, createControl(key));
		}
		return (T) controls.get(key);
	}

	private Control createControl(String key) {
		String word = metadata.getControls().get(key);
		if (word != null) {
			String[] kind = word.split(":", 2);
			switch (kind[0]) {
				case "label":
					return new Label(key, this);
				case "search":
					return new MobileSearch(key, this);
				case "cardentry":
					return new CardEntry(key, this);
				case "container":
					return new Container(key, this);
				case "imagelist":
					return new ImageList(key, this);
				case "toolbar":
					return new Toolbar(key, this, Arrays.asList(kind[1].split(",")));
				case "billlist":
					return new BillList(key, this, kind[1]);
				default:
					return new Control(key, this);
			}
		}
		FieldProp prop = (FieldProp) model.getDataEntityType().findProperty(key);
		if (prop instanceof EntryProp) {
			return new EntryGrid(key, this);
		}
		if (prop != null) {
			return prop.getRefEntity() != null ? new BasedataEdit(key, this) : new FieldEdit(key, this);
		}
		return null;
	}

	/** Adds a line to what this view shows. */
	public void note(String line) {
		shown.add(line);
		LOG.add("[" + metadata.getFormId() + "] " + line);
	}

	/** How many views have been opened so far. */
	public static int opened() {
		return opened;
	}

	/** The view opened last. */
	public static FormView newest() {
		return newest;
	}

	public static List<String> log() {
		return LOG;
	}

	public List<String> getShown() {
		return shown;
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		setEnable(enable, -1, keys);
	}

	@Override
	public void setEnable(Boolean enable, int row, String... keys) {
		for (String key : keys) {
			enabled.put(row < 0 ? key : key + "#" + row, enable);
		}
	}

	/** Whether a field can be edited in this row: the row's own state, else the column's. */
	public boolean isEnabled(String key, int row) {
		return enabled.getOrDefault(key + "#" + row, enabled.getOrDefault(key, Boolean.TRUE));
	}

	@Override
	public void setVisible(Boolean show, String... keys) {
		for (String key : keys) {
			visible.put(key, show);
		}
	}

	public boolean isVisible(String key) {
		return visible.getOrDefault(key, Boolean.TRUE);
	}

	public void setMustInput(String key, boolean must) {
		mustInput.put(key, must);
	}

	public boolean isMustInput(String key) {
		return mustInput.getOrDefault(key, Boolean.FALSE);
	}

	@Override
	public void showMessage(String message) {
		note("message: " + message);
	}

	@Override
	public void showTipNotification(String message) {
		note("tip: " + message);
	}

	@Override
	public void showTipNotification(String message, Integer duration) {
		showTipNotification(message);
	}

	@Override
	public void showErrorNotification(String message) {
		note("error: " + message);
	}

	@Override
	public void showSuccessNotification(String message) {
		note("success: " + message);
	}

	@Override
	public void showOperationResult(OperationResult result, String operateKey) {
		note((result.isSuccess() ? "success: " : "error: ") + result.getMessage());
	}

	/** Shows a form; one that has metadata opens as a child view of this one. */
	@Override
	public void showForm(FormShowParameter shownParameter) {
		if (shownParameter.getPageId() == null) {
			shownParameter.setPageId("page" + ++pages);
		}
		if (shownParameter.getParentPageId() == null) {
			shownParameter.setParentPageId(getPageId());
		}
		shownForms.add(shownParameter);
		String target = shownParameter.getOpenStyle().getTargetKey();
		note("shows " + shownParameter + " as " + shownParameter.getOpenStyle().getShowType()
				+ (target == null ? "" : " in " + target));
		if (EntityMetadataCache.getForm(shownParameter.getFormId()) != null) {
			open(shownParameter, this, null);
		}
	}

	/** The forms this view showed, oldest first. */
	public List<FormShowParameter> getShownForms() {
		return shownForms;
	}

	@Override
	public FormView getView(String pageId) {
		return VIEWS.get(pageId);
	}

	@Override
	public void sendFormAction(IFormView view) {
		// the client gets the other view's changes with this one's
	}

	@Override
	public void updateView() {
		// the values are read from the model whenever they are shown
	}

	@Override
	public void updateView(String key) {
		// the values are read from the model whenever they are shown
	}

	/** Raises beforeDoOperation (cancellable), does the operation (save stores the record, refresh reads it again, deleteentry deletes rows), then afterDoOperation. */
	@Override
	public OperationResult invokeOperation(String operateKey) {
		// In this stub an operation runs no validators and no operation plugins, and only save,
		// refresh and deleteentry change anything. The platform's operation service checks the
		// data and raises the operation plugins' events around the save.
		String does = metadata.getOperations().getOrDefault(operateKey, operateKey);
		AbstractOperate operate = "save".equals(does) ? new AbstractOperate(operateKey) : new Donothing(operateKey);
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
		each(p -> p.beforeDoOperation(before));
		OperationResult result = new OperationResult();
		if (before.isCancel()) {
			result.setSuccess(false);
			result.setMessage(before.getCancelMessage());
			note("operation " + operateKey + " cancelled");
			return result;
		}
		if ("save".equals(does)) {
			DataStore.get().save(model.getDataEntity(true));
		} else if ("refresh".equals(does)) {
			refresh();
		} else if (does.startsWith("deleteentry:")) {
			EntryGrid grid = getControl(does.substring("deleteentry:".length()));
			model.deleteEntryRows(grid.getKey(), grid.getSelectRows());
			grid.selectRows();
		}
		result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
		note("operation " + operateKey + " done");
		each(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operateKey, result)));
		return result;
	}

	/** Reads the stored record again and binds it again; a record not yet stored stays as it is. */
	private void refresh() {
		Object pk = model.getDataEntity().getPkValue();
		if (DataStore.get().find(metadata.getEntityType().getName(), pk) != null) {
			model.load(pk);
			bind();
		}
	}

	private void bind() {
		EventObject e = new EventObject(this);
		each(p -> p.beforeBindData(e));
		each(p -> p.afterBindData(e));
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getService(Class<T> serviceClass) {
		return serviceClass.isInstance(model) ? (T) model : serviceClass.isInstance(this) ? (T) this : null;
	}

	@Override
	public void executeClientCommand(String command, Object... args) {
		note("client command " + command + " " + Arrays.deepToString(args));
	}

	@Override
	public void invokeControlMethod(String key, String methodName, Object... args) {
		note(key + "." + methodName + " " + Arrays.deepToString(args));
	}

	@Override
	public Object getViewState(String key) {
		return viewStates.get(key);
	}

	/** What the client reports of a control's state, such as a list's selected rows. */
	public void setViewState(String key, Object state) {
		viewStates.put(key, state);
	}

	@Override
	public void setFieldProperty(String key, String property, Object value) {
		note(key + "." + property + " = " + value);
	}

	@Override
	public void close() {
		closed = true;
		VIEWS.remove(getPageId());
		note("closed");
	}

	public boolean isClosed() {
		return closed;
	}

	/** Opens a copy of this view's record as a new one, raising afterCopyData. */
	public FormView copy() {
		BillShowParameter copyParameter = new BillShowParameter();
		copyParameter.setFormId(metadata.getFormId());
		copyParameter.setStatus(OperationStatus.ADDNEW);
		return open(copyParameter, this, model.getDataEntity());
	}

	/** A person opens a reference field's list (F7): the records that pass its filters, or null when cancelled. */
	public List<DynamicObject> f7(String key, int row) {
		String entry = model.entryOf(key);
		if (entry != null && row >= 0) {
			model.setEntryCurrentRowIndex(entry, row);
		}
		BasedataEdit edit = getControl(key);
		FieldProp prop = (FieldProp) model.getDataEntityType().findProperty(key);
		ListShowParameter list = new ListShowParameter();
		list.setFormId("bos_listf7");
		list.setBillFormId(prop.getRefEntity());
		BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, list);
		for (BeforeF7SelectListener listener : edit.getF7Listeners()) {
			listener.beforeF7Select(e);
		}
		if (e.isCancel()) {
			note("f7 " + key + " cancelled");
			return null;
		}
		List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
		filters.add(edit.getQFilter());
		List<DynamicObject> records = DataStore.get().query(prop.getRefEntity(), filters.toArray(new QFilter[0]), "id");
		note(listed("f7 " + key + (list.isMultiSelect() ? " (pick many)" : ""), records));
		return records;
	}

	/** The form that showed this one gets the return data through its close callback; returns that view. */
	public FormView closeWith(String actionId, Object returnData) {
		CloseCallBack own = parameter.getCloseCallBack();
		if (parent != null && own != null && own.getActionId().equals(actionId)) {
			close();
			parent.callBack(own, returnData);
			return parent;
		}
		for (int i = shownForms.size() - 1; i >= 0; i--) {
			CloseCallBack callBack = shownForms.get(i).getCloseCallBack();
			if (callBack != null && callBack.getActionId().equals(actionId)) {
				callBack(callBack, returnData);
				return this;
			}
		}
		throw new IllegalArgumentException("no form shown with close action " + actionId);
	}

	private void callBack(CloseCallBack callBack, Object returnData) {
		((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
	}

	/** The phone answers a locate request; a null location when it could not locate. */
	public void locateAnswer(MobLocation location) {
		each(p -> p.locate(new LocateEvent(this, location)));
	}

	/** The client sends back an event. */
	public void customEvent(String eventName, String eventArgs) {
		each(p -> p.customEvent(new CustomEventArgs(eventName, eventArgs)));
	}

	/** A person clicks a toolbar item. */
	public void itemClick(String itemKey) {
		for (String key : metadata.getControls().keySet()) {
			if (getControl(key) instanceof Toolbar && ((Toolbar) getControl(key)).getItems().contains(itemKey)) {
				((Toolbar) getControl(key)).itemClick(itemKey);
				return;
			}
		}
		throw new IllegalArgumentException("no toolbar item " + itemKey);
	}

	/** "title lists n: record record ...", as a person reads a list. */
	public static String listed(String title, List<DynamicObject> records) {
		StringBuilder sb = new StringBuilder(title + " lists " + records.size() + ":");
		for (DynamicObject record : records) {
			sb.append(' ').append(text(record));
		}
		return sb.toString();
	}

	/** The value as a person reads it. */
	public static String text(Object v) {
		if (v instanceof DynamicObject) {
			DynamicObject o = (DynamicObject) v;
			for (String title : new String[] {"name", "billno"}) {
				if (o.getDataEntityType().getField(title) != null) {
					return o.getPkValue() + " " + o.getString(title);
				}
			}
			return String.valueOf(o.getPkValue());
		}
		if (v instanceof DynamicObjectCollection) {
			List<String> items = new ArrayList<>();
			for (DynamicObject item : (DynamicObjectCollection) v) {
				items.add(text(item.getDataEntityType().getField("fbasedataid") != null ? item.get("fbasedataid") : item));
			}
			return items.toString();
		}
		if (v instanceof Date) {
			String time = new SimpleDateFormat("HH:mm:ss").format(v);
			return new SimpleDateFormat("00:00:00".equals(time) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(v);
		}
		return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
	}

	/** The values a record holds, defaults left out. */
	private static String values(DynamicObject record) {
		StringBuilder sb = new StringBuilder();
		for (FieldProp prop : record.getDataEntityType().getFields()) {
			Object v = record.get(prop.getName());
			Object unset = prop.emptyValue();
			if (prop instanceof EntryProp || v == null || "seq".equals(prop.getName())
					|| v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty()
					|| v.equals(unset) && !(v instanceof DynamicObjectCollection)) {
				continue;
			}
			sb.append(sb.length() == 0 ? "" : ", ").append(prop.getName()).append('=').append(text(v));
		}
		return sb.toString();
	}

	/** Everything this view keeps, as a person would read it. */
	public String show() {
		StringBuilder sb = new StringBuilder();
		sb.append("form ").append(metadata.getFormId()).append(" (").append(getPageId()).append(", ")
				.append(parameter.getStatus()).append(")\n");
		DynamicObject data = model.getDataEntity();
		sb.append("  ").append(values(data)).append('\n');
		for (FieldProp prop : model.getDataEntityType().getFields()) {
			if (prop instanceof EntryProp) {
				DynamicObjectCollection rows = data.getDynamicObjectCollection(prop.getName());
				for (int i = 0; i < rows.size(); i++) {
					sb.append("  ").append(prop.getName()).append(' ').append(i + 1).append(": ").append(values(rows.get(i)))
							.append('\n');
				}
			}
		}
		state(sb, "disabled", enabled, false);
		state(sb, "hidden", visible, false);
		state(sb, "must input", mustInput, true);
		for (Map.Entry<String, Control> control : controls.entrySet()) {
			if (control.getValue() instanceof Label && ((Label) control.getValue()).getText() != null) {
				sb.append("  label ").append(control.getKey()).append(": ").append(((Label) control.getValue()).getText())
						.append('\n');
			}
			if (control.getValue() instanceof BillList) {
				for (DynamicObject row : ((BillList) control.getValue()).getRows()) {
					sb.append("  ").append(control.getKey()).append(": ").append(values(row)).append('\n');
				}
			}
			if (control.getValue() instanceof EntryGrid && ((EntryGrid) control.getValue()).getSelectRows().length > 0) {
				sb.append("  selected ").append(control.getKey()).append(':');
				for (int row : ((EntryGrid) control.getValue()).getSelectRows()) {
					sb.append(' ').append(row + 1);
				}
				sb.append('\n');
			}
		}
		if (!pageCache.getAll().isEmpty()) {
			sb.append("  page cache: ").append(pageCache.getAll()).append('\n');
		}
		for (String line : shown) {
			sb.append("  ").append(line).append('\n');
		}
		return sb.toString();
	}

	private static void state(StringBuilder sb, String title, Map<String, Boolean> states, boolean which) {
		StringBuilder keys = new StringBuilder();
		for (Map.Entry<String, Boolean> e : states.entrySet()) {
			if (e.getValue() == which) {
				String[] key = e.getKey().split("#");
				keys.append(' ').append(key[0]).append(key.length > 1 ? " row " + (Integer.parseInt(key[1]) + 1) + ";" : ";");
			}
		}
		if (keys.length() > 0) {
			sb.append("  ").append(title).append(':').append(keys).append('\n');
		}
	}
}
