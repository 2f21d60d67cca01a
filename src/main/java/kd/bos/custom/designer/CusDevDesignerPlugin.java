/*
 * Main plugin of the designer page custom_designer. On open it loads the page's stored form and
 * entity metadata (custom parameter "id") into the "customdesigner" control as the designer's
 * content map (formmeta, entitymeta, and listmeta, mobmeta, moblistmeta taken from the form's root
 * item), caches the page's texts per language ("localeItems") and the container data
 * ("metaContainerData"), and sends the left navigation built by DesignerNavMenuCreator. The
 * designer's client events come as custom events of that control: "navclick" {id, type} leaves
 * the open menu page (beforeMenuFocusLost; a cancel keeps it and shows its message) and shows a
 * platform canvas or, for a "custom" item, the menu page cdp_designer_<id> inside the designer,
 * opened once through a CusDevDesignShowParameter; "save" checks and merges the open menu pages,
 * merges the list and mobile layouts into the form's root item, saves the metadata, writes the
 * save logs and refocuses the menu pages; "langchange" <language> tells the menu pages;
 * "addfield" {createInfo} lets CusExchangeRateGroupCreateListener create an exchange-rate group's
 * fields in the entity.
 */
package kd.bos.custom.designer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.custom.designer.event.DesignerMenuSwitchEvent;
import kd.bos.custom.designer.event.MetaSaveEvent;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.CustomDesigner;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.log.api.ILogService;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.service.ServiceFactory;

public class CusDevDesignerPlugin extends AbstractFormPlugin {

    private static final String DESIGNER = "customdesigner";
    private static final String BOS_CUSTOM_DEVPORTAL_PLUGIN = "bos-custom-devportal-plugin";
    /** Page cache: the nav id of the menu page in front, and the open menu pages (nav id to page id). */
    private static final String CURRENT_MENU = "currentMenu";
    private static final String MENU_PAGES = "menuPages";
    /** The content key that each platform canvas shows. */
    private static final Map<String, String> CANVAS_CONTENT = Map.of("entityfield", "entitymeta", "form", "formmeta",
            "list", "listmeta", "mob", "mobmeta", "moblist", "moblistmeta");

    static {
        // Registers CusDevDesignShowParameter, so that the menu pages get their view class.
        new ExtControlTypes();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
        FormMetadata form = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
        AbstractMetadata entity = MetadataDao.readMeta(form.getEntityId(), MetaCategory.Entity);

        Map<String, Object> content = new LinkedHashMap<>();
        content.put("formmeta", form.getMap());
        if (entity != null) {
            content.put("entitymeta", entity.getMap());
        }
        Map<String, Object> root = (Map<String, Object>) ((List<?>) form.getMap().get("Items")).get(0);
        String[][] layouts = {{"listmeta", "ListMeta"}, {"mobmeta", "MobMeta"}, {"moblistmeta", "MobListMeta"}};
        for (String[] layout : layouts) {
            if (root.get(layout[1]) != null) {
                content.put(layout[0], root.get(layout[1]));
            }
        }
        // The container data: the page's metadata as loaded and the designer's language.
        Map<String, Object> containerData = new LinkedHashMap<>();
        containerData.put("formmeta", form.getMap());
        containerData.put("entitymeta", content.get("entitymeta"));
        containerData.put("language", Lang.get().toString());
        this.getPageCache().put("metaContainerData", SerializationUtils.toJsonString(containerData));
        this.getPageCache().put("localeItems", SerializationUtils.toJsonString(getLocaleItems(id)));
        CustomDesigner designer = this.getControl(DESIGNER);
        designer.setMetaContent(content);

        List<Map<String, Object>> nav = DesignerNavMenuCreator.getNavData(form.getModelType(), Lang.get(), id, form.getEntityId());
        this.getView().getService(IClientViewProxy.class).invokeControlMethod(DESIGNER, "setNavData", nav);
    }

    /** The page's name in each language it has one in. */
    private Map<String, Object> getLocaleItems(String id) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select flocaleid, fname from t_meta_formdesign_l where fid = ?", new Object[]{new SqlParameter(":fid", 12, id)});
        return DB.query(DBRoute.meta, sql, rs -> {
            Map<String, Object> names = new LinkedHashMap<>();
            while (rs.next()) {
                names.put(rs.getString("flocaleid"), rs.getString("fname"));
            }
            return names;
        });
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        if (!DESIGNER.equalsIgnoreCase(e.getKey()) || e.getEventName() == null) {
            return;
        }
        switch (e.getEventName()) {
            case "navclick":
                Map<String, Object> nav = SerializationUtils.fromJsonString(e.getEventArgs(), Map.class);
                switchMenu((String) nav.get("id"), (String) nav.get("type"));
                break;
            case "save":
                save();
                break;
            case "langchange":
                changeLanguage(e.getEventArgs());
                break;
            case "addfield":
                addField(SerializationUtils.fromJsonString(e.getEventArgs(), Map.class));
                break;
            default:
                break;
        }
    }

    private void switchMenu(String navId, String type) {
        String currentNavId = this.getPageCache().get(CURRENT_MENU);
        CusDevDesignMenuView current = getMenuViews().get(currentNavId);
        if (current != null && !navId.equals(currentNavId)) {
            DesignerMenuSwitchEvent event = new DesignerMenuSwitchEvent();
            current.beforeMenuFocusLost(event);
            if (event.isCancel()) {
                this.getView().showMessage(event.getCancelMsg());
                return;
            }
        }
        if (!"custom".equals(type)) {
            // The canvases are the platform's designer: it shows that part of the content (by its root's key).
            Map<String, Object> content = ((CustomDesigner) this.getControl(DESIGNER)).getMetaContent();
            Map<String, Object> shown = (Map<String, Object>) content.get(CANVAS_CONTENT.get(navId));
            List<Map<String, Object>> items = shown == null ? null : (List<Map<String, Object>>) shown.get("Items");
            this.getView().getService(IClientViewProxy.class).invokeControlMethod(DESIGNER, "showCanvas", navId,
                    items == null || items.isEmpty() ? null : items.get(0).get("Key"));
            this.getPageCache().remove(CURRENT_MENU);
            return;
        }
        CusDevDesignMenuView open = getMenuViews().get(navId);
        if (open != null) {
            open.activate();
        } else {
            CusDevDesignShowParameter parameter = new CusDevDesignShowParameter();
            parameter.setNavId(navId);
            parameter.setFormId("cdp_designer_" + navId);
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(DESIGNER);
            parameter.setParentPageId(this.getView().getPageId());
            this.getView().showForm(parameter);
            Map<String, String> pages = getMenuPages();
            pages.put(navId, parameter.getPageId());
            this.getPageCache().put(MENU_PAGES, SerializationUtils.toJsonString(pages));
        }
        this.getPageCache().put(CURRENT_MENU, navId);
    }

    private Map<String, String> getMenuPages() {
        String pages = this.getPageCache().get(MENU_PAGES);
        return StringUtils.isBlank(pages) ? new LinkedHashMap<>() : SerializationUtils.fromJsonString(pages, LinkedHashMap.class);
    }

    /** The open menu pages' views by nav id, in the order they were opened. */
    private Map<String, CusDevDesignMenuView> getMenuViews() {
        Map<String, CusDevDesignMenuView> views = new LinkedHashMap<>();
        getMenuPages().forEach((navId, pageId) -> {
            IFormView view = this.getView().getView(pageId);
            if (view instanceof CusDevDesignMenuView) {
                views.put(navId, (CusDevDesignMenuView) view);
            }
        });
        return views;
    }

    private void save() {
        CustomDesigner designer = this.getControl(DESIGNER);
        Map<String, Object> content = designer.getMetaContent();
        List<CusDevDesignMenuView> views = new ArrayList<>(getMenuViews().values());
        List<ErrorInfo> errors = new ArrayList<>();
        for (CusDevDesignMenuView view : views) {
            errors.addAll(view.checkData());
        }
        if (!errors.isEmpty()) {
            showErrors(errors);
            return;
        }
        MetaSaveEvent event = new MetaSaveEvent(content);
        for (CusDevDesignMenuView view : views) {
            view.beforeSaveMeta(event);
        }
        if (event.isCancel()) {
            showErrors(event.getInfos());
            return;
        }

        FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
        for (IFormPlugin plugin : proxy.getPlugIns()) {
            if (plugin instanceof CusDevBillListCDWDesignerPlugin) {
                ((CusDevBillListCDWDesignerPlugin) plugin).mergeListMeta(designer);
            } else if (plugin instanceof CusDevMobBillDesignerPlugin) {
                ((CusDevMobBillDesignerPlugin) plugin).mergeMobMeta(designer);
            } else if (plugin instanceof CusDevMobListBillDesignerPlugin) {
                ((CusDevMobListBillDesignerPlugin) plugin).mergeMobListMeta(designer);
            }
        }

        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        FormMetadata form = (FormMetadata) CusDevDesignerUtils.convertTo((String) formMeta.get("ModelType"), content, this.getView());
        EntityMetadata entity = form.getEntityMetadata();
        AbstractMetadata[] metadatas = entity == null ? new AbstractMetadata[]{form} : new AbstractMetadata[]{entity, form};
        Map<String, Object> result = new MetadataWriter(form.getModelType()).save(metadatas);
        if (!Boolean.TRUE.equals(result.get("success"))) {
            showErrors((List<ErrorInfo>) result.get("errors"));
            return;
        }
        ServiceFactory.getService(ILogService.class).addLog(CusDevDesignerUtils.buildSaveMetaLog(form.getId()));
        boolean bizExt = Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("bizext"));
        CusDevDesignerUtils.writeMetaServiceLog(form.getId(), form.getKey(), bizExt, "save");
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CusDevDesignerPlugin_0", BOS_CUSTOM_DEVPORTAL_PLUGIN));
        for (CusDevDesignMenuView view : views) {
            view.preReFocusPage();
        }
    }

    private void showErrors(List<ErrorInfo> errors) {
        List<String> messages = new ArrayList<>();
        for (ErrorInfo error : errors) {
            messages.add(error.getError());
        }
        this.getView().showErrorNotification(String.join("\n", messages));
    }

    /** The designer's language (kept in the container data, which the menu pages' metadata takes) changed. */
    private void changeLanguage(String language) {
        Map<String, Object> containerData = SerializationUtils.fromJsonString(this.getPageCache().get("metaContainerData"), Map.class);
        String old = (String) containerData.put("language", language);
        this.getPageCache().put("metaContainerData", SerializationUtils.toJsonString(containerData));
        for (CusDevDesignMenuView view : getMenuViews().values()) {
            view.langChanged(old, language);
        }
    }

    /**
     * The entity canvas adds a field that the platform creates from parts (an exchange-rate group):
     * the listener's add-field and property acts are applied to the entity and sent to the designer.
     */
    private void addField(Map<String, Object> createInfo) {
        Map<String, Object> content = ((CustomDesigner) this.getControl(DESIGNER)).getMetaContent();
        List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) content.get("entitymeta")).get("Items");
        List<Map<String, Object>> addFieldActs = new ArrayList<>();
        List<Map<String, Object>> appendPropActs = new ArrayList<>();
        new CusExchangeRateGroupCreateListener().createEntityElements(createInfo, items, addFieldActs, appendPropActs);
        Map<Object, Map<String, Object>> added = new HashMap<>();
        for (Map<String, Object> act : addFieldActs) {
            Map<String, Object> field = new LinkedHashMap<>();
            field.put("_Type_", act.get("fieldType"));
            field.put("Id", act.get("Id"));
            field.put("Key", act.get("fieldNumber"));
            field.put("Name", act.get("fieldName"));
            field.put("ParentId", createInfo.get(CusExchangeRateGroupCreateListener.ENTITYPARENTID));
            items.add(field);
            added.put(field.get("Id"), field);
        }
        for (Map<String, Object> act : appendPropActs) {
            added.get(act.get(CusExchangeRateGroupCreateListener.PARAM_ITEM_ID))
                    .put((String) act.get(CusExchangeRateGroupCreateListener.PARAM_PROPERTY_NAME), act.get("value"));
        }
        this.getView().getService(IClientViewProxy.class).invokeControlMethod(DESIGNER, "addFields", addFieldActs, appendPropActs);
    }
}
