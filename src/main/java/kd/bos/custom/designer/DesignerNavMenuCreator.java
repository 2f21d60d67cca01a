/*
 * Builds the form designer's left navigation tree as a list of maps, each node holding id, text,
 * type, icon classes and sometimes a children list. getNavData turns the model type into two
 * flags, whether entity and layout are separate menus and whether the form owns its entity, then
 * asks each private builder for one top-level node. A builder may return an empty map to mean no
 * node; getNavData drops those and then reorders the list in two special cases. Node texts are
 * localized through ResManager for the given language.
 */
package kd.bos.custom.designer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;

/**
 * 生成设计器左侧导航菜单
 *
 */
class DesignerNavMenuCreator {

    /**
     * 节点ID
     */
    public static final String ID = "id";
    /**
     * 节点名称
     */
    public static final String TEXT = "text";
    /**
     * 节点类型
     */
    public static final String TYPE = "type";
    /**
     * 正常状态图标链接
     */
    public static final String ICONURL = "iconUrl";
    /**
     * 选中后状态图标链接
     */
    public static final String ACTIVEDICONURL = "activedIconUrl";
    /**
     * 子节点
     */
    public static final String CHILDREN = "children";

    /*
     * 导航分组类型
     */
    // 一级菜单
    public static final String NAVTYPE_MENU = "menu";
    // 实体
    public static final String NAVTYPE_ENTITY = "entity";
    // 页面
    public static final String NAVTYPE_FORM = "form";
    // PC列表
    public static final String NAVTYPE_LIST = "list";
    // 移动表单
    public static final String NAVTYPE_MOB = "mob";
    // 移动列表
    public static final String NAVTYPE_MOBLIST = "moblist";
    // 自定义
    public static final String NAVTYPE_CUSTOM = "custom";

    /**
     * Returns an empty map, later discarded by getNavData, when the model splits entity and layout
     * but has no entity of its own. With split on, the menu gets field and operation children;
     * with split off, putAll overwrites id, text and type with the operation node's values, so the
     * top-level node ends up with id action while keeping the menu icons and an empty children
     * list.
     */
    private static Map<String, Object> getEntityNav(Lang lang, boolean isEntitySplit, boolean entityEnable) {
        Map<String, Object> entityItem = new HashMap(10);
        if (isEntitySplit && !entityEnable) {
            return entityItem;
        } else {
            entityItem.put("id", "entity");
            entityItem.put("text", ResManager.loadKDString(lang, "实体", "DesignerNavMenuCreator_0", "bos-custom-devportal-plugin"));
            entityItem.put("type", "menu");
            entityItem.put("iconUrl", "kdfont kdfont-shitiicon");
            entityItem.put("activedIconUrl", "kdfont kdfont-shitiicon");
            entityItem.put("children", new ArrayList());
            // 实体下的操作
            Map<String, Object> entityOpItem = new HashMap(10);
            entityOpItem.put("id", "action");
            entityOpItem.put("text", ResManager.loadKDString(lang, "操作", "DesignerNavMenuCreator_2", "bos-custom-devportal-plugin"));
            entityOpItem.put("type", "custom");
            // 实体下分字段和操作
            if (isEntitySplit) {
                Map<String, Object> entityFieldItem = new HashMap(10);
                entityFieldItem.put("id", "entityfield");
                entityFieldItem.put("text", ResManager.loadKDString(lang, "字段", "DesignerNavMenuCreator_1", "bos-custom-devportal-plugin"));
                entityFieldItem.put("type", "entity");
                ((List) entityItem.get("children")).add(entityFieldItem);
                ((List) entityItem.get("children")).add(entityOpItem);
            } else {
                // 不分字段和操作时，操作的内容直接放在一级菜单上
                entityItem.putAll(entityOpItem);
            }

            return entityItem;
        }
    }

    /**
     * The logic menu always lists page rules and extension points; business rules are put first
     * only when the form has an entity.
     */
    private static Map<String, Object> getRuleNav(Lang lang, boolean entityEnable) {
        Map<String, Object> ruleItems = new HashMap(10);
        ruleItems.put("id", "rule");
        ruleItems.put("text", ResManager.loadKDString(lang, "逻辑", "DesignerNavMenuCreator_3", "bos-custom-devportal-plugin"));
        ruleItems.put("type", "menu");
        ruleItems.put("children", new ArrayList());
        ruleItems.put("iconUrl", "kdfont kdfont-luojiicon");
        ruleItems.put("activedIconUrl", "kdfont kdfont-luojiicon");

        // 带数据结构时才有业务规则
        if (entityEnable) {
            Map<String, Object> bizruleItem = new HashMap(10);
            bizruleItem.put("id", "bizrule");
            bizruleItem.put("text", ResManager.loadKDString(lang, "业务规则", "DesignerNavMenuCreator_4", "bos-custom-devportal-plugin"));
            bizruleItem.put("type", "custom");
            ((List) ruleItems.get("children")).add(bizruleItem);
        }

        Map<String, Object> clientruleItem = new HashMap(10);
        clientruleItem.put("id", "clientrule");
        clientruleItem.put("text", ResManager.loadKDString(lang, "页面规则", "DesignerNavMenuCreator_5", "bos-custom-devportal-plugin"));
        clientruleItem.put("type", "custom");
        ((List) ruleItems.get("children")).add(clientruleItem);

        Map<String, Object> extItem = new HashMap(10);
        extItem.put("id", "extpoint");
        extItem.put("text", ResManager.loadKDString(lang, "扩展点", "DesignerNavMenuCreator_6", "bos-custom-devportal-plugin"));
        extItem.put("type", "custom");
        ((List) ruleItems.get("children")).add(extItem);
        return ruleItems;
    }

    /**
     * With split on, returns a layouts menu holding form and list, plus mobile form and mobile
     * list unless pcSplit; with split off, returns a single childless form node titled as a page.
     */
    private static Map<String, Object> getViewNav(Lang lang, boolean isEntitySplit, boolean pcSplit, String modelType) {
        Map<String, Object> formItems = new HashMap(10);
        if (isEntitySplit) {
            formItems.put("id", "layouts");
            formItems.put("text", ResManager.loadKDString(lang, "布局", "DesignerNavMenuCreator_7", "bos-custom-devportal-plugin"));
            formItems.put("type", "menu");
            formItems.put("children", new ArrayList());
            formItems.put("iconUrl", "kdfont kdfont-bujuicon2");
            formItems.put("activedIconUrl", "kdfont kdfont-bujuicon2");
            Map<String, Object> formItem = new HashMap(10);
            formItem.put("id", "form");
            formItem.put("text", ResManager.loadKDString(lang, "表单", "DesignerNavMenuCreator_8", "bos-custom-devportal-plugin"));
            formItem.put("type", "form");
            Map<String, Object> listItem = new HashMap(10);
            listItem.put("id", "list");
            listItem.put("text", ResManager.loadKDString(lang, "列表", "DesignerNavMenuCreator_9", "bos-custom-devportal-plugin"));
            listItem.put("type", "list");
            Map<String, Object> mobItem = new HashMap(10);
            mobItem.put("id", "mob");
            mobItem.put("text", ResManager.loadKDString(lang, "移动表单", "DesignerNavMenuCreator_10", "bos-custom-devportal-plugin"));
            mobItem.put("type", "mob");
            Map<String, Object> moblistItem = new HashMap(10);
            moblistItem.put("id", "moblist");
            moblistItem.put("text", ResManager.loadKDString(lang, "移动列表", "DesignerNavMenuCreator_11", "bos-custom-devportal-plugin"));
            moblistItem.put("type", "moblist");
            ((List) formItems.get("children")).add(formItem);
            ((List) formItems.get("children")).add(listItem);
            if (!pcSplit) {
                ((List) formItems.get("children")).add(mobItem);
                ((List) formItems.get("children")).add(moblistItem);
            }
            // Runs after the pcSplit rule, so MobileBillFormModel always ends with exactly form
            // and mobile list: pcSplit is false for it, the four children are added, then cleared
            // and rebuilt.
            if (modelType.equals("MobileBillFormModel")) {
                ((List) formItems.get("children")).clear();
                ((List) formItems.get("children")).add(formItem);
                ((List) formItems.get("children")).add(moblistItem);
            }
        } else {
            formItems.put("id", "form");
            formItems.put("text", ResManager.loadKDString(lang, "页面", "DesignerNavMenuCreator_12", "bos-custom-devportal-plugin"));
            formItems.put("type", "form");
            formItems.put("iconUrl", "kdfont kdfont-bujuicon2");
            formItems.put("activedIconUrl", "kdfont kdfont-bujuicon2");
        }

        return formItems;
    }

    private static Map<String, Object> getPermNav(Lang lang) {
        Map<String, Object> permItem = new HashMap(10);
        permItem.put("id", "perm");
        permItem.put("text", ResManager.loadKDString(lang, "权限", "DesignerNavMenuCreator_14", "bos-custom-devportal-plugin"));
        permItem.put("type", "custom");
        permItem.put("iconUrl", "kdfont kdfont-quanxianshezhiicon");
        permItem.put("activedIconUrl", "kdfont kdfont-quanxianshezhiicon");
        return permItem;
    }

    /**
     * 根据模型的类型生成导航树
     */
    @Deprecated
    public static List<Map<String, Object>> getNavData(String modelType, Lang lang, String formId, String entityId) {
        // Delegates with an empty option map, so isOldMeta counts as false.
        return getNavData(modelType, lang, formId, entityId, new HashMap<>());
    }

    /**
     * 根据模型的类型生成导航树
     *
     * @param modelType        模型类型
     * @param lang             语言
     * @param formId           当前元数据ID
     * @param entityId         实体ID
     * @param metaOptions      其他选项
     *                         isOldMeta：老元数据
     * @return 导航菜单节点
     */
    public static List<Map<String, Object>> getNavData(String modelType, Lang lang, String formId, String entityId,
                                                       Map<String, Object> metaOptions) {
        // isOldMeta用于标识老元数据
        boolean isOldMeta = (boolean) metaOptions.getOrDefault("isOldMeta", false);
        // 带上实体的页面进行（实体和界面分开展示）
        boolean isEntitySplit = true;
        // 是否带数据结构
        boolean entityEnable = true;
        // Base and bill models split entity and layout and own an entity only when formId equals
        // entityId ignoring case; the other listed models never split and keep entityEnable true;
        // any other type throws KDBizException.
        switch (modelType) {
            case "BaseFormModel":
            case "BillFormModel":
            case "MobileBillFormModel":
                isEntitySplit = true;
                entityEnable = StringUtils.equalsIgnoreCase(formId, entityId);
                break;
            case "DynamicFormModel":
            case "CardModel":
            case "WidgetFormModel":
            case "UserGuideFormModel":
            case "MobileFormModel":
                isEntitySplit = false;
                break;
            default:
                throw new KDBizException("not supported");
        }

        // Insertion order is entity, view, rule, then the optional permission and related-layout
        // nodes; both sorts below start from this order.
        List<Map<String, Object>> navBarItems = new ArrayList();
        navBarItems.add(getEntityNav(lang, isEntitySplit, entityEnable));
        // 是否分PC和移动端
        boolean pcSplit = !isOldMeta && !StringUtils.equalsIgnoreCase(formId, entityId)
                && !modelType.startsWith("Mob");
        // pcSplit is true only for new metadata whose form and entity ids differ and whose model
        // type does not start with Mob. Example: a BillFormModel owning its entity gets false and
        // lists mobile layouts; one pointing at another entity gets true and shows only form and
        // list.
        navBarItems.add(getViewNav(lang, isEntitySplit, pcSplit, modelType));
        navBarItems.add(getRuleNav(lang, entityEnable));

        // Permissions are skipped only for a split model without its own entity; related layouts
        // need both split and an own entity.
        if (!isEntitySplit || entityEnable) {
            navBarItems.add(getPermNav(lang));
        }

        if (isEntitySplit && entityEnable) {
            navBarItems.add(getMoreLayoutNav(lang));
        }
        // Drops the empty entity node that getEntityNav returns for a split model without its own
        // entity.
        navBarItems.removeIf(t -> t.isEmpty());

        // In that case only layouts and rule remain; the comparator puts layouts before rule and
        // calls other pairs equal, and List.sort is stable so those keep their order.
        if (isEntitySplit && !entityEnable && navBarItems.size() == 2) {
            navBarItems.sort((o1, o2) -> {
                String id1 = (String) o1.get("id");
                String id2 = (String) o2.get("id");
                if ("layouts".equals(id1) && "rule".equals(id2)) {
                    return -1;
                } else {
                    return "rule".equals(id1) && "layouts".equals(id2) ? 1 : 0;
                }
            });
        }

        // For DynamicFormModel the inserted order action, form, rule, perm becomes form, action,
        // rule, perm; ids not in sortOrder get Integer.MAX_VALUE and go last. Here action is the
        // top-level entity node after putAll in getEntityNav.
        if ("DynamicFormModel".equals(modelType)) {
            Map<String, Integer> sortOrder = new HashMap();
            sortOrder.put("form", 1);
            sortOrder.put("action", 2);
            sortOrder.put("rule", 3);
            sortOrder.put("perm", 4);
            navBarItems.sort((o1, o2) -> {
                String id1 = (String) o1.get("id");
                String id2 = (String) o2.get("id");
                Integer order1 = sortOrder.getOrDefault(id1, Integer.MAX_VALUE);
                Integer order2 = sortOrder.getOrDefault(id2, Integer.MAX_VALUE);
                return order1.compareTo(order2);
            });
        }

        return navBarItems;
    }

    /**
     * Related-layouts node, added only for split models that own their entity.
     */
    private static Map<String, Object> getMoreLayoutNav(Lang lang) {
        Map<String, Object> moreLayoutItem = new HashMap(10);
        moreLayoutItem.put("id", "morelayout");
        moreLayoutItem.put("text", ResManager.loadKDString(lang, "关联布局", "DesignerNavMenuCreator_15", "bos-custom-devportal-plugin"));
        moreLayoutItem.put("type", "custom");
        moreLayoutItem.put("iconUrl", "kdfont kdfont-buju");
        moreLayoutItem.put("activedIconUrl", "kdfont kdfont-buju");
        return moreLayoutItem;
    }
}
