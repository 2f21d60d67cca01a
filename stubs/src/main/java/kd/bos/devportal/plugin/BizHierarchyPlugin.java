/*
 * Stand-in for the platform's BizHierarchyPlugin, the inheritance tree of a page: for the page of
 * the parameter formid it shows, in the tree view treeviewap, the chain of its parents up to the
 * root and every page that inherits or extends one below (t_meta_formdesign.fparentid), focused on
 * the page. Clicking a node picks that page: it returns {bizunitid, bizappid, bizpageid,
 * bizcloudid} (group and app from the page's first group link, else the page's own app) and closes.
 */
package kd.bos.devportal.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizHierarchyPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    private static final String TREE = "treeviewap";

    @Override
    public void registerListener(EventObject e) {
        TreeView tree = getControl(TREE);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String formId = (String) getView().getFormShowParameter().getCustomParam("formid");
        Map<String, Object> page = page(formId);
        if (page == null) {
            return;
        }
        Map<String, Object> root = page;
        for (Map<String, Object> parent = page(parentId(page)); parent != null; parent = page(parentId(parent))) {
            root = parent;
        }
        TreeNode rootNode = node("", root);
        addChildren(rootNode);
        TreeView tree = getControl(TREE);
        tree.addNode(rootNode);
        tree.focusNode(rootNode.getTreeNode(formId, 100));
    }

    private static String parentId(Map<String, Object> page) {
        return (String) page.get("fparentid");
    }

    private static Map<String, Object> page(String formId) {
        if (formId == null || formId.trim().isEmpty()) {
            return null;
        }
        List<Map<String, Object>> rows = Host.query("select f.fid, f.fnumber, f.fparentid, f.fbizappid, l.fname"
                + " from t_meta_formdesign f left join t_meta_formdesign_l l on l.fid = f.fid and l.flocaleid = ? where f.fid = ?",
                Lang.get().name(), formId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static TreeNode node(String parentId, Map<String, Object> page) {
        TreeNode node = new TreeNode(parentId, (String) page.get("fid"), page.get("fname") + " (" + page.get("fnumber") + ")");
        node.setIsOpened(true);
        return node;
    }

    private static void addChildren(TreeNode parent) {
        for (Map<String, Object> child : Host.query("select f.fid, f.fnumber, l.fname from t_meta_formdesign f"
                + " left join t_meta_formdesign_l l on l.fid = f.fid and l.flocaleid = ? where f.fparentid = ? order by f.fnumber",
                Lang.get().name(), parent.getId())) {
            TreeNode node = node(parent.getId(), child);
            parent.addChild(node);
            addChildren(node);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String formId = (String) e.getNodeId();
        Map<String, Object> page = page(formId);
        if (page == null) {
            return;
        }
        String bizAppId = (String) page.get("fbizappid");
        String bizUnitId = "";
        for (DynamicObject link : QueryServiceHelper.query("bos_devportal_unitrelform", "bizapp,bizunit",
                new QFilter[] {new QFilter("form", "=", formId)})) {
            bizAppId = link.getString("bizapp");
            bizUnitId = link.getString("bizunit");
            break;
        }
        List<Map<String, Object>> apps = Host.query("select fbizcloudid from t_meta_bizapp where fid = ?", bizAppId);
        Map<String, Object> data = new HashMap<>();
        data.put("bizunitid", bizUnitId);
        data.put("bizappid", bizAppId);
        data.put("bizpageid", formId);
        data.put("bizcloudid", apps.isEmpty() ? "" : apps.get(0).get("fbizcloudid"));
        getView().returnDataToParent(data);
        getView().close();
    }
}
