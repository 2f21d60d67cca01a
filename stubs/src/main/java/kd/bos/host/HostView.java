/*
 * The host's view of one open page, in place of the platform's: made from the form definition
 * forms/<formId>.json (plugins, controls, fields, entries), it runs the plugins' events and prints
 * what the page shows or sends. A form with no definition is only printed as opened, so that its
 * close can hand data back to its opener.
 */
package kd.bos.host;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Search;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.IFormController;

public class HostView implements IFormView {
    /** Control types that a form definition may name. */
    private static final Map<String, Supplier<Control>> TYPES = new TreeMap<>();

    static {
        TYPES.put("Button", Button::new);
        TYPES.put("Image", Image::new);
        TYPES.put("Search", Search::new);
        TYPES.put("Container", Container::new);
        TYPES.put("Tab", Tab::new);
        TYPES.put("EntryGrid", EntryGrid::new);
        TYPES.put("CardEntry", CardEntry::new);
    }

    private final FormShowParameter parameter;
    private final HostView parent;
    private final List<AbstractFormPlugin> plugins;
    private final Map<String, Control> controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final Set<String> clientCallBacks = new TreeSet<>();
    private final HostModel model;
    private boolean bound;
    private boolean closed;
    private Object returnData;

    private HostView(FormShowParameter parameter, HostView parent, JSONObject definition, List<AbstractFormPlugin> plugins) {
        this.parameter = parameter;
        this.parent = parent;
        this.plugins = plugins;
        this.model = definition == null ? null : new HostModel(this, definition);
        JSONObject types = definition == null ? null : definition.getJSONObject("controls");
        if (types != null) {
            for (String key : types.keySet()) {
                Supplier<Control> type = TYPES.get(types.getString(key));
                if (type == null) {
                    throw new IllegalArgumentException("unknown control type " + types.getString(key));
                }
                Control control = type.get();
                control.setKey(key);
                control.setView(this);
                controls.put(key, control);
            }
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(this);
        }
    }

    /**
     * Opens a form as the platform would: its plugins' preOpenForm may cancel it; otherwise it is
     * printed as opened, becomes current, and, when its definition ships, its plugins run through
     * initialize, registerListener, afterCreateNewData and the first bind.
     */
    public static HostView open(FormShowParameter parameter, HostView opener) {
        if (StringUtils.isBlank(parameter.getPageId())) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        parameter.setRootPageId(opener == null ? parameter.getPageId() : opener.parameter.getRootPageId());
        JSONObject definition = definition(parameter.getFormId());
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        if (definition != null && definition.getJSONArray("plugins") != null) {
            for (Object name : definition.getJSONArray("plugins")) {
                try {
                    plugins.add((AbstractFormPlugin) Class.forName(name.toString()).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("plugin " + name + ": " + e, e);
                }
            }
        }
        PreOpenFormEventArgs args = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(args);
        }
        if (args.isCancel()) {
            Host.print(parameter.getFormId(), "open cancelled: " + args.getCancelMessage());
            return null;
        }
        HostView view = new HostView(parameter, opener, definition, plugins);
        view.print("opened " + describe(parameter, opener));
        Host.VIEWS.put(parameter.getPageId(), view);
        Host.current = view;
        if (definition != null) {
            view.fire(AbstractFormPlugin::initialize);
            view.fire(plugin -> plugin.registerListener(new EventObject(view)));
            view.load();
        }
        return view;
    }

    private static JSONObject definition(String formId) {
        try (InputStream in = HostView.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), "UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("form " + formId + ": " + e, e);
        }
    }

    private static String describe(FormShowParameter parameter, HostView opener) {
        StringBuilder text = new StringBuilder(parameter.getOpenStyle().getShowType().name());
        if (StringUtils.isNotBlank(parameter.getOpenStyle().getTargetKey())) {
            text.append(" in ").append(parameter.getOpenStyle().getTargetKey());
        }
        if (opener != null) {
            text.append(" of ").append(opener.parameter.getFormId());
        }
        if (parameter.getCaption() != null) {
            text.append(" \"").append(parameter.getCaption()).append('"');
        }
        if (parameter instanceof ListShowParameter) {
            text.append(" bill ").append(((ListShowParameter) parameter).getBillFormId());
        }
        if (parameter.isHasRight()) {
            text.append(" hasRight");
        }
        return text.append(' ').append(parameter.getCustomParams()).toString();
    }

    /** Creates the data anew (afterCreateNewData) and binds the page. */
    private void load() {
        model.createNewData();
        bind();
    }

    /** Binds the page: every entry grid sends its rows, then afterBindData. */
    private void bind() {
        bound = true;
        for (Control control : controls.values()) {
            if (control instanceof EntryGrid) {
                ((EntryGrid) control).bindData();
            }
        }
        fire(plugin -> plugin.afterBindData(new EventObject(this)));
    }

    void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : plugins) {
            event.accept(plugin);
        }
    }

    void print(String text) {
        Host.print(parameter.getFormId(), text);
    }

    /** The control of this key on this page, or null. */
    public Control control(String key) {
        return controls.get(key);
    }

    public HostView parent() {
        return parent;
    }

    public boolean hasClientCallBack(String name) {
        return clientCallBacks.contains(name);
    }

    public void clientCallBack(String name) {
        fire(plugin -> plugin.clientCallBack(new ClientCallBackEvent(this, name)));
    }

    /** Hands the answer to a confirm box to this page's plugins. */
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
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                public void addAction(String action, Object args) {
                    print("client action " + action + " " + JSON.toJSONString(args));
                }

                public void invokeControlMethod(String key, String method, Object... args) {
                    print("client invoke " + key + " " + method + " " + JSON.toJSONString(args));
                }
            };
        }
        if (type == IFormController.class && model != null) {
            return (T) (IFormController) this::load;
        }
        return null;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.VIEWS.get(pageId);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        open(parameter, this);
    }

    @Override
    public void activate() {
        print("activated");
        Host.current = this;
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        Host.VIEWS.remove(getPageId());
        print("closed");
        if (Host.current == this) {
            Host.current = parent != null && !parent.closed ? parent : Host.VIEWS.values().stream().reduce((a, b) -> b).orElse(null);
        }
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && parent != null && !parent.closed) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
            parent.fire(plugin -> {
                if (plugin.getClass().getName().equals(callBack.getClassName())) {
                    plugin.closedCallBack(event);
                }
            });
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        print("returns " + JSON.toJSONString(data));
    }

    @Override
    public void updateView() {
        if (bound) {
            bind();
        }
    }

    @Override
    public void updateView(String key) {
        Control control = controls.get(key);
        if (bound && control instanceof EntryGrid) {
            ((EntryGrid) control).bindData();
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        print("visible " + visible + " " + String.join(",", keys));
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
    public void showErrorNotification(String message) {
        print("error " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        print("confirm " + message + " [" + options + "] " + listener.getCallBackId());
        Host.confirmView = this;
        Host.confirmId = listener.getCallBackId();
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
