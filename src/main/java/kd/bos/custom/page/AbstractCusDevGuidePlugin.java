/*
 * Drives a developer-portal guide page that shows a tree of clouds and apps next to a list of
 * extended form designs, which subclasses display through refreshEntryGrid. After data binding,
 * getRootNode builds the tree and stores it as JSON in the page cache. doSearch then runs for the
 * app passed in, the requested cloud, or the first top-level node. Tree clicks and search-box
 * entries read the cached tree back to learn each node's type ("root", "cloud" or "app"), turn
 * that type into a set of app ids, and query the metadata database for matching forms. In layout
 * mode the tree is bypassed, and the forms come from the layout forms of the entity passed as a
 * show parameter.
 */
package kd.bos.custom.page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.custom.devportal.util.CustDevportalModelTypes;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.common.util.SubSysTreeBuilder;
import kd.bos.devportal.common.util.TreeLeafType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.domainmodel.PageType;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;

/**
 * Base form plugin for the guide page: it registers itself for tree node clicks and search enter
 * events, and leaves the display of results to subclasses that override refreshEntryGrid.
 */
public class AbstractCusDevGuidePlugin extends AbstractFormPlugin implements TreeNodeClickListener, RowClickEventListener, SearchEnterListener {
    /**
     * Resource project name passed to ResManager for the localized root node caption.
     */
    protected static final String BOS_CUSTOM_DEVPORTAL_PLUGIN = "bos-custom-devportal-plugin";
    private static final String SEARCH_AP = "searchap";
    private static final String ROOT_NODE = "rootNode";
    private static final String TREE_VIEW_AP = "treeviewap";
    /**
     * Page-cache key holding the tree as JSON; getRootNode writes it, and treeNodeClick and
     * doSearch read it.
     */
    private static final String CACHE_TREE_NODES = "cacheNodes";
    /**
     * Page-cache key for the id of the node last focused or clicked.
     */
    private static final String CACHEID_CURRNODE = "currnode";
    private static final String KEY_BIZ_APPID = "bizAppId";
    private static final Log LOG = LogFactory.getLog(AbstractCusDevGuidePlugin.class);

    public AbstractCusDevGuidePlugin() {
    }

    /**
     * Both listeners must be bound here, or treeNodeClick and search are never called; the control
     * keys are the same values as TREE_VIEW_AP and SEARCH_AP.
     */
    public void registerListener(EventObject e) {
        TreeView tView = (TreeView)this.getControl("treeviewap");
        tView.addTreeNodeClickListener(this);
        Search search = (Search)this.getControl("searchap");
        search.addEnterListener(this);
    }

    /**
     * Hides panel flexpanelap21 when the page is opened for a single app (bizAppId given) or in
     * layout mode.
     */
    public void afterCreateNewData(EventObject e) {
        String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizAppId");
        String pageType = (String)this.getView().getFormShowParameter().getCustomParam("pageType");
        if (StringUtils.isNotBlank(bizAppId) || PageType.LayOut.getValue().equals(pageType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap21"});
        }

    }

    /**
     * Adds the tree with its root hidden, then picks the first search. bizAppId wins; otherwise
     * focusCloudId is used if that node exists; otherwise the first child of the root is used.
     * Only the last two branches focus a node and record it in the page cache. Example: with no
     * bizAppId and focusCloudId "c1" present in the tree, node c1 is focused and doSearch("c1",
     * data of c1, "") runs.
     */
    public void afterBindData(EventObject e) {
        TreeNode rootNode = this.getRootNode();
        TreeView tView = (TreeView)this.getControl("treeviewap");
        tView.addNode(rootNode);
        tView.setRootVisible(false);
        String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizAppId");
        String focusCloudId = (String)this.getView().getFormShowParameter().getCustomParam("focusCloudId");
        // Placeholder node that the focusing branches replace.
        TreeNode treeNode = new TreeNode();
        String currentNodeId = "rootNode";
        if (StringUtils.isNotBlank(bizAppId)) {
            this.doSearch(bizAppId, "app", "");
        } else if (StringUtils.isNotBlank(focusCloudId) && rootNode.getTreeNode(focusCloudId, 10) != null) {
            treeNode = rootNode.getTreeNode(focusCloudId, 10);
            currentNodeId = treeNode.getId();
            tView.focusNodeWithoutChildren(treeNode);
            this.getPageCache().put("currnode", currentNodeId);
            this.doSearch(currentNodeId, (String)treeNode.getData(), "");
        } else if (rootNode.getChildren() != null) {
            // Relies on the root having at least one child whenever its child list is non-null.
            treeNode = (TreeNode)rootNode.getChildren().get(0);
            currentNodeId = treeNode.getId();
            tView.focusNodeWithoutChildren(treeNode);
            this.getPageCache().put("currnode", currentNodeId);
            this.doSearch(currentNodeId, (String)treeNode.getData(), "");
        }

    }

    /**
     * Builds the cloud/app tree, limited to the user's permitted apps when the dev_permission
     * parameter is true, caches it as JSON, and returns it.
     */
    protected TreeNode getRootNode() {
        // Stays null unless dev_permission is true and the user has at least one permitted app; in
        // that case the builder receives null rather than a list.
        List<String> apps = null;

        try {
            Object devPermission = DevportalVerify.getParameter("dev_permission");
            if (devPermission != null && (Boolean)devPermission) {
                Set<String> permissionAppByUser = DevVerifyServiceHelper.getPermissionAppByUser(RequestContext.get().getCurrUserId());
                if (permissionAppByUser != null && !permissionAppByUser.isEmpty()) {
                    apps = new ArrayList(permissionAppByUser);
                }
            }
        } catch (Exception e) {
            // A failed permission lookup is logged and swallowed so the tree is still built.
            LOG.error("the user's right to apply for access has failed : ", e);
        }

        SubSysTreeBuilder treeBuilder = new SubSysTreeBuilder(null, apps, null);
        // Leaves are app nodes, and apps are included whether or not they are deployed or visible.
        treeBuilder.setLeafType(TreeLeafType.App);
        treeBuilder.setOnlyDeployed(false);
        treeBuilder.setOnlyVisible(false);
        TreeNode rootNode = treeBuilder.build();
        // Gives the node with id "rootNode" the localized caption; search() later focuses this
        // same node.
        rootNode.getTreeNode("rootNode", 10).setText(ResManager.getKDString("AbstractCusDevGuidePlugin_0", "bos-custom-devportal-plugin", new Object[0]));
        // Later requests read node types from this JSON copy; treeNodeClick and doSearch
        // deserialize it rather than rebuilding the tree.
        this.getPageCache().put("cacheNodes", SerializationUtils.toJsonString(rootNode));
        return rootNode;
    }

    /**
     * Looks up the clicked id in the cached tree to get its type from the node data, clears the
     * search box, lists the forms for that node, and then records it as the current node. The
     * clicked id must be present in the cached tree.
     */
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String)evt.getNodeId();
        String nodeStr = this.getPageCache().get("cacheNodes");
        TreeNode root = (TreeNode)SerializationUtils.fromJsonString(nodeStr, TreeNode.class);
        String nodeType = (String)root.getTreeNode(nodeId, 10).getData();
        Search search = (Search)this.getControl("searchap");
        // Clearing the box keeps it consistent with the empty search text passed to doSearch
        // below.
        search.setSearchKey("");
        this.doSearch(nodeId, nodeType, "");
        this.getPageCache().put("currnode", nodeId);
    }

    /**
     * Collects form rows for a node and hands them to refreshEntryGrid. In layout mode the node is
     * ignored and the forms come from getExtLayoutFormId. Otherwise the node type picks the app
     * ids: "root" takes every grandchild of the cached tree's top node, "cloud" the node's
     * children, and "app" the node itself or, when bizExtAppId is given, that app plus its inherit
     * path. Any other type leaves appIds empty, and getForms then returns an empty set.
     */
    private void doSearch(String nodeId, String nodeType, String searchText) {
        String pageType = (String)this.getView().getFormShowParameter().getCustomParam("pageType");
        boolean isLayout = false;
        Set<Map<String, Object>> formList = Collections.emptySet();
        if (PageType.LayOut.getValue().equals(pageType)) {
            isLayout = true;
            Set<String> ids = this.getExtLayoutFormId();
            if (ids != null && !ids.isEmpty()) {
                // With an empty app set and layout true, the query is restricted to forms whose
                // fid or fmasterid is one of these ids.
                formList = this.getForms(new HashSet(1), ids, true);
            }
        } else {
            Set<String> appIds = new HashSet(10);
            String nodeStr = this.getPageCache().get("cacheNodes");
            TreeNode root = (TreeNode)SerializationUtils.fromJsonString(nodeStr, TreeNode.class);
            // Only second-level nodes, the children of each child of the top node, are taken as
            // app ids; the top node and the first level are not.
            if ("root".equalsIgnoreCase(nodeType)) {
                if (root != null && root.getChildren() != null) {
                    root.getChildren().forEach((node) -> {
                        if (node.getChildren() != null) {
                            node.getChildren().forEach((child) -> {
                                appIds.add(child.getId());
                            });
                        }

                    });
                }

                if (!appIds.isEmpty()) {
                    // Adds the FIDs of T_META_BIZAPP rows whose FMASTERID is one of the collected
                    // ids, so forms of those apps are listed too.
                    appIds.addAll(this.getAppAndExtensionsIds(appIds));
                }
            } else if ("cloud".equalsIgnoreCase(nodeType)) {
                List<TreeNode> appNodes = root.getTreeNode(nodeId, 10).getChildren();
                if (appNodes != null) {
                    Set<String> nodeIds = new HashSet(appNodes.size());
                    Iterator<TreeNode> iterator = appNodes.iterator();

                    while(iterator.hasNext()) {
                        TreeNode node = iterator.next();
                        nodeIds.add(node.getId());
                    }

                    appIds.addAll(this.getAppAndExtensionsIds(nodeIds));
                }
            } else if ("app".equalsIgnoreCase(nodeType)) {
                Set<String> nodeIds = new HashSet(1);
                nodeIds.add(nodeId);
                String bizExtAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizExtAppId");
                if (StringUtils.isNotBlank(bizExtAppId)) {
                    AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizExtAppId, false);
                    // Only an app with devType "2" and a non-blank inherit path contributes
                    // ancestors. The comma-separated path is split as is, so "a1,a2" adds a1 and
                    // a2. The bizExtAppId itself is always added, and nodeId is not used in this
                    // branch.
                    if (appMetadata != null && "2".equals(appMetadata.getDevType()) && StringUtils.isNotBlank(appMetadata.getInheritPath())) {
                        String inheritPath = appMetadata.getInheritPath();
                        String[] parentPaths = inheritPath.split(",");
                        appIds.addAll(Arrays.asList(parentPaths));
                    }

                    appIds.add(bizExtAppId);
                } else {
                    appIds.addAll(this.getAppAndExtensionsIds(nodeIds));
                }
            }

            // ids is empty here, so getFormSqlBuilder filters on t1.fbizappid in appIds.
            formList = this.getForms(appIds, new HashSet(1), false);
        }

        // Matching is a case-sensitive substring test on name or number, and a row missing either
        // value never matches. Example: text "sal" matches number "xx_sales_order" but not the
        // name "Sales".
        if (StringUtils.isNotBlank(searchText)) {
            List<Map<String, Object>> searchFormList = new ArrayList(10);
            Iterator<Map<String, Object>> iterator = formList.iterator();

            while(iterator.hasNext()) {
                Map<String, Object> form = iterator.next();
                Object name = form.get("name");
                Object number = form.get("number");
                if (name != null && number != null && (name.toString().contains(searchText) || number.toString().contains(searchText))) {
                    searchFormList.add(form);
                }
            }

            // Hits are not shown directly; they are re-queried so that each hit returns together
            // with the forms that share it as master.
            this.refreshEntryGrid(this.getInheritPathForms(searchFormList, new HashSet(1), isLayout));
        } else {
            this.refreshEntryGrid((Set)formList);
        }

    }

    /**
     * Re-queries the given rows by id: a row of type "2" contributes its masterid, any other row
     * its own id, and getForms returns forms whose fid or fmasterid is in that set. Example: a hit
     * E of type "2" with masterid M yields every form with fid M or fmasterid M. newForms is
     * returned unchanged when forms is empty.
     */
    private Set<Map<String, Object>> getInheritPathForms(List<Map<String, Object>> forms, Set<Map<String, Object>> newForms, boolean isLayout) {
        if (!forms.isEmpty()) {
            Set<String> ids = new HashSet(forms.size());
            Set<String> masterIds = new HashSet(forms.size());
            Iterator<Map<String, Object>> iterator = forms.iterator();

            while(iterator.hasNext()) {
                Map<String, Object> form = iterator.next();
                if (!"2".equals(form.get("type"))) {
                    ids.add((String)form.get("id"));
                } else {
                    masterIds.add((String)form.get("masterid"));
                }
            }

            if (!ids.isEmpty()) {
                // Replaces newForms with this query result, so the caller's set is used only when
                // every row is of type "2".
                newForms = this.getForms(new HashSet(1), ids, isLayout);
            }

            if (!masterIds.isEmpty()) {
                newForms.addAll(this.getForms(new HashSet(1), masterIds, isLayout));
            }
        }

        return (Set)newForms;
    }

    /**
     * Hook for subclasses to show the result and does nothing here. Each map carries id, name,
     * number, bizappid, modeltype, type, entityid, isv, masterid, parentid and inheritpath.
     */
    protected void refreshEntryGrid(Set<Map<String, Object>> forms) {
    }

    /**
     * Reacts only to the searchap control. With bizAppId the search stays within that app;
     * otherwise it covers every app in the tree and moves focus to the root caption node.
     */
    public void search(SearchEnterEvent evt) {
        Search search = (Search)evt.getSource();
        if (StringUtils.equals("searchap", search.getKey())) {
            String searchText = evt.getText();
            String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizAppId");
            if (StringUtils.isNotBlank(bizAppId)) {
                this.doSearch(bizAppId, "app", searchText);
            } else {
                this.doSearch("rootNode", "root", searchText);
                // Rebuilds the tree, which also rewrites the cached JSON, only to get the root
                // caption node to focus; the rebuilt tree is not added to the view.
                TreeNode rootNode = this.getRootNode();
                TreeNode treeNode = rootNode.getTreeNode("rootNode", 10);
                TreeView tView = (TreeView)this.getControl("treeviewap");
                tView.focusNodeWithoutChildren(treeNode);
            }

            // Sends the focus change to the client tree control.
            this.getView().updateView("treeviewap");
        }

    }

    /**
     * Returns the given ids plus the FID of every T_META_BIZAPP row whose FMASTERID is among them;
     * a null or empty input gives an empty set without querying. Example: {A}, with a row (FID X,
     * FMASTERID A), returns {A, X}.
     */
    private Set<String> getAppAndExtensionsIds(Set<String> appIds) {
        Set<String> allAppIds = new HashSet(10);
        if (appIds != null && !appIds.isEmpty()) {
            allAppIds.addAll(appIds);
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("SELECT FID FROM T_META_BIZAPP WHERE ", new Object[0]);
            sqlBuilder.appendIn("FMASTERID", appIds.toArray());
            Set<String> fids = (Set)DB.query(DBRoute.meta, sqlBuilder, (rs) -> {
                Set<String> ids = new HashSet(10);

                while(rs.next()) {
                    String fid = rs.getString("FID");
                    ids.add(fid);
                }

                return ids;
            });
            if (fids != null && !fids.isEmpty()) {
                allAppIds.addAll(fids);
            }

            return allAppIds;
        } else {
            return allAppIds;
        }
    }

    /**
     * Builds the form query with the localized name joined for the given locale, keeping only rows
     * with fisextended '1' and a model type other than PrintModel. Returns null when both sets are
     * empty, or in layout mode when ids is empty. Outside layout mode, ids (when present) filter
     * on fid or fmasterid and appIds is ignored; with no ids the filter is on fbizappid. Layout
     * mode also drops forms whose fid equals their entity id.
     */
    private SqlBuilder getFormSqlBuilder(Set<String> appIds, Set<String> ids, String locale, boolean isLayout) {
        if (CollectionUtils.isEmpty(appIds) && CollectionUtils.isEmpty(ids)) {
            return null;
        } else {
            SqlBuilder builder = new SqlBuilder();
            // The left join keeps forms that have no name row for the locale; their name comes
            // back null, which getForms treats as blank.
            builder.append("select t1.fid,t2.fname,t1.fnumber,t1.fbizappid,t1.fmodeltype,t1.ftype,t1.fentityid,t1.fisv,t1.fmasterid,t1.fparentid,t1.finheritpath from t_meta_formdesign t1 left join t_meta_formdesign_l t2 on t1.fid=t2.fid and t2.flocaleid = ? where t1.fisextended = '1' and t1.fmodeltype != 'PrintModel' and ", new Object[]{new SqlParameter(":flocaleid", 12, locale)});
            if (isLayout) {
                if (CollectionUtils.isEmpty(ids)) {
                    return null;
                }

                builder.append("t1.fid != t1.fentityid", new Object[0]).append(" and (", new Object[0]).appendIn("t1.fid", ids.toArray()).append(" or ", new Object[0]).appendIn("t1.fmasterid", ids.toArray()).append(" )", new Object[0]);
            } else if (ids.isEmpty()) {
                builder.appendIn("t1.fbizappid", appIds.toArray());
            } else {
                // keep the id conditions grouped so the filters above still apply
                builder.append("(", new Object[0]).appendIn("t1.fid", ids.toArray()).append(" or ", new Object[0]).appendIn("t1.fmasterid", ids.toArray()).append(" )", new Object[0]);
            }

            return builder;
        }
    }

    /**
     * Finds layout forms for the entityId show parameter in three queries. The first gets the
     * entity's fmasterid from non-template rows, and the entity itself is added. The second gets
     * entity designs of layout model types whose fid or fmasterid is in that set. The third gets
     * form designs of those model types bound to those entities, excluding forms whose fid equals
     * their entity id.
     */
    private Set<String> getExtLayoutFormId() {
        String entityId = (String)this.getView().getFormShowParameter().getCustomParam("entityId");
        SqlBuilder entityBuilder = new SqlBuilder();
        entityBuilder.append("select fmasterid from t_meta_entitydesign where fistemplate='0' and fid=?", new Object[]{new SqlParameter(":fid", 12, entityId)});
        Set<String> masterIds = (Set)DB.query(DBRoute.meta, entityBuilder, (rs) -> {
            Set<String> ids = new HashSet(10);

            while(rs.next()) {
                String masterId = rs.getString(1);
                if (StringUtils.isNotBlank(masterId)) {
                    ids.add(masterId);
                }
            }

            return ids;
        });
        masterIds.add(entityId);
        List<String> formTypes = CustDevportalModelTypes.getModelTypesByType(PageType.LayOut.getValue());
        SqlBuilder entityBuilder2 = new SqlBuilder();
        entityBuilder2.append("select fid from t_meta_entitydesign where ", new Object[0]).appendIn("fmodeltype", formTypes.toArray()).append(" and (", new Object[0]).appendIn("fid", masterIds.toArray()).append(" or ", new Object[0]).appendIn("fmasterid", masterIds.toArray()).append(" )", new Object[0]);
        Set<String> entityIds = (Set)DB.query(DBRoute.meta, entityBuilder2, (rs) -> {
            Set<String> ids = new HashSet(10);

            while(rs.next()) {
                ids.add(rs.getString(1));
            }

            return ids;
        });
        // Falls back to the entity itself so the last query still has a non-empty IN list.
        if (entityIds.isEmpty()) {
            entityIds.add(entityId);
        }

        SqlBuilder formBuilder = new SqlBuilder();
        formBuilder.append("select fid from t_meta_formdesign where ", new Object[0]).appendIn("fmodeltype", formTypes.toArray()).append(" and ", new Object[0]).appendIn("fentityid", entityIds.toArray()).append(" and fid != fentityid", new Object[0]);
        return (Set)DB.query(DBRoute.meta, formBuilder, (rs) -> {
            Set<String> tempIds = new HashSet(10);

            while(rs.next()) {
                tempIds.add(rs.getString("fid"));
            }

            return tempIds;
        });
    }

    /**
     * Runs the form query in the current language, remembers the ids whose name is blank, and
     * reruns the query for those ids in the default language. Second-pass rows replace first-pass
     * rows with the same id only when that id had a blank name; other second-pass rows are dropped.
     * Example: the first pass returns A with a blank name and the default-language pass returns A
     * named "Order", so A is returned named "Order".
     */
    private Set<Map<String, Object>> getForms(Set<String> appIds, Set<String> ids, boolean isLayout) {
        SqlBuilder builder = this.getFormSqlBuilder(appIds, ids, Lang.get().toString(), isLayout);
        Set<String> nameIsBlank = new HashSet(16);
        Set<Map<String, Object>> query = Collections.emptySet();
        if (builder != null) {
            query = (Set)DB.query(DBRoute.meta, builder, (rs) -> {
                Set<Map<String, Object>> mapList = new HashSet(10);

                while(rs.next()) {
                    // Rows are HashMaps collected in a HashSet, so two rows with identical values
                    // collapse into one.
                    Map<String, Object> map = new HashMap(11);
                    String id2 = rs.getString(1);
                    String name = rs.getString(2);
                    if (StringUtils.isBlank(name)) {
                        // Filled inside the query callback and read only after DB.query has
                        // returned.
                        nameIsBlank.add(id2);
                    }

                    map.put("id", id2);
                    map.put("name", name);
                    map.put("number", rs.getString(3));
                    map.put("bizappid", rs.getString(4));
                    map.put("modeltype", rs.getString(5));
                    map.put("type", rs.getString(6));
                    map.put("entityid", rs.getString(7));
                    map.put("isv", rs.getString(8));
                    map.put("masterid", rs.getString(9));
                    map.put("parentid", rs.getString(10));
                    map.put("inheritpath", rs.getString(11));
                    mapList.add(map);
                }

                return mapList;
            });
        }

        if (!nameIsBlank.isEmpty()) {
            SqlBuilder builder1 = this.getFormSqlBuilder(appIds, nameIsBlank, Lang.defaultLang().toString(), isLayout);
            Set<Map<String, Object>> query1 = Collections.emptySet();
            if (builder1 != null) {
                query1 = (Set)DB.query(DBRoute.meta, builder1, (rs) -> {
                    Set<Map<String, Object>> mapList = new HashSet(10);

                    while(rs.next()) {
                        Map<String, Object> map = new HashMap(11);
                        map.put("id", rs.getString(1));
                        map.put("name", rs.getString(2));
                        map.put("number", rs.getString(3));
                        map.put("bizappid", rs.getString(4));
                        map.put("modeltype", rs.getString(5));
                        map.put("type", rs.getString(6));
                        map.put("entityid", rs.getString(7));
                        map.put("isv", rs.getString(8));
                        map.put("masterid", rs.getString(9));
                        map.put("parentid", rs.getString(10));
                        map.put("inheritpath", rs.getString(11));
                        mapList.add(map);
                    }

                    return mapList;
                });
            }

            if (query1 != null && !query1.isEmpty()) {
                // Keys first-pass rows by id so that default-language rows can overwrite them; the
                // result set is then rebuilt from these values.
                Map<String, Map<String, Object>> queryMap = new HashMap(query.size());
                Iterator iterator = query.iterator();

                Map item;
                String id;
                while(iterator.hasNext()) {
                    item = (Map)iterator.next();
                    id = (String)item.get("id");
                    queryMap.put(id, item);
                }

                iterator = query1.iterator();

                while(iterator.hasNext()) {
                    item = (Map)iterator.next();
                    id = (String)item.get("id");
                    if (queryMap.containsKey(id) && nameIsBlank.contains(id)) {
                        queryMap.put(id, item);
                    }
                }

                query = new HashSet(queryMap.values());
            }
        }

        return (Set)query;
    }
}
