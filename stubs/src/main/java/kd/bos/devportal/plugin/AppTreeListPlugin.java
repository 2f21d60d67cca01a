/*
 * Stand-in for the platform's AppTreeListPlugin, the app picker of a tree list: the tree view
 * treeview holds a root "0" and the clouds (only those of the parameter bizcloudids when given);
 * the list (grid billlistap, fields id, number, name, isv, bizcloud) shows the apps of the focused
 * cloud, or of all for the root, that pass the list's filters (the ListShowParameter's QFilters).
 * The parameter focusCloudId focuses its cloud at the start; getTreeListView().focusRootNode()
 * focuses the root. A click on btnok (not cancelled by beforeClick) returns the list view's
 * selected rows and closes; with none selected a tip asks for one.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppTreeListPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    private static final String TREE = "treeview";
    private static final String LIST = "billlistap";
    private static final String ROOT = "0";

    /** Stand-in for the platform's tree list view: the picker's cloud tree. */
    public class TreeListView {
        public void focusRootNode() {
            focus(ROOT);
        }
    }

    protected TreeListView getTreeListView() {
        return new TreeListView();
    }

    @Override
    public void registerListener(EventObject e) {
        TreeView tree = getControl(TREE);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        TreeView tree = getControl(TREE);
        tree.addNode(cloudTree());
        String focusCloudId = (String) getView().getFormShowParameter().getCustomParam("focusCloudId");
        if (focusCloudId != null && !focusCloudId.trim().isEmpty()) {
            focus(focusCloudId);
        }
    }

    /** The root and the clouds (only those of bizcloudids when given). */
    private TreeNode cloudTree() {
        Collection<?> cloudIds = (Collection<?>) getView().getFormShowParameter().getCustomParam("bizcloudids");
        TreeNode root = new TreeNode("", ROOT, "全部");
        root.setIsOpened(true);
        for (Map<String, Object> cloud : Host.query("select c.fid, l.fname from t_meta_bizcloud c left join t_meta_bizcloud_l l"
                + " on l.fid = c.fid and l.flocaleid = ? order by c.fsequence, c.fnumber", Lang.get().name())) {
            if (cloudIds == null || cloudIds.contains(cloud.get("fid"))) {
                root.addChild(new TreeNode(ROOT, (String) cloud.get("fid"), (String) cloud.get("fname")));
            }
        }
        return root;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        showApps((String) e.getNodeId());
    }

    private void focus(String nodeId) {
        TreeNode node = cloudTree().getTreeNode(nodeId, 2);
        if (node != null) {
            TreeView tree = getControl(TREE);
            tree.focusNode(node);
            showApps(nodeId);
        }
    }

    /** Fills the list with the apps of a cloud (all for the root) that pass the list's filters. */
    private void showApps(String cloudId) {
        List<QFilter> filters = new ArrayList<>();
        if (getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) getView().getFormShowParameter();
            if (list.getListFilterParameter() != null) {
                filters.addAll(list.getListFilterParameter().getQFilters());
            }
        }
        Collection<?> cloudIds = (Collection<?>) getView().getFormShowParameter().getCustomParam("bizcloudids");
        if (!ROOT.equals(cloudId)) {
            filters.add(new QFilter("bizcloud", "=", cloudId));
        } else if (cloudIds != null) {
            filters.add(new QFilter("bizcloud", "in", cloudIds));
        }
        DynamicObjectCollection rows = getModel().getEntryEntity(LIST);
        rows.clear();
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name,isv,bizcloud",
                filters.toArray(new QFilter[0]))) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            for (String field : new String[] {"id", "number", "name", "isv", "bizcloud"}) {
                row.set(field, app.get(field));
            }
            rows.add(row);
        }
        getView().updateView(LIST);
    }

    @Override
    public void click(EventObject e) {
        if (!"btnok".equalsIgnoreCase(((Control) e.getSource()).getKey()) || !(getView() instanceof IListView)) {
            return;
        }
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            getView().showTipNotification("请选择一个应用。");
            return;
        }
        getView().returnDataToParent(rows);
        getView().close();
    }
}
