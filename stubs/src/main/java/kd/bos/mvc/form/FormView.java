/*
 * Stand-in for the platform's FormView, the host's view of one open page: the host (HostView.open)
 * builds it, or the subclass that the show parameter names, from the form definition
 * forms/<formId>.json. It runs the plugins' events and prints what the page shows or sends, one
 * line each prefixed with the form id. A form with no definition is only printed as opened, with
 * data of no fields, so that its close can hand data back to its opener.
 */
package kd.bos.mvc.form;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.host.Host;
import kd.bos.host.HostModel;
import kd.bos.host.HostView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    private FormShowParameter parameter;
    private FormView parent;
    private JSONObject definition;
    private FormViewPluginProxy pluginProxy;
    private HostModel model;
    private final Map<String, Control> controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Boolean> enabled = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> clientCallBacks = new TreeSet<>();
    private boolean bound;
    private boolean binding;
    private boolean closed;
    private Object returnData;

    /**
     * Host side: joins the view to its page: the show parameter, the opener (or null), the form
     * definition (or null) and the plugins, which it binds to itself; then its services.
     */
    public void init(FormShowParameter parameter, FormView parent, JSONObject definition, List<AbstractFormPlugin> plugins) {
        this.parameter = parameter;
        this.parent = parent;
        this.definition = definition;
        this.pluginProxy = new FormViewPluginProxy(plugins);
        this.model = new HostModel(this, definition == null ? new JSONObject() : definition);
        if (definition != null) {
            model.editors().forEach((key, type) -> add(key, HostView.control(type)));
            JSONObject types = definition.getJSONObject("controls") == null ? new JSONObject() : definition.getJSONObject("controls");
            types.forEach((key, type) -> {
                Control control = HostView.control(type.toString());
                if (control == null) {
                    throw new IllegalArgumentException("unknown control type " + type + " of " + key);
                }
                add(key, control);
            });
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(this);
        }
        initiService();
    }

    private void add(String key, Control control) {
        if (control != null) {
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
    }

    /** Registers what getService gives: the client proxy, the page cache, the plugins and, with data, the controller. */
    protected void initiService() {
        services.put(IClientViewProxy.class, new IClientViewProxy() {
            public void addAction(String action, Object args) {
                print("client action " + action + " " + JSON.toJSONString(args));
            }

            public void invokeControlMethod(String key, String method, Object... args) {
                print("client invoke " + key + " " + method + " " + JSON.toJSONString(args));
            }

            public void getClientLocalStorage(String key) {
                clientCallBacks.add(key);
                print("client storage " + key);
            }
        });
        services.put(IPageCache.class, getPageCache());
        services.put(FormViewPluginProxy.class, pluginProxy);
        if (definition != null) {
            services.put(IFormController.class, (IFormController) this::load);
        }
    }

    protected FormViewPluginProxy getPluginProxy() {
        return pluginProxy;
    }

    /** Host side: the plugins' events run: initialize, registerListener, the data (new, or the record of a BaseShowParameter), the bind. */
    public void start() {
        if (definition == null) {
            model.createNewData();
            return;
        }
        fire(AbstractFormPlugin::initialize);
        fire(plugin -> plugin.registerListener(new EventObject(this)));
        load();
    }

    private void load() {
        Object pk = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        if (pk != null && definition.getString("entity") != null) {
            model.loadData(pk);
        } else {
            model.createNewData();
        }
        bind();
    }

    /** Binds the page: every entry grid sends its rows, then afterBindData (an updateView meanwhile does nothing). */
    private void bind() {
        if (binding) {
            return;
        }
        bound = true;
        binding = true;
        try {
            for (Control control : controls.values()) {
                if (control instanceof EntryGrid) {
                    ((EntryGrid) control).bindData();
                }
            }
            fire(plugin -> plugin.afterBindData(new EventObject(this)));
        } finally {
            binding = false;
        }
    }

    /** Host side: an event to each plugin, in the definition's order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (Object plugin : pluginProxy.getPlugIns()) {
            event.accept((AbstractFormPlugin) plugin);
        }
    }

    /** Host side: prints what the page did, prefixed with its form id. */
    public void print(String text) {
        Host.print(parameter.getFormId(), text);
    }

    /** Host side: the control of this key on this page, or null. */
    public Control control(String key) {
        return controls.get(key);
    }

    /** Host side: the page it was opened from, or null. */
    public FormView parent() {
        return parent;
    }

    /** Host side: the form definition, or null for a form that ships none. */
    public JSONObject definition() {
        return definition;
    }

    /**
     * Host side: whether the plugins disabled or hid this control, item (or the menu that the
     * definition's "menus" puts it in) or cell ("<field> row <n>").
     */
    public boolean refuses(String key) {
        JSONObject menus = definition == null ? null : definition.getJSONObject("menus");
        return Boolean.FALSE.equals(enabled.get(key)) || Boolean.FALSE.equals(visible.get(key)) || menus != null && menus.keySet()
            .stream().anyMatch(menu -> menus.getJSONArray(menu).contains(key) && refuses(menu));
    }

    public boolean hasClientCallBack(String name) {
        return clientCallBacks.contains(name);
    }

    /** Host side: the browser calls back a name that the page asked for, with its parameters. */
    public void clientCallBack(String name, Map<String, Object> param) {
        fire(plugin -> plugin.clientCallBack(new ClientCallBackEvent(this, name, param)));
    }

    /** Host side: hands the answer to a confirm box to this page's plugins. */
    public void confirmed(String callBackId, MessageBoxResult result) {
        fire(plugin -> plugin.confirmCallBack(new MessageBoxClosedEvent(this, callBackId, result)));
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void put(Map<String, String> values) {
                cache.putAll(values);
            }

            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return (T) services.get(type);
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        HostView.open(parameter, this);
    }

    @Override
    public void activate() {
        print("activated");
        Host.makeCurrent(this);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * Closes the page; its opener's plugin named by the close callback (every plugin when it names
     * none, or the basedata field whose picker this is) gets the return data.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        Host.closed(this);
        print("closed");
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack == null || parent == null || parent.closed) {
            return;
        }
        Control control = parent.control(callBack.getActionId());
        if (control instanceof BasedataEdit && control.getClass().getName().equals(callBack.getClassName())) {
            ((BasedataEdit) control).picked(returnData);
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
        parent.fire(plugin -> {
            if (callBack.getClassName() == null || plugin.getClass().getName().equals(callBack.getClassName())) {
                plugin.closedCallBack(event);
            }
        });
    }

    /** Host side: whether the page was closed. */
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void returnDataToParent(Object data) {
        setReturnData(data);
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
        print("returns " + JSON.toJSONString(data));
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    /**
     * Runs an operation of the form: a key named save, moveentryup or moveentrydown does that (the
     * entry ones on the definition's first entry); any other key runs as donothing.
     */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        String type = operationKey.trim().toLowerCase();
        FormOperate operate = List.of("save", "moveentryup", "moveentrydown").contains(type)
                ? new FormOperate(operationKey) : new Donothing(operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            print("operation " + operationKey + " cancelled");
            return new OperationResult(false, "cancelled");
        }
        String entry = firstEntry();
        switch (type) {
            case "save":
                save();
                break;
            case "moveentryup":
                model.moveEntryRowsUp(entry, model.selectedRows(entry));
                break;
            case "moveentrydown":
                model.moveEntryRowsDown(entry, model.selectedRows(entry));
                break;
            default:
                break;
        }
        OperationResult result = new OperationResult(true, null);
        fire(plugin -> plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operationKey)));
        return result;
    }

    /** Host side: the key of the definition's first entry, or null. */
    protected String firstEntry() {
        JSONObject entries = definition == null ? null : definition.getJSONObject("entries");
        return entries == null || entries.isEmpty() ? null : entries.keySet().iterator().next();
    }

    /** Saves the page's data: into its entity's table when the definition names one, else only printed. */
    private void save() {
        String entity = definition == null ? null : definition.getString("entity");
        if (entity != null) {
            SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity(true)});
            print("saved " + entity + " " + model.getDataEntity(true).getPkValue());
        } else {
            print("saved");
        }
        model.setDataChanged(false);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        print("operation result " + (result.isSuccess() ? "success" : "failed") + (result.getMessage() == null ? "" : " " + result.getMessage()));
    }

    @Override
    public void updateView() {
        if (bound) {
            bind();
        }
    }

    /** Sends a control anew, before the page's first bind too; an entry grid binds its rows again (entryGridBindData). */
    @Override
    public void updateView(String key) {
        Control control = controls.get(key);
        if (control instanceof EntryGrid) {
            ((EntryGrid) control).bindData();
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
        print("visible " + visible + " " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
        print("enable " + enable + " " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + " row " + row, enable);
        }
        print("enable " + enable + " row " + row + " " + String.join(",", keys));
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        print("metadata " + key + " " + JSON.toJSONString(metadata));
    }

    @Override
    public void showMessage(String message) {
        print("message " + message);
    }

    @Override
    public void showTipNotification(String message) {
        print("tip " + message);
    }

    @Override
    public void showTipNotification(String message, int millis) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        print("success " + message);
    }

    @Override
    public void showSuccessNotification(String message, int millis) {
        showSuccessNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        print("error " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        print("confirm " + message + " [" + options + "] " + listener.getCallBackId());
        Host.asks(this, listener.getCallBackId());
    }

    @Override
    public void openUrl(String url) {
        print("url " + url);
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        print("client " + command + " " + JSON.toJSONString(args));
    }

    @Override
    public void addClientCallBack(String name, int millis) {
        clientCallBacks.add(name);
        print("client callback " + name + " after " + millis + " ms");
    }
}
