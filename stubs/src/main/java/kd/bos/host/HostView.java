/*
 * The host's making of views, in place of the platform's: it opens a form as the platform would,
 * from its definition forms/<formId>.json (plugins, controls, fields, entries, and for
 * a base-data form its "entity", for a list form its "billFormId"), into the view class that the
 * show parameter names (kd.bos.mvc.form.FormView unless a subclass names another), and knows the
 * control types that a definition may name.
 */
package kd.bos.host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.CustomDesigner;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public final class HostView {
    /** Control types that a form definition may name (ComboEdit and BasedataEdit also as field types). */
    private static final Map<String, Supplier<Control>> TYPES = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        TYPES.put("Button", Button::new);
        TYPES.put("Image", Image::new);
        TYPES.put("Search", Search::new);
        TYPES.put("Container", Container::new);
        TYPES.put("Tab", Tab::new);
        TYPES.put("EntryGrid", EntryGrid::new);
        TYPES.put("CardEntry", CardEntry::new);
        TYPES.put("TreeEntryGrid", TreeEntryGrid::new);
        TYPES.put("TreeView", TreeView::new);
        TYPES.put("Label", Label::new);
        TYPES.put("Toolbar", Toolbar::new);
        TYPES.put("Vector", Vector::new);
        TYPES.put("CustomDesigner", CustomDesigner::new);
        TYPES.put("CustomControl", Control::new);
        TYPES.put("Markdown", Markdown::new);
        TYPES.put("ComboEdit", ComboEdit::new);
        TYPES.put("BasedataEdit", BasedataEdit::new);
    }

    private HostView() {
    }

    /** A new control of the type, or null for a type that is no control (a plain field). */
    public static Control control(String type) {
        Supplier<Control> supplier = TYPES.get(type);
        return supplier == null ? null : supplier.get();
    }

    /**
     * Opens a form as the platform would: its plugins' preOpenForm may cancel it; otherwise it is
     * printed as opened, becomes current, and, when its definition ships, its plugins run through
     * initialize, registerListener, afterCreateNewData (afterLoadData for a record) and the first
     * bind.
     */
    public static FormView open(FormShowParameter parameter, FormView opener) {
        if (StringUtils.isBlank(parameter.getPageId())) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        parameter.setRootPageId(opener == null ? parameter.getPageId() : opener.getFormShowParameter().getRootPageId());
        if (opener != null && StringUtils.isBlank(parameter.getParentPageId())) {
            parameter.setParentPageId(opener.getPageId());
        }
        if (opener != null && StringUtils.isBlank(parameter.getParentFormId())) {
            parameter.setParentFormId(opener.getFormShowParameter().getFormId());
        }
        JSONObject definition = definition(parameter.getFormId());
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        if (definition != null && definition.getJSONArray("plugins") != null) {
            for (Object name : definition.getJSONArray("plugins")) {
                plugins.add(create(name.toString(), AbstractFormPlugin.class));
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
        FormView view = create(ControlTypes.viewClass(parameter), FormView.class);
        view.init(parameter, opener, definition, plugins);
        view.print("opened " + describe(parameter, opener));
        Host.opened(view);
        view.start();
        return view;
    }

    private static <T> T create(String className, Class<T> type) {
        try {
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException(type.getSimpleName() + " " + className + ": " + e, e);
        }
    }

    /** The bill whose list a form shows, when its definition names one ("billFormId"), else null. */
    public static String billFormId(String formId) {
        JSONObject definition = definition(formId);
        return definition == null ? null : definition.getString("billFormId");
    }

    private static JSONObject definition(String formId) {
        try (InputStream in = HostView.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("form " + formId + ": " + e, e);
        }
    }

    /** The filters as their conditions, values filled in: [isv = demoisv, ...]. */
    private static List<String> filters(List<QFilter> filters) {
        List<String> shown = new ArrayList<>();
        for (QFilter filter : filters) {
            List<Object> params = new ArrayList<>();
            String sql = filter.toSql(property -> property, params);
            for (Object param : params) {
                sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(String.valueOf(param)));
            }
            shown.add(sql);
        }
        return shown;
    }

    private static String describe(FormShowParameter parameter, FormView opener) {
        StringBuilder text = new StringBuilder(parameter.getOpenStyle().getShowType().name());
        if (StringUtils.isNotBlank(parameter.getOpenStyle().getTargetKey())) {
            text.append(" in ").append(parameter.getOpenStyle().getTargetKey());
        }
        if (opener != null) {
            text.append(" of ").append(opener.getFormShowParameter().getFormId());
        }
        if (parameter.getCaption() != null) {
            text.append(" \"").append(parameter.getCaption()).append('"');
        }
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            text.append(" bill ").append(list.getBillFormId());
            if (list.isLookUp()) {
                text.append(" lookUp");
            }
            if (!list.getListFilterParameter().getQFilters().isEmpty()) {
                text.append(" filter ").append(filters(list.getListFilterParameter().getQFilters()));
            }
        }
        if (parameter instanceof BaseShowParameter && ((BaseShowParameter) parameter).getPkId() != null) {
            text.append(" pk ").append(((BaseShowParameter) parameter).getPkId());
        }
        if (parameter.getStatus() != OperationStatus.ADDNEW) {
            text.append(' ').append(parameter.getStatus());
        }
        StyleCss style = parameter.getOpenStyle().getInlineStyleCss();
        if (style != null) {
            text.append(" size ").append(style.getWidth()).append('x').append(style.getHeight());
        }
        if (parameter.isHasRight()) {
            text.append(" hasRight");
        }
        if (!parameter.getClientParams().isEmpty()) {
            text.append(" client ").append(parameter.getClientParams());
        }
        return text.append(' ').append(parameter.getCustomParams()).toString();
    }
}
