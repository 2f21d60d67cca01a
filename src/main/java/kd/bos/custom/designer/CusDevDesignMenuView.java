/*
 * Acts as the form view for a designer menu page that is shown inside a main designer page. It
 * finds the parent designer view once, using the parent page id from its show parameter, and
 * caches it. It then reads that view's "customdesigner" control content and converts it into a
 * FormMetadata, which is also cached for later calls. The other public methods pass designer
 * events (data checks, pre-save, menu switch, refocus, language change) to the registered plugins
 * that are CusDevDesignMenuPlugin instances, in plugin list order. Calling setMainDesignerView
 * first presets the parent view, so the page-id lookup is skipped.
 */
package kd.bos.custom.designer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.custom.designer.event.DesignerMenuSwitchEvent;
import kd.bos.custom.designer.event.MetaSaveEvent;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.CustomDesigner;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;

public class CusDevDesignMenuView extends FormView {

    /**
     * This flag is only stored and returned for callers; nothing else in this class reads it.
     */
    private boolean isRequest;

    public boolean isRequest() {
        return isRequest;
    }

    public void setRequest(boolean request) {
        isRequest = request;
    }

    public void setMainDesignerView(IFormView mainDesignerView) {
        this.mainDesignerView = mainDesignerView;
    }

    /**
     * This override only delegates to the superclass and adds no behaviour of its own.
     */
    @Override
    protected void initiService() {
        super.initiService();
    }

    /**
     * Holds the parent designer view, which stays null until it is set by setMainDesignerView or
     * resolved by getMainDesignerViewNoPlugin.
     */
    private IFormView mainDesignerView;

    /**
     * Resolves the parent view by the parent page id only while the field is null. If the lookup
     * yields null, the field stays null and the next call tries again.
     */
    public IFormView getMainDesignerViewNoPlugin() {
        if (mainDesignerView == null) {
            String pageId = getFormShowParameter().getParentPageId();
            IFormView formView = getViewNoPlugin(pageId);
            mainDesignerView = formView;
        }
        return mainDesignerView;
    }

    /**
     * Looks up the control keyed "customdesigner" on the parent view and casts it, so that key
     * must map to a CustomDesigner.
     */
    public CustomDesigner getMainDesignerControlNoPlugin() {
        IFormView formView = getMainDesignerViewNoPlugin();
        CustomDesigner customDesigner = (CustomDesigner) formView.getControl("customdesigner");
        return customDesigner;
    }

    /**
     * Keeps the converted metadata after the first successful conversion; nothing here resets it,
     * so later designer edits are not re-read.
     */
    private FormMetadata metadata;
    private void initMeta() {
        // Stops early once the metadata is cached. If the designer returns no content, metadata
        // stays null and the next call retries.
        if (metadata != null) return;
        IFormView formView = getMainDesignerViewNoPlugin();
        CustomDesigner customDesigner = (CustomDesigner) formView.getControl("customdesigner");
        Map<String, Object> data = customDesigner.getMetaContent();
        // Locale items come as a JSON string from the parent page cache. They are parsed into a
        // map and added to the content before conversion, but only when both the content and the
        // string are present.
        String localeItems = formView.getPageCache().get("localeItems");
        if(data != null && StringUtils.isNotBlank(localeItems)){
            data.put("localeItems", SerializationUtils.fromJsonString(localeItems, Map.class));
        }
        if (data != null) {
            // The model type comes from the "ModelType" entry of the nested "formmeta" map.
            // convertTo then also merges container data from the parent page cache into the same
            // content map.
            Map<String, Object> formMetadata = (Map<String, Object>) data.get("formmeta");
            metadata = (FormMetadata) CusDevDesignerUtils.convertTo((String) formMetadata.get("ModelType"), data, formView);
        }
    }

    public FormMetadata getFormMetadata(){
        initMeta();
        return metadata;
    }

    /**
     * Returns null when no form metadata could be built.
     */
    public EntityMetadata getEntityMetadata() {
        FormMetadata meta = getFormMetadata();
        if (meta != null)
            return meta.getEntityMetadata();
        return null;
    }

    /**
     * Collects the errors from every menu plugin in list order; the result is an empty list when
     * there are none.
     */
    public List<ErrorInfo> checkData() {
        FormViewPluginProxy proxy = this.getPluginProxy();
        List<IFormPlugin> plugins = proxy.getPlugIns();
        List<ErrorInfo> errorInfos = new ArrayList<>();
        for (IFormPlugin plugin : plugins) {
            if(plugin instanceof CusDevDesignMenuPlugin){
                errorInfos.addAll(((CusDevDesignMenuPlugin)plugin).checkData());
            }
        }
        return errorInfos;
    }

    /**
     * Every menu plugin receives the same event object, so a change made by one plugin is seen by
     * the next.
     */
    public void beforeSaveMeta(MetaSaveEvent event){
        FormViewPluginProxy proxy = this.getPluginProxy();
        List<IFormPlugin> plugins = proxy.getPlugIns();
        for (IFormPlugin plugin : plugins) {
            if(plugin instanceof CusDevDesignMenuPlugin){
                ((CusDevDesignMenuPlugin)plugin).beforeSaveMeta(event);
            }
        }
    }

    /**
     * The cancel flag is checked before each menu plugin runs. For example, if the second of three
     * plugins cancels, the third is never called, and an event that is already cancelled reaches
     * no plugin.
     */
    public void beforeMenuFocusLost(DesignerMenuSwitchEvent event) {
        FormViewPluginProxy proxy = this.getPluginProxy();
        List<IFormPlugin> plugins = proxy.getPlugIns();
        for (IFormPlugin plugin : plugins) {
            if(!(plugin instanceof CusDevDesignMenuPlugin)) continue;
            if(event.isCancel()) break;
            ((CusDevDesignMenuPlugin)plugin).beforeSwitchMenu(event);
        }
    }

    public void preReFocusPage(){
        FormViewPluginProxy proxy = this.getPluginProxy();
        List<IFormPlugin> plugins = proxy.getPlugIns();
        for (IFormPlugin plugin : plugins) {
            if(plugin instanceof CusDevDesignMenuPlugin){
                ((CusDevDesignMenuPlugin)plugin).preReFocusPage();
            }
        }
    }

    /**
     * The old and new language values are not passed on, because the plugins' langChanged takes no
     * arguments.
     */
    public void langChanged(String old, String _new){
        FormViewPluginProxy proxy = this.getPluginProxy();
        List<IFormPlugin> plugins = proxy.getPlugIns();
        for (IFormPlugin plugin : plugins) {
            if(plugin instanceof CusDevDesignMenuPlugin){
                ((CusDevDesignMenuPlugin)plugin).langChanged();
            }
        }
    }
}
