/*
 * Stand-in for the platform's PageCreateFieldSelectPlugin, the pick of a new layout's fields: the
 * tree view fieldtree shows the entity (parameter entityId) with its fields, its entries holding
 * theirs; markDefCheckedField is the hook that checks some at the start. btnok returns
 * {isBack false, srcId (the picked layout template, if any), fieldIds (the checked fields),
 * mobileInfo} and closes (none checked: a tip); btnlast returns {isBack true} and closes;
 * btntemplate opens getLayoutTempLateFormId() for the entity's model type, whose pick becomes the
 * template (field template shows its name).
 */
package kd.bos.newdevportal.page;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

public class PageCreateFieldSelectPlugin extends AbstractFormPlugin {
    private static final String TREE = "fieldtree";
    private static final String SRC_ID = "srcId";
    private static final String FIELDS = "fieldIds";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btnlast", "btntemplate");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        EntityMetadata entityMetadata = entityMetadata();
        if (entityMetadata == null || entityMetadata.getRootEntity() == null) {
            return;
        }
        List<EntityItem<?>> items = entityMetadata.getItems();
        TreeNode root = new TreeNode("", items.get(0).getId(), items.get(0).getName() + " (" + items.get(0).getKey() + ")");
        root.setIsOpened(true);
        Map<String, TreeNode> entities = new LinkedHashMap<>();
        entities.put(root.getId(), root);
        for (EntityItem<?> item : items.subList(1, items.size())) {
            if (item instanceof Entity) {
                TreeNode node = new TreeNode(parentOf(item, root), item.getId(), item.getName() + " (" + item.getKey() + ")");
                node.setIsOpened(true);
                entities.put(item.getId(), node);
            }
        }
        for (TreeNode entity : entities.values()) {
            if (entity != root) {
                entities.getOrDefault(entity.getParentid(), root).addChild(entity);
            }
        }
        List<String> fieldIds = new ArrayList<>();
        for (EntityItem<?> item : items.subList(1, items.size())) {
            if (!(item instanceof Entity)) {
                TreeNode parent = entities.getOrDefault(parentOf(item, root), root);
                parent.addChild(new TreeNode(parent.getId(), item.getId(), item.getName() + " (" + item.getKey() + ")"));
                fieldIds.add(item.getId());
            }
        }
        getPageCache().put(FIELDS, String.join(",", fieldIds));
        TreeView tree = getControl(TREE);
        tree.addNode(root);
        markDefCheckedField(tree, root, entityMetadata, new ArrayList<>());
    }

    private static String parentOf(EntityItem<?> item, TreeNode root) {
        return item.getParentId() == null || item.getParentId().trim().isEmpty() ? root.getId() : item.getParentId();
    }

    private EntityMetadata entityMetadata() {
        String entityId = (String) getView().getFormShowParameter().getCustomParam("entityId");
        return entityId == null ? null : (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
    }

    /** Hook: checks the fields that start checked, adding their ids to checkedNodeIds. */
    protected void markDefCheckedField(TreeView treeView, TreeNode root, EntityMetadata entityMetadata, List<String> checkedNodeIds) {
    }

    /** The form that lists the layout templates. */
    protected String getLayoutTempLateFormId() {
        return "bos_devpn_layouttemplate";
    }

    @Override
    public void click(EventObject e) {
        String key = ((Control) e.getSource()).getKey().toLowerCase();
        Map<String, Object> data = new HashMap<>();
        switch (key) {
            case "btnok":
                List<String> fieldIds = new ArrayList<>();
                List<String> fields = List.of(getPageCache().get(FIELDS).split(","));
                TreeView tree = getControl(TREE);
                for (String id : tree.getTreeState().getCheckedNodeIds()) {
                    if (fields.contains(id)) {
                        fieldIds.add(id);
                    }
                }
                if (fieldIds.isEmpty()) {
                    getView().showTipNotification("请至少选择一个字段。");
                    return;
                }
                data.put("isBack", false);
                data.put(SRC_ID, getPageCache().get(SRC_ID));
                data.put(FIELDS, fieldIds);
                data.put("mobileInfo", null);
                getView().returnDataToParent(data);
                getView().close();
                break;
            case "btnlast":
                data.put("isBack", true);
                getView().returnDataToParent(data);
                getView().close();
                break;
            case "btntemplate":
                EntityMetadata entityMetadata = entityMetadata();
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(getLayoutTempLateFormId());
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("modelType", entityMetadata == null ? null : entityMetadata.getModelType());
                parameter.setCloseCallBack(new CloseCallBack(this, "layoutTemplateCallBack"));
                getView().showForm(parameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("layoutTemplateCallBack".equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            Map<?, ?> template = (Map<?, ?>) e.getReturnData();
            getPageCache().put(SRC_ID, (String) template.get("id"));
            getModel().setValue("template", template.get("name"));
        }
    }
}
