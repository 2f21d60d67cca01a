/*
 * Shows one designer page that lists the extension points of the form being designed in a tree and
 * opens an embedded child form to bind plugins to the selected point. The tree is built once:
 * business plugin extension cases come first, then one node per qualifying operation holding its
 * generic extension cases, and the whole tree is cached as JSON in the page cache. Tree clicks and
 * searches read that cached tree, save the child page that is open, and then open the child form
 * that fits the node type. Generic extension plugin bindings collect in a page-cache map keyed by
 * operation. When metadata is merged, that map is flattened onto the root entity.
 */
package kd.bos.custom.extpoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.custom.designer.CusDevDesignMenuPlugin;
import kd.bos.custom.designer.event.DesignerMenuSwitchEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypes;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.extensible.ExtElement;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.Item;
import kd.bos.metadata.extensible.Prop;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.genericext.GenericExtPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.DMElementTypeServiceHelper;

public class SceneExtensionPlugin extends CusDevDesignMenuPlugin implements TreeNodeClickListener, SearchEnterListener {

    private final static String OPTYPE_ADD_TS = "addts";

    private final static String OPTYPE_SELECT_TS = "selectts";

    private final static String OPTYPE_EDIT_TS = "editts";

    private final static String MODELTYPE_BIZEXTPLUGIN = "BizExtPlugin";

    private final static String ENTRY_KEY = "entryentity";

    private final static String BOS_CUSTOM_DEVPORTAL_PLUGIN = "bos-custom-devportal-plugin";

    private final static String CDP_PLUGIN_BIND_LAYOUT = "cdp_pluginbind_layout";

    private final static String CDP_BIND_GEN_EXT_PLUGIN = "cdp_bindgenextplugin";

    private final static String TREEVIEWAP = "treeviewap";

    /**
     * ext page cache key
     **/
    private final static String EXT_TREE_CACHE = "treeNode_cache";

    /**
     * 业务插件扩展节点类型
     **/
    private final static String NODE_TYPE_BIZ = "biz";

    /**
     * common ext plugin node type
     **/
    private final static String NODE_TYPE_GENERIC = "gen";

    /**
     * common ext plugin in divide layout node type
     **/
    private final static String NODE_TYPE_GENERIC_EXT = "ext";

    /**
     * root node type
     **/
    private final static String NODE_TYPE_MIX = "mix";

    private final static String GENERIC_EXT = "GenericExt";

    private final static String ENTRY_ENTITY = "entryentity";

    private final static String ENTRY_CLASS_NAME = "classname";

    private final static String ENTRY_DESCRIPTION = "description";

    private final static String ENTRY_ENABLE = "enable";

    private final static String BAR_NEW = "bar_new";

    public final static String RETURN_PLUGIN_CLASS_NAME = "ClassName";

    public final static String RETURN_PLUGIN_DESCRIPTION_NAME = "Description";


    /**
     * page cache key, value: Map{operation key, List{Map{GenericExtPlugin}}}
     **/
    public final static String GENERIC_EXT_PLUGIN_CACHE = "GENERIC_EXT_PLUGIN_CACHE";

    public final static String GENERIC_EXT_CACHE = "GENERIC_EXT_CACHE";

    /**
     * Keys of each plugin map held in GENERIC_EXT_PLUGIN_CACHE. The same maps are written into the
     * root entity's GenericExtPlugins list when metadata is merged.
     */
    public final static String PLUGIN_FIELD_EXT_NUMBER = "ExtNumber";

    public final static String PLUGIN_FIELD_ELEMENT_KEY = "ElementKey";

    public final static String PLUGIN_FIELD_ENABLE = "Enabled";

    public final static String PLUGIN_FIELD_DESC = "Description";

    public final static String PLUGIN_FIELD_CLASS_NAME = "ClassName";

    public final static String PLUGIN_FIELD_TYPE = "Type";

    public final static String PLUGIN_FIELD_PK_ID = "PkId";

    public final static String PLUGIN_FIELD_ISV = "Isv";

    /**
     * Custom parameter names passed to the cdp_bindgenextplugin child form by
     * showGenExtPluginLayout.
     */
    public final static String CURR_OP_GEN_EXT_PLUGIN = "currOpGenExtPlugin";

    public final static String CURR_EXT_NUMBER = "currExtNumber";

    public final static String CURR_OP_KEY = "currOpKey";

    public final static String ALL_ENABLE_GEN_EXT = "allEnableGenExt";

    public final static String BIZ_APP_ID = "bizAppId";

    /**
     * 允许进行绑定扩展点的isv
     **/
    private final static Set<String> ALLOW_EXTENSION_ISV = new HashSet<>(DesignerUtils.ISV_LIST);

    @Override
    public void registerListener(EventObject e) {
        // Both listeners point back to this class. search() handles only the control keyed
        // "scenesearch".
        super.registerListener(e);
        TreeView treeView = this.getView().getControl(TREEVIEWAP);
        treeView.addTreeNodeClickListener(this);
        Search search = this.getView().getControl("scenesearch");
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree is built once, when the page data is created. Later clicks and searches work on
        // the JSON copy cached here, not on a fresh load.
        buildTreeView();
    }

    private void buildTreeView() {
        TreeView tree = this.getView().getControl(TREEVIEWAP);

        TreeNode root = getTreeRoot();
        // The cached JSON is the only source treeNodeClick and search use to resolve node ids, so
        // it must be written before the programmatic click below.
        this.getView().getPageCache().put(EXT_TREE_CACHE, SerializationUtils.toJsonString(root));
        tree.addNode(root);
        tree.expand(root.getId());
        List<TreeNode> children = root.getChildren();
        // The root always exists but may have no children, e.g. when there are no business cases
        // and no operation has a visible generic extension.
        if (children == null || children.isEmpty()) {
            //如果为空，隐藏树并禁用按钮
            this.getView().setVisible(false, "treeviewap");
            this.getView().setEnable(false, "newscript", "selectscript", "view", "update", "moveup", "movedown", "refresh", "delete");
        } else {
            this.getView().setVisible(false, "labelpanel");
            tree.focusNode(root);
            // Firing a click on the root goes through treeNodeClick, which also saves any open
            // child page and records currentNodeId.
            tree.treeNodeClick(root.getParentid(), root.getId());
        }
        tree.setRootVisible(false);
        tree.updateNode(root);
    }

    private TreeNode getTreeRoot() {
        List<TreeNode> treeNodes = new ArrayList<>(16);
        //业务插件
        treeNodes.addAll(getBizExtTreeNode());
        //通用扩展
        treeNodes.addAll(getGenericExtTreeNode());

        // Synthetic root holding business nodes first, then generic operation nodes. Its type
        // "mix" matches none of the branches in treeNodeClick.
        TreeNode root = new TreeNode();
        root.setId("-1");
        root.setType(NODE_TYPE_MIX);
        root.setChildren(treeNodes);
        root.setText("all extension");
        root.setParentid("");
        root.setIsOpened(true);
        return root;
    }

    /**
     * Builds a two-level list: one "gen" node per operation, keyed by the operation key, each
     * holding "ext" nodes for the generic extension cases that may be bound to that operation. Any
     * missing precondition (metadata, matching keys, operations, extension cases) yields an empty
     * list rather than an error.
     */
    @SuppressWarnings("unchecked")
    private List<TreeNode> getGenericExtTreeNode() {
        FormMetadata formMetadata = getFormMetadata();
        EntityMetadata entityMetadata = getEntityMetadata();
        if (formMetadata == null || entityMetadata == null) {
            return Collections.emptyList();
        }
        //表单metadata的key与单据metadata的key一样才支持
        String formKey = Optional.ofNullable(formMetadata.getRootAp()).map(AbstractElement::getKey).orElse(null);
        String entityKey = Optional.ofNullable(entityMetadata.getRootEntity()).map(AbstractElement::getKey).orElse(null);
        if (!StringUtils.equalsIgnoreCase(formKey, entityKey)) {
            return Collections.emptyList();
        }
        //获取所有操作
        List<Operation> allOperation = getAllOperation(entityMetadata);
        if (CollectionUtils.isEmpty(allOperation)) {
            return Collections.emptyList();
        }
        //加载所有启用的通用扩展
        List<DynamicObject> allEnableGenericExt = loadEnableGenericExtData();
        if (CollectionUtils.isEmpty(allEnableGenericExt)) {
            return Collections.emptyList();
        }
        //加载单据中通用扩展的开启关闭信息
        Map<String, Map<String, ExtLockTypeEnum>> genericExtOpenCloseInfo = loadGenericExtOpenCloseInfo(entityMetadata);

        List<TreeNode> genericExtNodes = new ArrayList<>(allOperation.size() * (allEnableGenericExt.size()));
        for (Operation operation : allOperation) {
            List<TreeNode> childrenNodes = new ArrayList<>(allEnableGenericExt.size());
            for (DynamicObject enableGenericExt : allEnableGenericExt) {
                String number = enableGenericExt.getString("number");
                ExtLockTypeEnum lockType = getLockType(genericExtOpenCloseInfo, operation, number);
                // A case is hidden when its lock type is lock, or when it is defaults and the
                // case's def_open flag is false. Example: the operation "save" has no entry for
                // case X, so getLockType returns defaults, and X appears only if def_open is true.
                // Any other lock type always shows it.
                if (ExtLockTypeEnum.lock.equals(lockType) ||
                        (ExtLockTypeEnum.defaults.equals(lockType) && !enableGenericExt.getBoolean("def_open"))) {
                    continue;
                }
                TreeNode childrenNode = new TreeNode();
                // Child ids are random because the same extension number repeats under every
                // operation. The link to the operation is the parent id, which
                // showGenExtPluginLayout uses to find the operation key.
                childrenNode.setId(UUID.randomUUID().toString());
                childrenNode.setParentid(operation.getKey());
                childrenNode.setType(NODE_TYPE_GENERIC_EXT);
                childrenNode.setData(number);
                childrenNode.setText(enableGenericExt.getString("name"));
                childrenNodes.add(childrenNode);
            }
            // An operation whose cases are all hidden gets no node at all.
            if (CollectionUtils.isEmpty(childrenNodes)) {
                //如果操作下面没有子节点，则不显示该操作
                continue;
            }
            TreeNode parentNode = new TreeNode();
            parentNode.setType(NODE_TYPE_GENERIC);
            // The parent id is the operation key, so the key must be unique among the operations
            // returned by getAllOperation.
            parentNode.setId(operation.getKey());
            parentNode.setText(operation.getName() + "(" + operation.getKey() + ")");
            parentNode.setChildren(childrenNodes);
            genericExtNodes.add(parentNode);
        }
        return genericExtNodes;
    }

    /**
     * Returns item id (looked up by operation key in getLockType) mapped to extension number and
     * then to lock type. Only the first ext element of type GenericExt (case-insensitive) is read.
     * Duplicate ids or numbers keep the first value instead of throwing. A missing element gives
     * an empty map, so every lock type falls back to defaults.
     */
    private Map<String, Map<String, ExtLockTypeEnum>> loadGenericExtOpenCloseInfo(EntityMetadata entityMetadata) {
        List<ExtElement> extElements = entityMetadata.getExtElements();
        if (CollectionUtils.isEmpty(extElements)) {
            return new HashMap<>(1);
        }
        List<Item> genericExtItem = new ArrayList<>(10);
        for (ExtElement extElement : extElements) {
            if (GENERIC_EXT.equalsIgnoreCase(extElement.getType())) {
                genericExtItem = extElement.getItems();
                break;
            }
        }
        if (CollectionUtils.isEmpty(genericExtItem)) {
            return new HashMap<>(1);
        }

        return genericExtItem.stream().collect(
                Collectors.toMap(Item::getId, item -> item.getProps().stream().collect(
                        Collectors.toMap(Prop::getNumber, Prop::getLockType, (k1, k2) -> k1)), (k1, k2) -> k1));
    }

    /**
     * Falls back to defaults at both levels: when the operation has no entry and when the
     * extension number has no entry under it.
     */
    private ExtLockTypeEnum getLockType(Map<String, Map<String, ExtLockTypeEnum>> genericExtOpenCloseInfo, Operation operation, String extNumber) {
        Map<String, ExtLockTypeEnum> extLockTypeEnumMap = genericExtOpenCloseInfo.get(operation.getKey());
        if (extLockTypeEnumMap == null) {
            //如果为null则取默认
            return ExtLockTypeEnum.defaults;
        }
        ExtLockTypeEnum extLockTypeEnum = extLockTypeEnumMap.get(extNumber);
        return extLockTypeEnum == null ? ExtLockTypeEnum.defaults : extLockTypeEnum;
    }

    /**
     * Loads every bos_genextcase record whose number is set. The same list feeds the tree nodes
     * and is serialized whole into the child form's ALL_ENABLE_GEN_EXT parameter. An empty result
     * becomes an immutable empty list.
     */
    private List<DynamicObject> loadEnableGenericExtData() {
        QFilter[] filters = {new QFilter("number", "is not null", Boolean.TRUE)};
        String selectProperties = "number, name, interface,lifeevent,def_open,template_tag,desc_tag";
        DynamicObject[] datas = BusinessDataServiceHelper.load("bos_genextcase", selectProperties, filters);
        if (datas == null || datas.length == 0) {
            return Collections.emptyList();
        }
        return Arrays.asList(datas);
    }

    /**
     * Returns the root entity's operations sorted by key and then grouped by operation type.
     * Groups keep the order in which each type first appears after sorting. Example: audit(type
     * A), save(type B), submit(type A) becomes audit, submit, save.
     */
    private List<Operation> getAllOperation(EntityMetadata entityMetadata) {
        List<Operation> operations = entityMetadata.getRootEntity().getOperations();
        if (CollectionUtils.isEmpty(operations)) {
            return Collections.emptyList();
        }
        OperationTypes operationTypes = DMElementTypeServiceHelper.loadOperationTypes(entityMetadata.getBizappNumber());
        //操作加载乱序，重新排序，保证单据里面和表单里面操作能对应上
        operations = operations.stream().sorted(Comparator.comparing(AbstractElement::getKey)).collect(Collectors.toList());
        //按操作类型分组
        Map<String, List<Operation>> resultMap = new LinkedHashMap<>(operations.size());
        for (Operation operation : operations) {
            OperationType operationType = operationTypes.get(operation.getOperationType());
            // Skipped: operations whose type is unknown in the app's operation types, and types
            // with no service class configured.
            if (operationType == null || StringUtils.isBlank(operationType.getOpServiceClass())) {
                //如果操作类型为空或者没配置实现类，则过滤掉
                continue;
            }
            // An operation with an isv outside the allowed set is skipped. An operation with an
            // empty isv is always kept.
            if (StringUtils.isNotEmpty(operation.getIsv())
                    && !ALLOW_EXTENSION_ISV.contains(operation.getIsv())) {
                //如果操作的isv不在允许扩展的列表中，则过滤掉
                continue;
            }
            // getOrDefault returns a new list for an unseen type, so the put below is needed to
            // store it. For a type already present, the put re-stores the same list.
            List<Operation> operationList = resultMap.getOrDefault(operation.getOperationType(), new ArrayList<>(10));
            operationList.add(operation);
            resultMap.put(operation.getOperationType(), operationList);
        }
        //按操作类型分组合并
        List<Operation> result = new ArrayList<>(operations.size());
        for (List<Operation> list : resultMap.values()) {
            result.addAll(list);
        }
        return result;
    }

    /**
     * Loads the bos_bizextcase records whose objecttype is this form's key or the number of any
     * non-template form in its inherit path. The result is one "biz" node per record, sorted by
     * creation time, with id set to the case number and data set to its primary key.
     */
    private List<TreeNode> getBizExtTreeNode() {
        FormMetadata formMetadata = getFormMetadata();
        String inheritPath = formMetadata.getInheritPath();
        Set<String> numbers = new HashSet<>(10);
        if (StringUtils.isNotBlank(inheritPath)) {
            // The inherit path is treated as a comma-separated list of form design ids. When it is
            // blank, only the form's own key is used.
            String[] split = inheritPath.split(",");
            SqlBuilder builder = new SqlBuilder();
            builder.append("select fnumber from t_meta_formdesign where fistemplate != '1' and ");
            builder.appendIn("fid", split);
            // A new set is returned from the lambda and replaces the outer variable, which the
            // lambda could not assign to because it is not effectively final.
            numbers = DB.query(DBRoute.meta, builder, rs -> {
                // 使用临时Set存储查询结果，避免lambda表达式中的变量问题
                Set<String> fromNumbers = new HashSet<>(10);
                while (rs.next()) {
                    fromNumbers.add(rs.getString("fnumber"));
                }
                return fromNumbers;
            });
        }
        String objNumber = formMetadata.getKey();
        numbers.add(objNumber);
        // 添加过滤条件
        QFilter[] qFilters = {new QFilter("objecttype", "in", numbers)};
        Map<Object, DynamicObject> bizextcase = BusinessDataServiceHelper.loadFromCache("bos_bizextcase", qFilters);

        TreeNode root = new TreeNode("", "0", "root");
        root.setExpend(true);
        root.setIsOpened(true);

        List<Map.Entry<Object, DynamicObject>> sortedEntries = bizextcase.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(Comparator.comparing(obj -> {
                    Object createTime = ((DynamicObject) obj).get("createtime");
                    if (createTime instanceof Date) {
                        return (Date) createTime;
                    } else if (createTime instanceof Long) {
                        return new Date((Long) createTime);
                    } else {
                        throw new IllegalArgumentException("createtime type not supported");
                    }
                }))).collect(Collectors.toList());
        Map<Object, DynamicObject> sortedBizextcase = new LinkedHashMap<>(sortedEntries.size());
        for (Map.Entry<Object, DynamicObject> entry : sortedEntries) {
            sortedBizextcase.put(entry.getKey(), entry.getValue());
        }
        List<TreeNode> bizExtTreeNodes = new ArrayList<>(sortedBizextcase.size());
        for (DynamicObject dynamicObject : sortedBizextcase.values()) {
            String nodeName = "";
            Object name = dynamicObject.get("name");
            String number = dynamicObject.getString("number");
            // Only an OrmLocaleValue name is shown. Any other name type leaves the node text
            // empty, which search's contains check never matches unless the search text is empty.
            if (name instanceof OrmLocaleValue) {
                nodeName = ((OrmLocaleValue) name).toString();
            }
            TreeNode node = new TreeNode();
            node.setId(number);
            node.setText(nodeName);
            // showBizExtPluginLayout turns this value into the child form's pk id with toString.
            node.setData(dynamicObject.getPkValue());
            node.setType(NODE_TYPE_BIZ);
            bizExtTreeNodes.add(node);
        }

        return bizExtTreeNodes;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        String oldNodeId = this.getPageCache().get("currentNodeId");
        if (StringUtils.equals(oldNodeId, nodeId)) {
            return;
        }
        String treeCache = this.getPageCache().get(EXT_TREE_CACHE);
        if (StringUtils.isBlank(treeCache)) {
            return;
        }
        // Nodes are looked up in the cached tree, not the control, so ids that are not in the
        // cache are ignored.
        TreeNode root = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
        TreeNode treeNode = root.getTreeNode(nodeId);
        if (treeNode == null) {
            return;
        }
        // Saves the child page for the previous node before its pageId is replaced by the form
        // opened below. A failed generic save keeps the current form open.
        if (!updateChildren()) {
            return;
        }
        if (NODE_TYPE_BIZ.equalsIgnoreCase(treeNode.getType())) {
            //业务插件扩展点
            this.getView().setVisible(false, "tabap", "advconap");
            showBizExtPluginLayout(treeNode);
        }
        if (NODE_TYPE_GENERIC_EXT.equalsIgnoreCase(treeNode.getType())) {
            //通用插件扩展布局
            showGenExtPluginLayout(treeNode, root);
        }
        if (NODE_TYPE_GENERIC.equalsIgnoreCase(treeNode.getType())) {
            //通用扩展
        }
        // Recorded for every resolved node type, including operation nodes that open nothing.
        this.getPageCache().put("currentNodeId", nodeId);
    }

    private void showGenExtPluginLayout(TreeNode treeNode, TreeNode root) {
        List<DynamicObject> allEnableGenericExt = loadEnableGenericExtData();
        if (CollectionUtils.isEmpty(allEnableGenericExt)) {
            //如果没有启用的通用扩展，则不显示通用扩展布局
            return;
        }
        String extNumber = (String) treeNode.getData();
        // The parent of an "ext" node is its operation node, whose id is the operation key set in
        // getGenericExtTreeNode.
        String opKey = root.getTreeNode(treeNode.getParentid()).getId();
        // On the first call this also fills GENERIC_EXT_PLUGIN_CACHE from metadata, if any plugins
        // exist there.
        List<Map<String, Object>> currOpExtPlugin = getCurrOpExtPlugin(opKey, extNumber);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(CDP_BIND_GEN_EXT_PLUGIN);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("splitpanelap1");
        parameter.setCustomParam(CURR_EXT_NUMBER, treeNode.getData());
        parameter.setCustomParam(CURR_OP_KEY, opKey);
        parameter.setCustomParam(CURR_OP_GEN_EXT_PLUGIN, SerializationUtils.toJsonString(currOpExtPlugin));
        parameter.setCustomParam(ALL_ENABLE_GEN_EXT, SerializationUtils.toJsonString(allEnableGenericExt));
        //把业务应用id传给通用扩展插件布局界面
        String bizAppId = getEntityMetadata().getBizappId();
        parameter.setCustomParam(BIZ_APP_ID, bizAppId);
        this.getView().showForm(parameter);
        // updateChildren and save find the embedded child through this pageId. Each open
        // overwrites it, so only the latest child form is saved.
        this.getView().getPageCache().put("pageId", parameter.getPageId());
    }

    /**
     * Merges the child form's return data into GENERIC_EXT_PLUGIN_CACHE. Under the returned opKey,
     * plugins of the returned extNumber are replaced and plugins of other numbers are kept.
     * Example: the cache holds save: [A1 (ext A), B1 (ext B)] and the return is ext A with [A2];
     * the result is save: [B1, A2]. An empty or null plugin list removes ext A's bindings for that
     * operation.
     */
    private void saveGenericExtPlugin(Map<String, Object> addGenericExtPlugin) {
        if (addGenericExtPlugin == null) {
            return;
        }
        String extNumber = (String) addGenericExtPlugin.get("extNumber");
        String opKey = (String) addGenericExtPlugin.get("opKey");
        List<Map<String, Object>> plugins = (List<Map<String, Object>>) addGenericExtPlugin.get("plugins");
        if (plugins == null) {
            plugins = new ArrayList<>(10);
        }
        Map<String, List<Map<String, Object>>> genericExtPlugins = new LinkedHashMap<>(16);
        //从缓存重取
        String genericExtPluginStr = this.getPageCache().get(GENERIC_EXT_PLUGIN_CACHE);
        if (StringUtils.isNotBlank(genericExtPluginStr)) {
            // The JSON is read back as raw LinkedHashMap, so entries are whatever the serializer
            // produced for the stored lists and maps.
            genericExtPlugins = SerializationUtils.fromJsonString(genericExtPluginStr, LinkedHashMap.class);
        }
        List<Map<String, Object>> currOpPlugins = genericExtPlugins.getOrDefault(opKey, new ArrayList<>(10));
        if (currOpPlugins.isEmpty()) {
            genericExtPlugins.put(opKey, plugins);
        } else {
            // 取出同操作下其他扩展编号的插件，与当前扩展编号的插件一起放进genericExtPlugins
            List<Map<String, Object>> oneOpOtherExtPlugins = new ArrayList<>(currOpPlugins.size());
            for (Map<String, Object> plugin : currOpPlugins) {
                // String.valueOf turns a missing ExtNumber into "null", so such plugins are kept
                // as belonging to another number.
                if (StringUtils.equals(String.valueOf(plugin.get(PLUGIN_FIELD_EXT_NUMBER)), extNumber)) {
                    //过滤当前扩展编号
                    continue;
                }
                oneOpOtherExtPlugins.add(plugin);
            }

            List<Map<String, Object>> oneOpPlugins = new ArrayList<>(currOpPlugins.size() + plugins.size());
            oneOpPlugins.addAll(oneOpOtherExtPlugins);
            oneOpPlugins.addAll(plugins);
            genericExtPlugins.put(opKey, oneOpPlugins);
        }
        this.getPageCache().put(GENERIC_EXT_PLUGIN_CACHE, SerializationUtils.toJsonString(genericExtPlugins));
    }

    /**
     * The page cache takes priority once it is filled, so edits made in this session win over
     * metadata. Without a cache, all metadata plugins are grouped by element key, the whole
     * grouping is cached, and only the ones matching both opKey and extNumber are returned.
     */
    private List<Map<String, Object>> getCurrOpExtPlugin(String opKey, String extNumber) {
        String genericExtPluginCache = this.getPageCache().get(GENERIC_EXT_PLUGIN_CACHE);
        if (StringUtils.isNotBlank(genericExtPluginCache)) {
            return getCurrOpExtPluginsFromCache(genericExtPluginCache, opKey, extNumber);
        }
        //从元数据中取
        List<GenericExtPlugin> genericExtPlugins = getEntityMetadata().getRootEntity().getGenericExtPlugins();
        // Nothing is cached in this case, so metadata is read again on the next call until a save
        // writes the cache.
        if (CollectionUtils.isEmpty(genericExtPlugins)) {
            //如果当前缓存和元数据中都没有
            return Collections.emptyList();
        }
        Map<String, List<Map<String, Object>>> allGenericExtGroupMap = new HashMap<>(genericExtPlugins.size());
        List<Map<String, Object>> currOpExtPlugins = new ArrayList<>(10);
        for (GenericExtPlugin plugin : genericExtPlugins) {
            List<Map<String, Object>> pluginList = allGenericExtGroupMap.getOrDefault(plugin.getElementKey(), new ArrayList<>());
            Map<String, Object> pluginMap = new HashMap<>(16);
            pluginMap.put(PLUGIN_FIELD_ELEMENT_KEY, plugin.getElementKey());
            pluginMap.put(PLUGIN_FIELD_EXT_NUMBER, plugin.getExtNumber());
            pluginMap.put(PLUGIN_FIELD_CLASS_NAME, plugin.getClassName());
            pluginMap.put(PLUGIN_FIELD_DESC, plugin.getDescription());
            pluginMap.put(PLUGIN_FIELD_ENABLE, plugin.isEnabled());
            pluginMap.put(PLUGIN_FIELD_TYPE, plugin.getType());
            pluginMap.put(PLUGIN_FIELD_PK_ID, plugin.getPkId());
            pluginMap.put(PLUGIN_FIELD_ISV, plugin.getIsv());
            pluginList.add(pluginMap);
            allGenericExtGroupMap.put(plugin.getElementKey(), pluginList);
            if (StringUtils.equals(plugin.getElementKey(), opKey) && StringUtils.equals(plugin.getExtNumber(), extNumber)) {
                currOpExtPlugins.add(pluginMap);
            }
        }
        // Caching every operation's plugins, not just the current one, lets saveGenericExtPlugin
        // and mergeGenExtPluginToMetadata keep the bindings of operations that were never opened.
        this.getPageCache().put(GENERIC_EXT_PLUGIN_CACHE, SerializationUtils.toJsonString(allGenericExtGroupMap));
        return currOpExtPlugins;
    }


    /**
     * Reads the op's list from the cached map and keeps entries whose ElementKey and ExtNumber
     * match as strings. A missing operation or an empty cache gives an empty list.
     */
    private List<Map<String, Object>> getCurrOpExtPluginsFromCache(String genericExtPluginCache, String opKey, String extNumber) {
        Map<String, List<Map<String, Object>>> allGenExtPluginCache = SerializationUtils.fromJsonString(genericExtPluginCache, Map.class);
        if (allGenExtPluginCache == null || allGenExtPluginCache.isEmpty()) {
            //如果当前缓存中没有
            return Collections.emptyList();
        }
        List<Map<String, Object>> currOpPlugins = allGenExtPluginCache.get(opKey);
        if (CollectionUtils.isEmpty(currOpPlugins)) {
            //如果当前缓存中没有
            return Collections.emptyList();
        }
        //从缓存中重取
        List<Map<String, Object>> result = new ArrayList<>(currOpPlugins.size());
        for (Map<String, Object> plugin : currOpPlugins) {
            if (StringUtils.equals(String.valueOf(plugin.get(PLUGIN_FIELD_ELEMENT_KEY)), opKey)
                    && StringUtils.equals(String.valueOf(plugin.get(PLUGIN_FIELD_EXT_NUMBER)), extNumber)) {
                result.add(plugin);
            }
        }
        return result;
    }

    private void showBizExtPluginLayout(TreeNode treeNode) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(CDP_PLUGIN_BIND_LAYOUT);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("splitpanelap1");
        // The node data is the bos_bizextcase primary key set in getBizExtTreeNode, so the bind
        // layout opens that case's record.
        parameter.setPkId(treeNode.getData().toString());
        this.getView().showForm(parameter);
        this.getView().getPageCache().put("pageId", parameter.getPageId());
    }


    @SuppressWarnings("unchecked")
    @Override
    public void search(SearchEnterEvent e) {

        Search search = (Search) e.getSource();
        if (StringUtils.equals("scenesearch", search.getKey())) {
            String searchText = e.getText();
            //ext page cache
            String treeNode_cache = this.getPageCache().get("treeNode_cache");
            TreeNode root = SerializationUtils.fromJsonString(treeNode_cache, TreeNode.class);

            TreeView treeView = this.getView().getControl("treeviewap");

            //上一次查询的内容
            String searchTextFormCache = this.getPageCache().get("searchText");
            //控制当前查询定位到第几个
            String searchTextTimeString = this.getPageCache().get("searchText_time");
            int searchTextTime = 1;
            if (StringUtils.isNotBlank(searchTextTimeString)) {
                searchTextTime = Integer.parseInt(searchTextTimeString);
            }
            List<TreeNode> allNode = new ArrayList<>();
            // iteratorNode adds each node's children before going into them. For root→[biz1, opA,
            // opB], opA→[x, y], opB→[z], the order is biz1, opA, opB, x, y, z, and matches keep
            // that order.
            iteratorNode(root, allNode);
            if (searchText.equals(searchTextFormCache)) {
                //如果重复查询同一个内容 则移动高亮
                String searchDataString = this.getPageCache().get("searchData");
                List<TreeNode> listFormCache = null;
                // Stored matches exist only after a successful search. Repeating a search that
                // found nothing leaves searchData unset, so nothing happens here.
                if (searchDataString != null) {
                    listFormCache = SerializationUtils.fromJsonStringToList(searchDataString, TreeNode.class);
                    //listFormCache可能为空
                    if (listFormCache.isEmpty()) {
                        return;
                    }
                    //轮询到结尾的时候从头开始接着查询
                    if (listFormCache.size() > searchTextTime) {
                        TreeNode focusNode = listFormCache.get(searchTextTime);
                        treeView.focusNodeWithoutChildren(focusNode);
                        // The click is invoked directly with a built event so the detail panel
                        // follows the focused match. Its normal rules apply, including saving the
                        // current child page first.
                        treeNodeClick(new TreeNodeEvent(focusNode, focusNode.getParentid(), focusNode.getId()));
                        treeView.expand(focusNode.getParentid());
                        this.getPageCache().put("searchText_time", String.valueOf(searchTextTime + 1));
                    } else {
                        TreeNode focusNode = listFormCache.get(0);
                        treeView.focusNodeWithoutChildren(focusNode);
                        treeNodeClick(new TreeNodeEvent(focusNode, focusNode.getParentid(), focusNode.getId()));
                        treeView.expand(focusNode.getParentid());
                        this.getPageCache().put("searchText_time", "1");
                    }
                }

            } else {
                List<TreeNode> list = new ArrayList<>();
                for (TreeNode node : allNode) {
                    // Matching is a case-sensitive substring test on the node text, over every
                    // node below the root, including operation nodes.
                    if (node.getText().contains(searchText)) {
                        list.add(node);
                    }
                }
                if (list.isEmpty()) {
                    // The localized message is used as a format pattern with the search text as
                    // its argument. Nothing is cached, so the next search with the same text runs
                    // as a new search.
                    this.getView().showTipNotification(String.format(ResManager.getKDString("SceneExtensionPlugin_5", BOS_CUSTOM_DEVPORTAL_PLUGIN), searchText));
                } else {
                    TreeNode focusNode = list.get(0);
                    treeView.focusNodeWithoutChildren(focusNode);
                    treeNodeClick(new TreeNodeEvent(focusNode, focusNode.getParentid(), focusNode.getId()));
                    treeView.expand(focusNode.getParentid());//定位到符合条件的第一个 存起来用于接下来查询
                    this.getPageCache().put("searchText", searchText);
                    // The counter starts at 1 because index 0 has just been shown. The next repeat
                    // shows the second match.
                    this.getPageCache().put("searchText_time", "1");
                    this.getPageCache().put("searchData", SerializationUtils.toJsonString(list));
                }
            }
        }

    }

    /**
     * 遍历出所有子孙节点
     */
    private void iteratorNode(TreeNode root, List<TreeNode> allNode) {
        if (root == null) {
            return;
        }
        List<TreeNode> children = root.getChildren();
        if (children != null) {
            allNode.addAll(children);
            for (TreeNode node : children) {
                iteratorNode(node, allNode);
            }
        }
    }

    /**
     * Used before a menu switch. It runs the child page's save and refreshes its model cache
     * without checking the result or the form type. Unlike updateChildren, it does not merge
     * generic plugin return data into the page cache.
     */
    private void save() {
        String pageId = this.getPageCache().get("pageId");
        if (StringUtils.isNotBlank(pageId)) {
            IFormView view = this.getView().getView(pageId);
            if (view == null) {
                return;
            }
            view.invokeOperation("save");
            view.getModel().updateCache();
        }
    }

    /**
     * Saves whichever child form was opened last. It returns false only when a generic extension
     * save fails. A missing pageId, a closed child view, or an unknown form id counts as success.
     */
    private boolean updateChildren() {
        String pageId = this.getPageCache().get("pageId");
        if (StringUtils.isBlank(pageId)) {
            //如果之前缓存画面没有，则不保存
            return true;
        }
        IFormView view = this.getView().getView(pageId);
        if (view == null) {
            //如果画面已经关闭，则不保存
            return true;
        }
        String formId = view.getFormShowParameter().getFormId();
        if (StringUtils.equals(formId, CDP_PLUGIN_BIND_LAYOUT)) {
            //保存业务插件扩展点
            view.invokeOperation("save");
            view.getModel().updateCache();
        } else if (StringUtils.equals(formId, CDP_BIND_GEN_EXT_PLUGIN)) {
            //保存通用插件扩展点
            OperationResult operationResult = view.invokeOperation("save");
            if (!operationResult.isSuccess()) {
                //如果保存失败，则不更新列表
                view.showOperationResult(operationResult);
                this.getView().sendFormAction(view);
                return false;
            }
            // The child form's return data must be a map with extNumber, opKey and plugins
            // entries, as read by saveGenericExtPlugin.
            Object bindPlugins = view.getReturnData();
            saveGenericExtPlugin((Map<String, Object>) bindPlugins);
        }
        return true;
    }

    @Override
    public void beforeSwitchMenu(DesignerMenuSwitchEvent event) {
        super.beforeSwitchMenu(event);
        // 切换菜单前保存子页面数据
        save();
    }

    @Override
    public boolean isChanged() {
        // Always reports the page as changed, whatever has been edited.
        return true;
    }

    @Override
    protected void mergeMetadata(Map<String, Object> metadata) {
        super.mergeMetadata(metadata);
        // 先保存子页面数据
        updateChildren();
        // 再把通用扩展插件合并到元数据
        mergeGenExtPluginToMetadata(metadata);
    }

    @SuppressWarnings("unchecked")
    protected void mergeGenExtPluginToMetadata(Map<String, Object> metadata) {
        super.mergeMetadata(metadata);
        Map<String, Object> entitymeta = (Map<String, Object>) metadata.get("entitymeta");
        if (entitymeta == null || entitymeta.isEmpty()) {
            return;
        }
        List<Map<String, Object>> items = (List<Map<String, Object>>) entitymeta.get("Items");
        if (kd.bos.util.CollectionUtils.isEmpty(items)) {
            return;
        }
        //rootentity一定是第一个
        Map<String, Object> mainEntityAp = items.get(0);
        //从缓存中重取
        String genericExtPluginStr = this.getPageCache().get(GENERIC_EXT_PLUGIN_CACHE);
        // Without a cache there were no bindings loaded or edited in this session, so the metadata
        // keeps its existing GenericExtPlugins.
        if (StringUtils.isBlank(genericExtPluginStr)) {
            //如果genericExtPluginStr为空，则证明没有通用扩展，不需要合并
            return;
        }
        LinkedHashMap<String, List<Map<String, Object>>> genericExtPlugins = SerializationUtils.fromJsonString(genericExtPluginStr, LinkedHashMap.class);
        if (genericExtPlugins == null || genericExtPlugins.isEmpty()) {
            mainEntityAp.remove("GenericExtPlugins");
        } else {
            // Every operation's list is flattened into one list in cache order, and empty lists
            // are dropped. Example: save: [B1, A2] and audit: [] produce [B1, A2].
            mainEntityAp.put("GenericExtPlugins", genericExtPlugins.values().stream().filter(plugins -> !CollectionUtils.isEmpty(plugins)).flatMap(Collection::stream).collect(Collectors.toList()));
        }
    }

}
