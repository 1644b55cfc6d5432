/*
 * Stands in for the platform's form view, where actions meant for the user's screen (messages,
 * confirm boxes, notifications, visibility and enable changes, opening and closing forms) are only
 * printed through Host and not shown in a client. Plug-in events such as item clicks, operations,
 * confirm answers and close callbacks are called directly on this object's plug-ins, in the order
 * they were added. Controls are built from the metadata's type strings, and the page cache is an
 * in-memory map kept by this object.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.EventObject;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Vector;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.stub.Host;
import kd.bos.stub.Meta;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

/**
 * Platform stand-in (Kingdee Cosmic): an open form: its metadata, model, page cache, controls
 * and plug-ins. What it does for the user is printed through {@link Host}.
 */
public class FormView implements IFormView {

    private final Meta meta;
    private final FormShowParameter showParameter;
    private final FormView parent;
    private final FormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private boolean closed;
    private Object returnData;
    private final List<Runnable> clientCallBacks = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private MessageBoxOptions pendingOptions;

    public FormView(Meta meta, FormShowParameter showParameter, FormView parent) {
        this.meta = meta;
        this.showParameter = showParameter;
        this.parent = parent;
        this.model = "bill".equals(meta.getType()) ? new kd.bos.mvc.bill.BillModel(this, meta.getEntityType())
                : new FormDataModel(this, meta.getEntityType());
    }

    public String getFormId() {
        return meta.getId();
    }

    public Meta getMeta() {
        return meta;
    }

    public boolean isClosed() {
        return closed;
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    /** A new request: the plug-ins register their listeners again (registerListener); a listener is kept once. */
    public void reRegisterListeners() {
        EventObject event = new EventObject(this);
        fire(p -> p.registerListener(event));
    }

    /** Calls an event on each plug-in, in the order of the metadata. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control control = controls.get(key.toLowerCase());
        String type = meta.getControlType(key);
        if (control == null && type != null) {
            control = newControl(type.split(":")[0]);
            if (control instanceof Search && type.contains(":")) {
                ((Search) control).setFieldNames(Arrays.asList(type.substring(type.indexOf(':') + 1).split(",")));
            } else if (control instanceof Container && type.contains(":")) {
                for (String item : type.substring(type.indexOf(':') + 1).split(",")) {
                    Control child = new Control();
                    child.setKey(item);
                    ((Container) control).getItems().add(child);
                }
            }
        } else if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            fire(p -> p.onGetControl(args));
            control = args.getControl();
        }
        if (control != null) {
            control.setKey(key);
            control.setView(this);
            controls.put(key.toLowerCase(), control);
        }
        return (T) control;
    }

    private static Control newControl(String type) {
        switch (type) {
            case "Tab":
                return new Tab();
            case "Container":
                return new Container();
            case "FilterGrid":
                return new FilterGrid();
            case "Button":
                return new Button();
            case "Label":
                return new Label();
            case "Image":
                return new Image();
            case "Vector":
                return new Vector();
            case "EntryGrid":
                return new EntryGrid();
            case "CardEntry":
                return new CardEntry();
            case "Search":
                return new Search();
            case "BillList":
                return new BillList();
            case "CodeEdit":
                return new CodeEdit();
            case "TabPage":
                return new kd.bos.form.container.TabPage();
            case "QRCode":
                return new kd.bos.form.control.QRCode();
            case "Video":
                return new kd.bos.ext.form.control.Video();
            case "Html":
                return new kd.bos.form.control.Html();
            case "BasedataEdit":
                return new kd.bos.form.field.BasedataEdit();
            case "ComboEdit":
                return new kd.bos.form.field.ComboEdit();
            case "AttachmentPanel":
                return new kd.bos.form.control.AttachmentPanel();
            case "PointLineChart":
                return new kd.bos.form.chart.PointLineChart();
            default:
                return new Control();
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public FormDataModel getFormDataModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                if (value == null) {
                    cache.remove(key);
                } else {
                    cache.put(key, value);
                }
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }

            @Override
            public void put(Map<String, String> values) {
                values.forEach(this::put);
            }

            @Override
            public Map<String, String> getAll() {
                return new HashMap<>(cache);
            }

            @Override
            public void batchRemove(List<String> keys) {
                keys.forEach(cache::remove);
            }
        };
    }

    public FormView getParent() {
        return parent;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    /** Runs the events the client sends back for this command (clientCallBack...), in order; false when there were none. */
    public boolean runClientCallBacks() {
        if (clientCallBacks.isEmpty() || closed) {
            return false;
        }
        List<Runnable> events = new ArrayList<>(clientCallBacks);
        clientCallBacks.clear();
        events.forEach(Runnable::run);
        return true;
    }

    /** An event the client sends back once the current command is done. */
    public void addClientEvent(Runnable event) {
        clientCallBacks.add(event);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.current().viewOf(pageId);
    }

    @Override
    public String getEntityId() {
        return meta.getEntity();
    }

    @Override
    public <T> T getService(Class<T> serviceType) {
        if (serviceType == IFormController.class) {
            return serviceType.cast((IFormController) () -> fire(p -> p.registerListener(new EventObject(this))));
        }
        return serviceType.cast((IClientViewProxy) (name, param) -> {
            if ("addClientCallBack".equals(name) && param instanceof Map) {
                ClientCallBackEvent event = new ClientCallBackEvent(this, String.valueOf(((Map<?, ?>) param).get("name")));
                clientCallBacks.add(() -> fire(p -> p.clientCallBack(event)));
            } else {
                Host.print(this, "clientAction " + name + " " + Host.fmt(param));
            }
        });
    }

    @Override
    public void sendFormAction(IFormView view) {
        Host.print(this, "sendFormAction " + ((FormView) view).getFormId());
    }

    @Override
    public void updateView() {
        Host.print(this, "updateView");
        bindGrids(null);
    }

    @Override
    public void updateView(String key) {
        Host.print(this, "updateView " + key);
        bindGrids(key);
    }

    /** Sends the rows of the grids (or of one) to the client: their bind-data listeners run. */
    public void bindGrids(String key) {
        for (Map.Entry<String, Control> control : new ArrayList<>(controls.entrySet())) {
            if (control.getValue() instanceof EntryGrid && (key == null || control.getKey().equalsIgnoreCase(key))
                    && model.getDataEntity().containsProperty(control.getKey())) {
                ((EntryGrid) control.getValue()).bindData();
            }
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Host.print(this, "updateControlMetadata " + key + " " + Host.fmt(metadata));
    }

    @Override
    public void showMessage(String message) {
        Host.print(this, "message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        Host.print(this, "message: " + message + " | " + detail);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        pendingOptions = options;
        Host.print(this, "confirm " + options + ": " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message + " | " + detail, options, type, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> btnNames) {
        showConfirm(message + " | " + detail + " " + btnNames.values(), options, type, listener);
    }

    /** The user answers the open confirm box: confirmCallBack on the listening plug-in. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        if (listener == null) {
            throw new IllegalStateException("no open confirm box");
        }
        pendingConfirm = null;
        MessageBoxResult answer = result == MessageBoxResult.Cancel && pendingOptions == MessageBoxOptions.YesNo ? MessageBoxResult.No : result;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), answer);
        fire(p -> {
            if (isListener(p, listener.getPlugin())) {
                p.confirmCallBack(event);
            }
        });
    }

    /** Whether the plug-in is the one named by a callback (the plug-in, one of its class, or its class name). */
    static boolean isListener(AbstractFormPlugin plugin, Object named) {
        return named == plugin || (named != null && plugin.getClass().equals(named.getClass()))
                || plugin.getClass().getName().equals(named);
    }

    @Override
    public void showLoading(LocaleString message) {
        Host.print(this, "showLoading " + message);
    }

    @Override
    public void hideLoading() {
        Host.print(this, "hideLoading");
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        Host.print(this, "setEnable " + enable + " row " + row + " " + String.join(",", Arrays.asList(keys)));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentFormId(getFormId());
        String target = parameter.getOpenStyle().getTargetKey();
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        String list = parameter instanceof ListShowParameter ? " list=" + ((ListShowParameter) parameter).getBillFormId()
                + " filter=" + ((ListShowParameter) parameter).getListFilterParameter() : "";
        Host.print(this, "showForm " + (parameter.getFormId() == null ? "" : parameter.getFormId() + " ") + parameter.getOpenStyle().getShowType()
                + (target == null ? "" : " target=" + target) + (parameter.getCaption() == null ? "" : " caption=" + parameter.getCaption())
                + (pkId == null ? "" : " pkId=" + pkId) + list + " " + Host.fmt(parameter.getCustomParams()));
        Host.current().open(parameter, this, pkId);
    }

    @Override
    public void openUrl(String url) {
        Host.print(this, "openUrl " + url);
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            fire(p -> p.beforeClosed(new kd.bos.form.events.BeforeClosedEvent(this)));
            fire(p -> p.pageRelease(new EventObject(this)));
            Host.print(this, "close");
            Host.current().closed(this);
            CloseCallBack callBack = showParameter.getCloseCallBack();
            if (parent != null && callBack != null) {
                ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
                parent.fire(p -> {
                    if (isListener(p, callBack.getPlugin())) {
                        p.closedCallBack(event);
                    }
                });
            }
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Host.print(this, "returnDataToParent " + Host.fmt(data));
    }

    @Override
    public void showTipNotification(String message) {
        Host.print(this, "tipNotification: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Host.print(this, "successNotification: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Host.print(this, "errorNotification: " + message);
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        Host.print(this, "executeClientCommand " + command + " " + Host.fmt(Arrays.asList(args)));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        Host.print(this, "setVisible " + visible + " " + String.join(",", Arrays.asList(keys)));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Host.print(this, "setEnable " + enable + " " + String.join(",", Arrays.asList(keys)));
    }

    /** The user clicks an item of a toolbar: beforeItemClick, then itemClick unless cancelled. */
    public void fireItemClick(String toolbar, String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey);
        fire(p -> p.beforeItemClick(before));
        if (!before.isCancel()) {
            fire(p -> p.itemClick(new ItemClickEvent(toolbar, itemKey)));
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        if (this instanceof IListView) {
            before.setListSelectedData(((IListView) this).getSelectedRows());
        }
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Host.print(this, "operation " + operateKey + " cancelled");
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        operateOption = operate.getOption();
        OperationResult result = standardOperation(operateKey);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** The option of the operation being run (the plug-ins may have set it in beforeDoOperation). */
    protected OperateOption operateOption = OperateOption.create();

    /** The platform's own part of the standard operations; null for other keys. */
    protected OperationResult standardOperation(String operateKey) {
        if ("close".equals(operateKey)) {
            close();
            return null;
        }
        if ("deleteentry".equals(operateKey)) {
            for (DynamicProperty property : model.getDataEntityType().getProperties()) {
                if (property.isEntry() && meta.getControlType(property.getName()) != null
                        && getControl(property.getName()) instanceof EntryGrid) {
                    int[] rows = ((EntryGrid) getControl(property.getName())).getEntryState().getSelectedRows();
                    if (rows.length > 0) {
                        model.deleteEntryRows(property.getName(), rows);
                    }
                }
            }
        }
        if (!meta.isStored()) {
            return new OperationResult();
        }
        DynamicObject data = model.getDataEntity();
        String status = billStatusAfter(operateKey);
        switch (operateKey) {
            case "save": case "submit": case "unaudit": case "audit": case "unsubmit":
                break;
            case "delete":
                Store.delete(meta.getEntity(), data.getPkValue());
                Host.print(this, "deleted " + meta.getEntity() + " id=" + data.getPkValue());
                return success(data.getPkValue());
            case "refresh":
                model.load(data.getPkValue());
                Host.print(this, "refreshed");
                return null;
            default:
                // an operation of the bill's own: its server side when the product has one, else nothing
                if (OperationServiceHelper.runOpPlugins(operateKey, meta.getEntity(), new DynamicObject[]{data}, operateOption)) {
                    Host.print(this, operateKey + " " + meta.getEntity() + " id=" + data.getPkValue());
                }
                return success(data.getPkValue());
        }
        if (status != null && data.containsProperty("billstatus")) {
            data.set("billstatus", status);
        }
        Object pk = Store.save(data);
        Host.print(this, (status == null ? "saved " : operateKey + " ") + meta.getEntity() + " id=" + pk
                + (data.containsProperty("billno") ? " billno=" + data.getString("billno") : "")
                + (status == null ? "" : " billstatus=" + status));
        return success(pk);
    }

    /** The bill status a status operation leaves (submit/unaudit B, audit C, unsubmit A); null for other keys. */
    protected static String billStatusAfter(String operateKey) {
        switch (operateKey) {
            case "submit": case "unaudit":
                return "B";
            case "audit":
                return "C";
            case "unsubmit":
                return "A";
            default:
                return null;
        }
    }

    private static OperationResult success(Object pk) {
        OperationResult result = new OperationResult();
        result.getSuccessPkIds().add(pk);
        return result;
    }
}
