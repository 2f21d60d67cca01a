/*
 * Lists inheritable form metadata so the user can pick a parent page to inherit from. On bind, the
 * plugin builds an app tree limited by the user's permissions and picks a starting node from the
 * show parameters or the page cache. It then runs doSearch, which turns the node, search text,
 * page type and terminal into query filters and fills the entry grid through refreshEntryGrid.
 * Tree clicks and the search box rerun doSearch, and the next button opens a modal follow-up form
 * for the selected row. When that form closes with success, the new page's identifiers go back to
 * the parent view and this view closes.
 */
package kd.bos.custom.home;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.custom.designer.CusDevDesignerUtils;
import kd.bos.custom.devportal.util.CustDevportalModelTypes;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.newdevportal.app.my.PageType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;

/**
 * Apart from the lazily built tree in root, all state lives in the page cache, the entry grid
 * model and the show parameters of the opening view.
 */
public class CusInheritCreatePlugin extends AbstractFormPlugin implements SearchEnterListener, HyperLinkClickListener,
    TreeNodeClickListener {
    private static final String SEARCH_AP = "searchap";
    private static final String MASTER_ID = "masterid";
    // 根节点Id
    private static final String ROOT_NODE = "rootNode";
    private static final String KEY_BIZ_APP_ID = "bizappid";
    private static final String BOS_DEVPORTAL_BIZ_APP = "bos_devportal_bizapp";
    protected static final String TREE_VIEW_AP = "treeviewap";
    // 当前节点缓存键
    protected static final String CACHEID_CURRNODE = "currnode";
    protected static final String KEY_MODEL_TYPE = "modeltype"; // 模型类型
    protected static final String KEY_BIZ_APPID = "bizAppId";
    /**
     * Show parameter naming an extension app. When set, doSearch limits the list to that app and
     * its inheritpath parents, and next forwards it.
     */
    private static final String KEY_BIZ_EXT_APPID = "bizExtAppId";
    private static final String APP = "app";
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String NEXT = "next";
    private static final String NUMBER = "number";
    private static final String ISV = "isv";
    private static final String TITLE = "title";
    private static final String FORM_ID = "formid";
    protected static final String KEY_PAGE_TYPE = "pageType"; // 页面类型
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Action id of the close callback for the follow-up form; closedCallBack acts only on returns
     * carrying this id.
     */
    private static final String INHERIT_BUSINESS_OBJECT = "inheritBusinessObject_callBack";
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_MESSAGE = "message";
    private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
    private static final String BOS_CUSTOM_DEVPORTAL_PLUGIN = "bos-custom-devportal-plugin";
    private static final String BOS_FORMMETA = "bos_formmeta";
    private static final String MODELTYPE = "modeltype";
    private static final String ISINHERIT = "isinherit";
    // 树形节点
    private TreeNode root;

    /**
     * Wires the tree, the search box and the grid hyperlink to this plugin, and listens for clicks
     * on the next button, the only key click reacts to.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tView = this.getControl(TREE_VIEW_AP);
        tView.addTreeNodeClickListener(this);
        Search search = this.getControl(SEARCH_AP);
        search.addEnterListener(this);
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        grid.addHyperClickListener(this);
        this.addClickListeners(NEXT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The title label gets the same page-type caption that next later gives the follow-up
        // form, and the list is shown instead of the tips panel.
        String title = getCaption();
        Label inherit = this.getView().getControl(TITLE);
        inherit.setText(title);
        changeListView(true);
    }

    @Override
    public void afterBindData(EventObject e) {
        TreeNode rootNode = getRootNode();
        // The root gets a localized "all" label before it is added. Its first child is focused as
        // a default, which the later focus on the chosen node replaces.
        rootNode.setText(ResManager.loadKDString("全部", "CusInheritCreatePlugin_0", BOS_CUSTOM_DEVPORTAL_PLUGIN));
        TreeView tView = this.getControl(TREE_VIEW_AP);
        tView.addNode(rootNode);
        // 默认选中第一个
        if (rootNode.getChildren() != null && !rootNode.getChildren().isEmpty()) {
            tView.focusNode(rootNode.getChildren().get(0));
        }

        // getCurrNodeId prefers bizAppId, then focusCloudId, then the cached node, then the first
        // child of the root.
        String currNodeId = getCurrNodeId();
        String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam(KEY_BIZ_APPID);
        String focusCloudId = (String)this.getView().getFormShowParameter().getCustomParam("focusCloudId");
        String onlyLayout = (String)this.getView().getFormShowParameter().getCustomParam("onlyLayout");
        String entityId = (String)this.getView().getFormShowParameter().getCustomParam("entityId");
        // Hides panel flexpanelap21 when an app is fixed, or when only a layout is wanted for a
        // given entity; onlyLayout must be exactly "true".
        if (StringUtils.isNotBlank(bizAppId) || (StringUtils.isNotBlank(onlyLayout) && "true".equals(onlyLayout) && StringUtils.isNotBlank(entityId))){
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap21"});
        }
        // A fixed app id wins; a focusCloudId is taken here only if the tree contains that node.
        if (StringUtils.isNotBlank(bizAppId)) {
            currNodeId = bizAppId;
        } else if (StringUtils.isNotBlank(focusCloudId)) {
            TreeNode focusNode = rootNode.getTreeNode(focusCloudId, 10);
            if (focusNode != null) {
                currNodeId = focusCloudId;
            }
        }

        // The chosen node is focused and stored under CACHEID_CURRNODE so later lookups return it.
        // It is then searched with empty text.
        TreeNode treeNode = rootNode.getTreeNode(currNodeId, 10);
        tView.focusNode(treeNode);
        this.getPageCache().put(CACHEID_CURRNODE, currNodeId);
        doSearch(currNodeId, "");
    }

    /**
     * Example of the fallback order: with no parameters and an empty cache, a root with children
     * yields its first child's id, and a childless root yields the root's own id.
     */
    private String getCurrNodeId() {
        String currNodeId;

        // 业务应用id
        String bizAppId = (String)getView().getFormShowParameter().getCustomParam(KEY_BIZ_APPID);
        if (StringUtils.isNotBlank(bizAppId)) {
            return bizAppId;
        }
        // 已定位节点id
        String focusCloudId = (String)getView().getFormShowParameter().getCustomParam("focusCloudId");
        if (StringUtils.isNotBlank(focusCloudId) && getRootNode().getTreeNode(focusCloudId, 10) != null) {
            return focusCloudId;
        }
        // 上次打开节点id
        currNodeId = this.getPageCache().get(CACHEID_CURRNODE);
        if (StringUtils.isBlank(currNodeId)) {
            TreeNode rootNode = getRootNode();
            if (rootNode.getChildren() != null && !rootNode.getChildren().isEmpty()) {
                currNodeId = rootNode.getChildren().get(0).getId();
            } else {
                currNodeId = rootNode.getId();
            }
        }
        return currNodeId;
    }

    /**
     * Builds the subsystem tree once per plugin instance and keeps it in root. With permission
     * checks on, the cloud and app ids the user may see are passed as arrays. With checks off both
     * arrays stay null, and a null set from either helper also leaves its array null.
     */
    private TreeNode getRootNode() {
        if (root == null) {
            String[] bizCloudIds = null;
            String[] bizAppIds = null;
            if (DevportalUtil.isVerifyPermission()) {
                Set<String> cloudIds = CustomAppUtil.getPermissionCloudIds();
                if (cloudIds != null) {
                    bizCloudIds = cloudIds.toArray(new String[cloudIds.size()]);
                }
                Set<String> apps =
                    DevVerifyServiceHelper.getPermissionAppByUser(RequestContext.get().getCurrUserId());
                if (apps != null) {
                    bizAppIds = apps.toArray(new String[apps.size()]);
                }
            }

            root = BizAppServiceHelp.getSubsysTree(bizCloudIds, bizAppIds, null, APP, true, false, false);
        }
        return root;
    }

    /**
     * Rebuilds the grid for one tree node and optional search text by collecting QFilters over
     * bos_formmeta. An unknown node id only shows a tip and leaves the grid as it was.
     */
    private void doSearch(String nodeId, String searchText) {

        List<QFilter> qFilters = new ArrayList<>(10);

        // 获取树形节点
        TreeNode rootNode = getRootNode();

        // 根据记录的nodeId 获取继承业务对象应用下的节点信息
        TreeNode currNode = rootNode.getTreeNode(nodeId, 10);
        if (currNode == null) {
            getView()
                .showTipNotification(ResManager.loadKDString("当前节点已被删除，请刷新后再操作。", "AbstractGuidPlugin_5", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        String onlyLayout = (String)getView().getFormShowParameter().getCustomParam("onlyLayout");
        String entityId = (String)getView().getFormShowParameter().getCustomParam("entityId");
        // Layout-only mode, meaning onlyLayout is "true" and entityId is set, skips app filtering;
        // addCurrentEntityFilter may narrow by entity instead.
        if (!("true".equals(onlyLayout) && StringUtils.isNotBlank(entityId))){
            Set<String> appIds = new HashSet<>(10);
            // Three cases: the "all" node filters on no app, a direct child of the root
            // contributes its children's ids, and any deeper node contributes its own id. Example:
            // clicking a cloud that holds apps A and B gives {A, B}.
            boolean isRootNode = false;
            // 全部
            if (ROOT_NODE.equals(currNode.getId())) {
                isRootNode = true;
            } else if (ROOT_NODE.equals(currNode.getParentid())) {
                // 如果父节点是rootNode
                List<TreeNode> children = currNode.getChildren();
                if (children != null && !children.isEmpty()) {
                    for (TreeNode child : children) {
                        appIds.add(child.getId());
                    }
                }
            } else {
                appIds.add(nodeId);
            }
            // rootNode 不需要筛选对应分支信息
            if (!isRootNode) {
                // 应用id校验，是否masterId
                Set<String> appIdsWithExt = null;
                String bizExtAppId = (String)this.getView().getFormShowParameter().getCustomParam(KEY_BIZ_EXT_APPID);
                if (StringUtils.isNotBlank(bizExtAppId)) {
                    appIdsWithExt = getAppIdsWithParent(bizExtAppId);
                } else {
                    appIdsWithExt = getAppIdsWithExt(appIds);
                }
                qFilters.add(new QFilter(KEY_BIZ_APP_ID, "in", appIdsWithExt));
            }
        }

        // 构造表单名称、id的搜索
        if (!"".equals(searchText)) {
            // Example: the text abc becomes %abc% and matches any name or number that contains it.
            String formatSearchText = String.format("%s%s%s", "%", searchText, "%");
            QFilter numberOrNameFilter = new QFilter(NAME, "like", formatSearchText);
            numberOrNameFilter.or(new QFilter(NUMBER, "like", formatSearchText));
            qFilters.add(numberOrNameFilter);
        }

        // 构造返回页面布局的类型列表，过滤掉特定模型类型
        String pageType = (String)this.getView().getFormShowParameter().getCustomParam(KEY_PAGE_TYPE);
        // Model types start from all types, or from those for the page type. The terminal
        // parameter then narrows them: mobile replaces the list outright, and pc drops every type
        // whose name starts with Mob.
        List<String> modelTypes;
        if (StringUtils.isBlank(pageType)) {
            modelTypes = CustDevportalModelTypes.getAllModelTypes();
        } else {
            modelTypes = CustDevportalModelTypes.getModelTypesByType(pageType, false);
        }
        String terminalType = (String)this.getView().getFormShowParameter().getCustomParam("pcOrMobile");
        if ("mobile".equals(terminalType)) {
            // 移动表单继承列表的模型类型为 移动表单/移动表单用户指南/移动单据 Start
            if ("5".equals(pageType)) {
                modelTypes = Collections.singletonList("MobileBillFormModel");
            } else {
                modelTypes = Arrays.asList("MobileFormModel", "MobUserGuideFormModel");
            }
            // 移动表单继承列表的模型类型为 移动表单/移动表单用户指南/移动单据 End
        } else if ("pc".equals(terminalType)) {
            modelTypes.removeIf(item -> item.startsWith("Mob"));
        }

        qFilters.add(new QFilter(MODELTYPE, "in", modelTypes));
        // Only metadata whose masterid is one of the strings "null" or a single space, and whose
        // isinherit flag is true, is listed.
        qFilters.add(new QFilter(MASTER_ID, "in", new String[] {"null", " "}));
        qFilters.add(new QFilter(ISINHERIT, "=", true));

        // With permission checks on, rows are also limited to apps the current user may use; a
        // null set adds no filter.
        if (DevportalUtil.isVerifyPermission()) {
            Set<String> apps =
                DevVerifyServiceHelper.getPermissionAppByUser(RequestContext.get().getCurrUserId());
            if (apps != null) {
                qFilters.add(new QFilter("bizappid", "in", apps));
            }
        }

        addCurrentEntityFilter(qFilters);

        // Results come back keyed by primary key, with the fields that refreshEntryGrid and the
        // key check below read. The query asks for number descending.
        Map<Object, DynamicObject> bosFormMeta = BusinessDataServiceHelper.loadFromCache(BOS_FORMMETA,
            "bizappid,modeltype,type,basedatafield,isv,masterid,inheritpath", qFilters.toArray(new QFilter[0]),
            "number desc");

        // For page type "5" every result is listed. Otherwise only metadata whose key equals its
        // basedatafield id is kept. Example: key X with basedatafield.id X stays, while key Y with
        // basedatafield.id X is dropped.
        if ("5".equals(pageType)) {
            List<DynamicObject> list = new ArrayList<>(bosFormMeta.values());
            refreshEntryGrid(list);
        } else {
            // 需要对查询后的表单元数据做过滤，剔除id与基础实体字段不一致的数据
            // 这里获得的才是基础实体对应的正确的表单信息
            Map<Object, DynamicObject> map = bosFormMeta.entrySet().stream()
                .filter(r -> r.getKey().equals(r.getValue().getString("basedatafield.id")))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
            Collection<DynamicObject> values = map.values();
            List<DynamicObject> valueList = new ArrayList<>(values);
            refreshEntryGrid(valueList);
        }
    }


    /**
     * Adds a basedatafield equality filter only when the page type equals the value of
     * PageType.LayOut and an entityId parameter is non-blank; in every other case the filters are
     * unchanged.
     */
    private void addCurrentEntityFilter(List<QFilter> qFilters) {
        String pageType = (String)this.getView().getFormShowParameter().getCustomParam(KEY_PAGE_TYPE);
        if (PageType.LayOut.getValue().equals(pageType)) {
            String entityId = (String)this.getView().getFormShowParameter().getCustomParam("entityId");
            if (StringUtils.isNotBlank(entityId)) {
                qFilters.add(new QFilter("basedatafield", "=", entityId));
            }
        }
    }

    /**
     * Clears the entry rows and refills them from the loaded metadata, then refreshes the grid.
     * With null or empty input it just refreshes the now empty grid.
     */
    private void refreshEntryGrid(List<DynamicObject> values) {
        String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam(KEY_BIZ_APPID);
        String pageType = (String)this.getView().getFormShowParameter().getCustomParam(KEY_PAGE_TYPE);

        this.getModel().getDataEntity(true);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_ENTITY);
        rows.clear();
        if (values == null || values.isEmpty()) {
            this.getView().updateView(ENTRY_ENTITY);
        } else {
            List<DynamicObject> enableList = new ArrayList<>();
            // App ids are gathered from every value, including those the type check below
            // excludes, so the bizapp records load in one batch.
            List<String> appIds = new ArrayList<>(10);
            for (DynamicObject val : values) {
                String type = val.getString(TYPE);
                String masterId = val.getString(MASTER_ID);
                String appId = val.getString(KEY_BIZ_APP_ID);
                if (StringUtils.isNotBlank(appId)) {
                    appIds.add(appId);
                }
                // A row is listed only when its type is blank or "0" and its masterid is blank.
                if ((StringUtils.isBlank(type) || type.equals("0"))
                    && StringUtils.isBlank(masterId)) {
                    enableList.add(val);
                }
            }
            // Stays an empty map when no app ids were found, so every row's bizapp is then null.
            Map<Object, DynamicObject> appMap = new HashMap<>(16);
            if (!appIds.isEmpty()) {
                MainEntityType appDt = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_BIZ_APP);
                appMap = BusinessDataReader.loadFromCache(appIds.toArray(new String[0]), appDt);
            }
            EntryType entryType =
                (EntryType)this.getModel().getDataEntityType().getAllEntities().get(ENTRY_ENTITY);
            // Sequence numbers start at 1 and follow the order of enableList.
            int seq = 1;
            for (DynamicObject val : enableList) {
                DynamicObject row = new DynamicObject(entryType);
                DynamicObject entity = (DynamicObject)val.get("basedatafield");
                // A missing base entity gives an empty form id, which next passes on as the formid
                // parameter.
                String entityId = entity == null ? "" : entity.getPkValue().toString();
                row.set("seq", seq);
                row.set(NUMBER, val.get(NUMBER));
                row.set(NAME, val.get(NAME).toString());
                String type = (String)val.get(MODELTYPE);
                String appId = val.getString(KEY_BIZ_APP_ID);
                // For page type "5" the model type is also copied into layouttype, which next uses
                // in place of the type column.
                if (StringUtils.equals("5", pageType)) {
                    row.set(TYPE, type);
                    row.set("layouttype", type);
                } else {
                    row.set(TYPE, type);
                }
                row.set("terminal", getTerminalByModelType(type));
                row.set(ISV, val.get(ISV));
                // The app column holds the bizAppId show parameter for every row, while bizapp
                // holds the row's own app record from appMap.
                row.set(APP, bizAppId);
                row.set(FORM_ID, entityId);
                row.set("id", val.getString("id"));
                row.set("bizapp", appMap.get(appId));
                rows.add(row);
                seq++;
            }
            this.getView().updateView(ENTRY_ENTITY);
        }
    }

    /**
     * Maps the four listed mobile model types to mobile, any other non-blank type to pc, and a
     * blank type to an empty string.
     */
    private String getTerminalByModelType(String modelType) {
        String terminal = "";
        if (StringUtils.isBlank(modelType)) {
            return terminal;
        }
        if ("MobileFormModel".equals(modelType)
            || "MobileBillFormModel".equals(modelType)
            || "MobUserGuideFormModel".equals(modelType)
            || "MobileListModel".equals(modelType)) {
            terminal = "mobile";
        } else {
            terminal = "pc";
        }
        return terminal;
    }

    /**
     * 根据应用id获取关联的masterId的应用id列表
     */
    private Set<String> getAppIdsWithExt(Set<String> appIds) {
        // Returns a new empty set for null or empty input. Otherwise it loads bizapp records whose
        // masterid is in the set, adds their string keys to the passed set itself and returns that
        // same set, so the caller's set changes in place. Example: {A}, with app B whose masterid
        // is A, returns {A, B}.
        if (appIds == null || appIds.isEmpty()) {
            return new HashSet<String>(0);
        }
        Map<Object, DynamicObject> appobjs = BusinessDataReader.loadFromCache(BOS_DEVPORTAL_BIZ_APP,
            "id,number,masterid", new QFilter[] {new QFilter(MASTER_ID, "in", appIds)});
        if (appobjs.isEmpty()) {
            return appIds;
        }
        for (Object pk : appobjs.keySet()) {
            if (pk instanceof String) {
                appIds.add((String)pk);
            }
        }
        return appIds;
    }

    /**
     * Returns the app id plus, when its bizapp record has type "2" and a non-blank inheritpath,
     * every comma-separated id in that path. Example: app C with inheritpath "A,B" yields {C, A,
     * B}. A blank id gives an empty set, and a missing record gives just the id.
     */
    private Set<String> getAppIdsWithParent(String currentAppId) {
        Set<String> parentAppIds = new HashSet<>(10);
        if (StringUtils.isBlank(currentAppId)) {
            return parentAppIds;
        }
        parentAppIds.add(currentAppId);
        Map<Object, DynamicObject> currentAppMap = BusinessDataReader.loadFromCache(BOS_DEVPORTAL_BIZ_APP,
            "id, type, inheritpath", new QFilter[] {new QFilter("id", "=", currentAppId)});
        if (currentAppMap == null || currentAppMap.get(currentAppId) == null) {
            return parentAppIds;
        }
        DynamicObject currentApp = currentAppMap.get(currentAppId);
        String type = currentApp.getString("type");
        if ("2".equals(type)) {
            String inheritPath = currentApp.getString("inheritpath");
            if (StringUtils.isNotBlank(inheritPath)) {
                String[] parentPaths = inheritPath.split(",");
                parentAppIds.addAll(Arrays.asList(parentPaths));
            }
        }
        return parentAppIds;
    }

    /**
     * 改变列表显示情况
     */
    private void changeListView(boolean isShowList) {
        // Toggles between the entry grid and the showtips panel so that exactly one of them is
        // visible.
        if (isShowList) {
            this.getView().setVisible(Boolean.TRUE, new String[] {ENTRY_ENTITY});
            this.getView().setVisible(Boolean.FALSE, new String[] {"showtips"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {ENTRY_ENTITY});
            this.getView().setVisible(Boolean.TRUE, new String[] {"showtips"});
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if (NEXT.equals(key)) {
            next();
        }
    }

    /**
     * Validates the selection and checks that the chosen metadata may be inherited. It then opens
     * bos_cdp_inheritobjnext modally with the row's values; closedCallBack handles the return.
     */
    private void next() {
        int rowCount = getModel().getEntryRowCount(ENTRY_ENTITY);
        EntryGrid grid = getView().getControl(ENTRY_ENTITY);
        // 获取选中行
        int[] selRows = grid.getSelectRows();
        // Stops with a tip when the grid is empty or no row is selected.
        if (rowCount == 0 || ((selRows == null || selRows.length < 1))) {
            getView().showTipNotification(
                ResManager.loadKDString("请选择一条数据。", "BizInheritGuidePlugin_1", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        // Values are read from the model's current row index, not from selRows.
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        String name = (String)getModel().getValue(NAME, rowIndex);
        String number = (String)getModel().getValue(NUMBER, rowIndex);
        String formId = (String)getModel().getValue(FORM_ID, rowIndex);
        String id = (String)getModel().getValue("id", rowIndex);
        String modeltype = (String)getModel().getValue(TYPE, rowIndex);
        DynamicObject bizApp = (DynamicObject)getModel().getValue("bizapp", rowIndex);
        // A row without a bizapp record, or whose record has no id, sends an empty app id.
        String bizAppId = bizApp != null && bizApp.get("id") != null ? bizApp.getString("id") : "";
        String layoutType = (String)getModel().getValue("layouttype", rowIndex);
        // Layout rows carry layouttype, which overrides the type column.
        if (StringUtils.isNotBlank(layoutType)) {
            modeltype = layoutType;
        }
        // 判断当前选中的页面实体中isinherit属性是否为false，不为false才能执行下一步操作
        String selectFields = "isinherit,modeltype";
        // The isinherit flag is reread from the cache for the row id. A missing record counts as
        // inheritable, so only an explicit false blocks.
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(id, BOS_FORMMETA, selectFields);
        boolean isInHerit = true;
        if (parent != null) {
            isInHerit = parent.getBoolean(ISINHERIT);
        }
        if (!isInHerit) {
            getView().showTipNotification(
                ResManager.loadKDString("本页面不允许被继承。", "BizInheritGuidePlugin_2", BOS_DEVPORTAL_NEW_PLUGIN));
            return;
        }
        // A PCLayout type is replaced by the stored modeltype of the loaded metadata, and kept as
        // it is when that record is missing.
        if ("PCLayout".equals(modeltype)) {
            if (parent != null) {
                modeltype = parent.getString(MODELTYPE);
            }
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_cdp_inheritobjnext");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(FORM_ID, formId);
        showParameter.setCustomParam("parentId", id);
        showParameter.setCustomParam(APP, bizAppId);
        // The extension app id is forwarded only when present, under the same key the next form
        // reads.
        String bizExtAppId = (String)this.getView().getFormShowParameter().getCustomParam(KEY_BIZ_EXT_APPID);
        if (StringUtils.isNotBlank(bizExtAppId)) {
            showParameter.setCustomParam(KEY_BIZ_EXT_APPID, bizExtAppId);
        }
        showParameter.setCustomParam(NUMBER, number);
        showParameter.setCustomParam(NAME, name);
        showParameter.setCustomParam(MODELTYPE, modeltype);
        showParameter.setCaption(getCaption());
        // newType and fungroup from this view are passed on as layoutCreationMethod and bizUnitId,
        // and the page type is passed through unchanged.
        showParameter.setCustomParam("layoutCreationMethod",
            getView().getFormShowParameter().getCustomParam("newType"));
        showParameter.setCustomParam("bizUnitId",
            getView().getFormShowParameter().getCustomParam("fungroup"));
        showParameter.setCustomParam(KEY_PAGE_TYPE,
            this.getView().getFormShowParameter().getCustomParam(KEY_PAGE_TYPE));
        // The callback key ties the return of the next form to closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, INHERIT_BUSINESS_OBJECT);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Opens the designer for the form number in the clicked row.
        int index = evt.getRowIndex();
        String formNumber = (String)getModel().getValue(NUMBER, index);
        CusDevDesignerUtils.openDesigner(getView(), formNumber);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search)evt.getSource();
        // Only the searchap box triggers a search. With a bizAppId parameter the search stays
        // inside that app. Otherwise it runs from the "all" node, which is then focused without
        // expanding its children.
        if (StringUtils.equals(SEARCH_AP, search.getKey())) {
            String searchText = evt.getText();
            String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam(KEY_BIZ_APPID);
            if (StringUtils.isNotBlank(bizAppId)) {
                doSearch(bizAppId, searchText);
            } else {
                // 未指定业务应用时在全部节点下搜索
                doSearch(ROOT_NODE, searchText);
                TreeNode rootNode = getRootNode();
                TreeNode treeNode = rootNode.getTreeNode(ROOT_NODE, 10);

                TreeView tView = this.getControl(TREE_VIEW_AP);
                tView.focusNodeWithoutChildren(treeNode);
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Clears the search box so it matches the unfiltered list, searches the clicked node, and
        // caches its id for getCurrNodeId.
        String nodeId = (String)evt.getNodeId();
        Search search = this.getControl(SEARCH_AP);
        search.setSearchKey("");
        doSearch(nodeId, "");
        this.getPageCache().put(CACHEID_CURRNODE, nodeId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // A null return closes this view. A Map under INHERIT_BUSINESS_OBJECT with success true
        // sends bizunitid, bizpageid and bizappid to the parent as bizUnitId, bizPageId and
        // bizAppId, then closes. With success false the returned message is shown, and a missing
        // success key does nothing. Any other return type is ignored.
        Object data = event.getReturnData();
        if (data instanceof Map) {
            String actionId = event.getActionId();
            if (INHERIT_BUSINESS_OBJECT.equals(actionId)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>)event.getReturnData();
                if (map != null && map.get(KEY_SUCCESS) != null) {
                    if ((Boolean)map.get(KEY_SUCCESS)) {
                        String formId = (String)map.get("bizpageid");
                        String bizUnitId = (String)map.get("bizunitid");
                        String bizAppId = (String)map.get("bizappid");
                        Map<String, Object> returnData = new HashMap<>(3);
                        returnData.put("bizUnitId", bizUnitId);
                        returnData.put("bizPageId", formId);
                        returnData.put(KEY_BIZ_APPID, bizAppId);
                        this.getView().returnDataToParent(returnData);
                        this.getView().close();
                    } else {
                        this.getView().showErrorNotification(map.get(KEY_MESSAGE).toString());
                    }
                }

            }
        } else if (data == null) {
            this.getView().close();
        }
    }

    private String getCaption() {
        // Picks the caption from the page type: "0" to "3" have their own captions, "5" defers to
        // getContent, and a blank or any other value keeps the generic caption.
        String pageType = (String)this.getView().getFormShowParameter().getCustomParam(KEY_PAGE_TYPE);
        String content = ResManager.loadKDString("继承对象", "CustomAppOpertePlugin_2", BOS_CUSTOM_DEVPORTAL_PLUGIN);
        if (StringUtils.isNotBlank(pageType)) {
            switch (pageType) {
                // 业务对象
                case "0": {
                    content = ResManager.loadKDString("继承业务对象", "BizInheritGuidePlugin_3", BOS_DEVPORTAL_NEW_PLUGIN);
                    break;
                }
                // 页面
                case "1": {
                    content = ResManager.loadKDString("继承页面", "BizInheritGuidePlugin_4", BOS_DEVPORTAL_NEW_PLUGIN);
                    break;
                }
                // 报表
                case "2": {
                    content = ResManager.loadKDString("继承报表", "BizInheritGuidePlugin_5", BOS_DEVPORTAL_NEW_PLUGIN);
                    break;
                }
                // 参数
                case "3": {
                    content = ResManager.loadKDString("继承参数", "BizInheritGuidePlugin_6", BOS_DEVPORTAL_NEW_PLUGIN);
                    break;
                }
                case "5": {
                    content = getContent();
                    break;
                }
                default:
                    break;
            }
        }
        return content;
    }

    private String getContent() {
        // Uses the layout caption unless newType is "2", which switches to the copy-layout
        // caption.
        String content = ResManager.loadKDString("继承布局", "BizInheritGuidePlugin_7", BOS_DEVPORTAL_NEW_PLUGIN);
        String newType = (String)this.getView().getFormShowParameter().getCustomParam("newType");
        if ("2".equals(newType)) {
            content = ResManager.loadKDString("复制布局", "BizInheritGuidePlugin_8", BOS_DEVPORTAL_NEW_PLUGIN);
        }
        return content;
    }

}
