/*
 * Drives a designer page for the business rules attached to each entity of a form's entity
 * metadata. The page has an entity tree on the custom client control "customcontrolap", a main
 * rule grid, and true and false action grids for the focused rule. Each rule row keeps its actions
 * as JSON text in its trueactions and falseactions columns; selecting a row expands that text into
 * the action grids, and every action edit is serialized back by saveActions. Rules for each tree
 * node are flushed into the entityRulesCacheId page cache when the node or menu changes and when
 * data is checked, and mergeMetadata copies that cache into the saved entitymeta. For extension
 * metadata (dev type "2"), rules inherited from other ISVs can be locked, which disables their
 * rows and buttons.
 */
package kd.bos.custom.designer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.custom.designer.event.DesignerMenuSwitchEvent;
import kd.bos.custom.util.RulesMetadataParser;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.designer.dao.DesignerData;
import kd.bos.designer.property.formruleactiontypes.RulesPlugin;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignerMetas;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.rule.BizRule;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.rule.FormRuleActionType;
import kd.bos.metadata.form.rule.FormRuleActionTypeCache;

/**
 * Listens for row clicks on all three grids and for tree clicks. Almost all working state lives in
 * the page cache as JSON strings under the keys below, so each handler re-reads and re-parses what
 * it needs; customParams is the only instance field and is rebuilt in initialize.
 */
public class CusDevBizRulesPlugin extends CusDevDesignMenuPlugin
        implements RowClickEventListener, TreeNodeClickListener {

    //实体规则的按钮sx
    private static final String RULE_ADD = "add";
    /**
     * Main-grid toolbar keys; every key except RULE_ADD needs a focused rule row, which click
     * checks before it dispatches.
     */
    private static final String RULE_DELETE = "delete";
    private static final String RULE_UP = "up";
    private static final String RULE_DOWN = "down";
    private static final String RULE_PREDESCRIPTION = "predescription";

    /**
     * Toolbar keys of the true-action grid; after delete, up and down, click re-serializes the
     * grid into the trueactions column of the focused rule.
     */
    private static final String TRUE_ADD = "trueadd";
    private static final String TRUE_UPDATE = "trueupdate";
    private static final String TRUE_DELETE = "truedelete";
    private static final String TRUE_UP = "trueup";
    private static final String TRUE_DOWN = "truedown";

    /**
     * Main-grid columns that hold each rule's true and false action lists as JSON array text; an
     * empty value is treated as "[]".
     */
    private static final String TRUE_ACTIONS = "trueactions";
    private static final String FALSE_ACTIONS = "falseactions";

    /**
     * True-action grid columns: shown description, action type id, the whole action map as JSON,
     * and the raise event type, which is saved under the map key "RET".
     */
    private static final String TRUE_RULE_NAME = "truerulename";
    private static final String TRUE_RULE_ID = "trueruleid";
    private static final String TRUE_EXPRESSION = "trueexpression";
    private static final String TRUE_RAISE_EVENT_TYPE = "trueraiseeventtype";

    /**
     * Toolbar keys of the false-action grid, which mirror the true-action ones.
     */
    private static final String FALSE_ADD = "falseadd";
    private static final String FALSE_UPDATE = "falseupdate";
    private static final String FALSE_DELETE = "falsedelete";
    private static final String FALSE_UP = "falseup";
    private static final String FALSE_DOWN = "falsedown";

    /**
     * False-action grid columns, with the same roles as the true-action ones.
     */
    private static final String FALSE_RULE_NAME = "falserulename";
    private static final String FALSE_RULE_ID = "falseruleid";
    private static final String FALSE_EXPRESSION = "falseexpression";
    private static final String FALSE_RAISE_EVENT_TYPE = "falseraiseeventtype";

    private static final String DESCRIPTION = "description";
    /**
     * Page-cache key for a JSON map from inherited rule id to its ExtLockTypeEnum text; only
     * entries whose value equals LOCK make a row read-only.
     */
    private static final String LOCK_RULES_CACHE = "lockRules_cache";

    /**
     * Keys shared by the custom parameters, the page cache and the result map of saveRulesData.
     */
    private static final String META_TYPE = "metaType";
    private static final String VALUE = "value";
    private static final String KEY_BIZ_RULES = "bizRules";
    private static final String CONTEXT = "context";
    /**
     * Id of the tree node whose rules the main grid currently shows; saveRulesData files the
     * grid's rules under this id.
     */
    private static final String KEY_CURR_NODE_ID = "currNodeId";
    private static final String KEY_SUCCESS = "success";
    private static final String ERRORS = "errors";
    /**
     * Page-cache key for a JSON map from entity id to the edited rule maps of that entity; where
     * present it wins over all_biz_rules_cache, and mergeMetadata writes it back into the
     * metadata.
     */
    private static final String ENTITY_RULES_CACHEID = "entityRulesCacheId";

    /**
     * Page-cache key for the serialized root TreeNode; updateFocusNode and sendTreeSelectData
     * re-send it to the client.
     */
    private static final String ENTITY_TREE_NODE_CACHE = "entity_treeNode_cache";

    private static final String BOS_CUSTOM_DEVPORTAL_PLUGIN = "bos-custom-devportal-plugin";
    /**
     * Keys of the three grids and of the main-grid columns that hold the condition, its
     * description, the rule type and the trigger fields.
     */
    private static final String ENTRY_KEY = "entryentity";
    private static final String EXPRESSION = "Expression";
    private static final String PRE_DESCRIPTION = "predescription";
    private static final String PRECONDITION = "precondition";
    private static final String TRUE_ENTRY_KEY = "trueentryentity";
    private static final String FALSE_ENTRY_KEY = "falseentryentity";
    private static final String KEY_RULE_TYPE = "rule_type";
    private static final String PRE_TRIGGERFIELD = "triggerfield";

    /**
     * Capitalized forms are keys inside serialized rule and action maps, while the lower-case
     * forms are grid field keys; for example a rule's "Description" entry is shown in the
     * "description" column.
     */
    private static final String META_DESCRIPTION = "Description";
    private static final String META_PRECONDITION = "PreCondition";
    private static final String META_PRE_DESCRIPTION = "PreDescription";
    private static final String ENABLED = "enabled";
    private static final String META_ENABLED = "Enabled";
    private static final String META_TRUE_ACTIONS = "TrueActions";
    private static final String META_FALSE_ACTIONS = "FalseActions";
    private static final String META_SEQ = "Seq";
    private static final String ID = "id";
    private static final String META_ID = "Id";
    private static final String LOCK = "lock";
    private static final String RAISE_EVENT_TYPE = "RaiseEventType";

    /**
     * Buttons that lockEntryRowAndDeleteBtn enables or disables together; RULE_ADD is not in the
     * list because lockAddButton controls it on its own.
     */
    private static final String[] ITEM_BUTTON = new String[] { "up", "down", "delete", "trueadd", "trueup", "truedown",
            "trueupdate", "truedelete", "falseadd", "falseupdate", "falseup", "falsedown", "falsedelete" };

    /**
     * Page-cache key for the rule ids that RulesMetadataParser groups under "new" and "edit"; a
     * rule or action id in "new" gets ext type "1", one in "edit" gets "2", and any other gets
     * "3".
     */
    private static final String RULES_EXT_TYPE_CACHE = "rulesExtType";
    private static final Log log = LogFactory.getLog(RulesPlugin.class);
    /**
     * Parameters passed on to child dialogs: a two-entry "context" list, the form key, the meta
     * type and a custom-design flag. It is replaced as a whole in buildCustomParams.
     */
    private Map<String, Object> customParams = new LinkedHashMap<>();

    /**
     * Returns the live map, not a copy, so getFormShowParameter's change to the context list is
     * kept for later callers.
     */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /**
     * The custom parameters are built right after super.initialize, so the form metadata has to be
     * readable by then.
     */
    public void initialize() {
        super.initialize();
        buildCustomParams();
    }

    /**
     * Besides the toolbar buttons, RULE_PREDESCRIPTION and PRE_TRIGGERFIELD are registered so that
     * their grid-cell buttons open the condition and trigger-field dialogs through click.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[] { RULE_ADD, RULE_DELETE, RULE_UP, RULE_DOWN, TRUE_ADD, TRUE_DELETE, TRUE_UPDATE,
                TRUE_UP, TRUE_DOWN, FALSE_ADD, FALSE_DELETE, FALSE_UPDATE, FALSE_UP, FALSE_DOWN,
                RULE_PREDESCRIPTION, PRE_TRIGGERFIELD });
        // Row clicks from all three grids reach entryRowClick, but only the main grid's clicks are
        // handled there.
        EntryGrid ruleEntryGrid = this.getControl(ENTRY_KEY);
        ruleEntryGrid.addRowClickListener(this);
        EntryGrid trueEntryGrid = this.getControl(TRUE_ENTRY_KEY);
        trueEntryGrid.addRowClickListener(this);
        EntryGrid falseEntryGrid = this.getControl(FALSE_ENTRY_KEY);
        falseEntryGrid.addRowClickListener(this);
    }

    /**
     * 构建自定义参数
     */
    protected void buildCustomParams() {
        // Builds customParams and the per-entity baseline of rules from the serialized entity
        // metadata.
        FormMetadata formMetadata = getFormMetadata();
        EntityMetadata entityMetadata = formMetadata.getEntityMetadata();
        // The element type is taken from the class of the first metadata item, so Items must not
        // be empty.
        String elementType = entityMetadata.getItems().get(0).getClass().getSimpleName();
        String modelType = entityMetadata.getModelType();
        DomainModelType type = DomainModelTypeFactory.getDomainModelType(modelType, true);
        List<Property> props = type.getElementType(elementType).getProperties();
        Property rules = null;
        // Looks for a "Rules" property on that element type; without it the domain model cannot
        // hold business rules, so initialization stops with a localized error.
        for (Property prop : props) {
            if ("Rules".equals(prop.getPropertyName())) {
                rules = prop;
                break;
            }
        }
        if (rules == null) {
            throw new RuntimeException(
                    ResManager.getKDString("CusDevBizRulesPlugin_4", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
        }
        // The serializer is bound to the request language so the serialized names and descriptions
        // are in the user's language.
        MetadataSerializer ser = new MetadataSerializer(entityMetadata.getModelType());
        DomainModelBinder binder = (DomainModelBinder) ser.getBinder();
        binder.setLCId(RequestContext.get().getLang().toString());
        binder.setWriteInheritFlag(true);
        Map<String, Object> data = ser.serializeToMap(entityMetadata);
        // Items are indexed by Id in insertion order; if two items share an Id, the later one
        // wins.
        List<Map<String, Object>> items = (List) data.get("Items");
        Map<String, Map<String, Object>> itemMaps = new LinkedHashMap<>(items.size());
        for (Map<String, Object> it : items) {
            itemMaps.put(it.get("Id").toString(), it);
        }

        List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
        Map<String, List<Map<String, Object>>> allRules = new HashMap<>(entitys.size());
        // Each entity's serialized "Rules" list is stored under the entity id; an entity with no
        // rules maps to whatever the map holds for that key, possibly null.
        for (Entity<?, ?> entity : entitys) {

            Map<String, Object> item = ser.serializeToMap(entity);
            List<Map<String, Object>> value = (List) item.get("Rules");

            allRules.put(entity.getId(), value);
        }
        String valueStr = SerializationUtils.toJsonString(allRules);
        // all_biz_rules_cache is written only here, so it remains the rules as first loaded and
        // serves as the fallback when a node has no edited entry.
        this.getPageCache().put("all_biz_rules_cache", valueStr);
        // Context entry 0 lists every serialized entity item; entry 1 holds one marker map whose
        // _Type_ names the form ap.
        List<List<Map<String, Object>>> context = new ArrayList<>(2);
        List<Map<String, Object>> contextEntity = new ArrayList<>(itemMaps.values());
        List<Map<String, Object>> contextForm = new ArrayList<>(1);
        Map<String, Object> map = new LinkedHashMap<>(1);
        // Example: model type "BaseFormModel" gives "BasedataFormAp", and any other model type
        // gives "BillFormAp".
        String apType =
                "BaseFormModel".equals(modelType)
                        ? "BasedataFormAp"
                        : "BillFormAp";
        map.put("_Type_", apType);
        contextForm.add(map);

        context.add(contextEntity);
        context.add(contextForm);

        Map<String, Object> params = new LinkedHashMap<>();
        params.put(CONTEXT, context);
        Map<String, Object> formParams = new LinkedHashMap<>(3);
        formParams.put("formId", entityMetadata.getKey());
        params.put("form", formParams);
        params.put(META_TYPE, "entitymeta");
        params.put("isCustomDesign", "true");
        this.customParams = params;
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        // The order matters: initExtensible and markEditBizRules fill the lock and ext-type caches
        // that buildEntityTree reads while it renders the root's rules. The edit panel starts
        // hidden until a rule row is clicked.
        super.afterCreateNewData(e);
        initExtensible();
        markEditBizRules();
        buildEntityTree();
        setVisibleFlexPanel(false, true);
        // Records the current ISV in the "currentisv" field.
        getModel().setValue("currentisv", ISVService.getISVInfo().getId());
    }

    /**
     * Only for extension metadata (dev type "2"): finds which BizRule ids the stored designer data
     * marks as new or edited.
     */
    private void markEditBizRules() {
        EntityMetadata entityMetadata = getEntityMetadata();
        if (entityMetadata == null || !"2".equals(entityMetadata.getDevType())) {
            return;
        }
        Map<String, Set<String>> editRules = new HashMap<>(2);
        String entityId = entityMetadata.getId();
        if (entityId != null) {
            Map<String, Object> designerMetadata =
                    MetadataDao.loadDesignerMetadata(entityId, Lang.get().toString());
            if (designerMetadata != null) {
                DesignerMetas metas = new DesignerMetas();
                DesignerData designerData = new DesignerData();
                metas.setItems(designerData.getDesignerMeatadata(designerMetadata));
                String entitymeta = "";
                // If several DesignEntityMeta items are present, the data XML of the last one is
                // used.
                for (AbstractDesignMeta m : metas.getItems()) {
                    if (m instanceof DesignEntityMeta) {
                        entitymeta = ((DesignEntityMeta) m).getDataXml();
                    }
                }
                editRules = RulesMetadataParser.parseRuleIds(entitymeta, "BizRule");
            }
        }
        // The cache is written only when something was found, so readers fall back to empty id
        // lists and every row gets ext type "3".
        if (editRules != null && !editRules.isEmpty()) {
            this.getPageCache().put(RULES_EXT_TYPE_CACHE, SerializationUtils.toJsonString(editRules));
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        // Locks the inherited rows that have already been rendered, then the add button, then
        // pushes the tree to the client control.
        initEntry();
        lockAddButton();
        sendTreeSelectData();
    }

    private void sendTreeSelectData() {
        // Nothing is sent until buildEntityTree has cached the tree.
        String s = this.getPageCache().get(ENTITY_TREE_NODE_CACHE);
        if (StringUtils.isNotBlank(s)) {
            TreeNode root = (TreeNode) SerializationUtils.fromJsonString(s, TreeNode.class);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod("customcontrolap", "sendTreeData",
                    new Object[] { root });
        }
    }

    /**
     * Asks the client tree control to highlight the given node; customEvent calls it only after
     * the old node's rules have been saved.
     */
    private void selectTreeNode(String nodeId) {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod("customcontrolap", "selectTreeNode",
                new Object[] { nodeId });
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String key = e.getKey();
        String name = e.getEventName();
        if ("customcontrolap".equals(key) && "click".equals(name)) {
            String data = e.getEventArgs();
            Map<String, Object> dataMap = (Map) SerializationUtils.fromJsonString(data, Map.class);
            String nodeId = (String) dataMap.get(ID);
            String oldNodeId = this.getPageCache().get(KEY_CURR_NODE_ID);
            // With no current node there is nothing to save, and clicking the node already shown
            // changes nothing, so both cases return early.
            if (StringUtils.isBlank(oldNodeId)) {
                return;
            }
            if (nodeId.equals(oldNodeId)) {
                return;
            }
            Map<String, Object> result = saveRulesData();
            if (!(Boolean) result.get(KEY_SUCCESS)) {
                String errorInfo = (String) result.get(ERRORS);
                this.getView().showErrorNotification(errorInfo);
                return;
            } else {
                selectTreeNode(nodeId);
                setVisibleFlexPanel(false, true);
            }
            List<Map<String, Object>> bizrules = (List) result.get(KEY_BIZ_RULES);
            String rulesString = this.getPageCache().get(ENTITY_RULES_CACHEID);
            Map<String, List<Map<String, Object>>> rulesCache = new HashMap<>();
            if (StringUtils.isNotBlank(rulesString)) {
                rulesCache = (Map) SerializationUtils.fromJsonString(rulesString, Map.class);
            }
            // Like saveRulesData, this put also records an empty list, so a node emptied by the
            // user is still filed in the cache.
            rulesCache.put(oldNodeId, bizrules);
            this.getPageCache().put(ENTITY_RULES_CACHEID, SerializationUtils.toJsonString(rulesCache));
            // Runs while the grid still holds the old node's rows and KEY_CURR_NODE_ID still names
            // it, so the old node's rule count is the one refreshed.
            updateFocusNode();
            // The new node's rules come from the edited cache, or from the baseline when
            // renderRules finds nothing cached.
            renderRules(rulesCache.get(nodeId), nodeId);
            initEntry();
            this.getPageCache().put(KEY_CURR_NODE_ID, nodeId);
        }
    }

    /**
     * Makes the rows of locked inherited rules read-only after the main grid has been filled.
     */
    private void initEntry() {
        String lockRules = this.getPageCache().get(LOCK_RULES_CACHE);
        if (StringUtils.isNotBlank(lockRules)) {
            List<Integer> lockRows = new ArrayList<>(10);
            Map<String, Object> lockRuleIds = (Map) SerializationUtils.fromJsonString(lockRules, Map.class);
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRY_KEY);
            for (DynamicObject dynamicObject : dynamicObjects) {
                String ruleId = dynamicObject.getString(ID);
                // "seq" is 1-based while setEnable takes a 0-based row index, so seq 3 locks row
                // 2.
                Integer row = (Integer) dynamicObject.get("seq");
                // A row is locked only when its id is a key of the lock map and the stored value
                // equals LOCK; other lock types leave the row editable.
                for (String lockRuleId : lockRuleIds.keySet()) {
                    if (lockRuleId.equals(ruleId) && LOCK.equals(lockRuleIds.get(ruleId))) {
                        //锁定分录行
                        lockRows.add(row - 1);
                    }
                }
            }
            if (!lockRows.isEmpty()) {
                Integer[] integers = lockRows.toArray(new Integer[lockRows.size()]);
                int[] rows = Arrays.stream(integers).mapToInt(Integer::valueOf).toArray();
                for (int row : rows) {
                    // Only the descriptive and condition columns are disabled; the action columns
                    // and the grid buttons are handled by lockEntryRowAndDeleteBtn.
                    this.getView().setEnable(Boolean.FALSE, row, new String[] { DESCRIPTION, KEY_RULE_TYPE, ENABLED,
                            PRECONDITION, PRE_TRIGGERFIELD });
                }
                //条件的表达式按钮不锁定
                setEntryFieldSX(ENTRY_KEY, RULE_PREDESCRIPTION);
            }
        }
    }

    /**
     * Sets the editor property "sx" of one grid column to false through the client proxy;
     * initEntry uses it to keep the condition button usable on locked rows.
     */
    private void setEntryFieldSX(String entryKey, String fldKey) {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(entryKey, "setColEditorProp",
                new Object[] { fldKey, "sx", false });
    }

    /**
     * Disables adding rules when ExtensibleDao reports the BizRule add lock type as LOCK for this
     * entity; an empty item id asks about the collection, not one rule.
     */
    private void lockAddButton() {
        EntityMetadata entityMetadata = this.getFormMetadata().getEntityMetadata();
        if (entityMetadata == null) {
            return;
        }
        // The enum is converted with toString, so getExtLockType must return a value here.
        String addLockType = ExtensibleDao
                .getExtLockType(entityMetadata, "BizRule", entityMetadata.getModelType(),
                        entityMetadata.getMasterId(), "")
                .toString();
        if (LOCK.equals(addLockType)) {
            this.getView().setEnable(Boolean.FALSE, new String[] { RULE_ADD });
        }
    }

    /**
     * Caches the bill's ISV for new rows and actions. For extension metadata it also caches lock
     * types of the original entity's rules that belong to another ISV.
     */
    private void initExtensible() {
        AbstractMetadata metadata = this.getFormMetadata().getEntityMetadata();
        if (metadata == null) {
            return;
        }
        // billIsv is stored even for non-extension metadata, because addRule and closedCallBack
        // stamp it on every new rule and action.
        this.getPageCache().put("billIsv", metadata.getIsv());
        if (!"2".equals(metadata.getDevType())) {
            return;
        }
        List<String> isvList = DesignerUtils.ISV_LIST;
        EntityMetadata oriEntityMetadata = (EntityMetadata) ExtensibleDao
                .getBaseMetadata(metadata.getParentId(), MetaCategory.Entity);
        // The ISV of the original form stays empty when its form metadata cannot be read.
        String oirIsv = "";
        //获取原始单据的isv
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(metadata.getMasterId(),
                MetaCategory.Form);
        if (formMetadata != null) {
            oirIsv = formMetadata.getIsv();
        }
        // Rules are gathered from the original entity's entry entities and from its root entity;
        // other item kinds add none.
        List<EntityItem<?>> entityItems = oriEntityMetadata.getItems();
        List<BizRule> rules = new ArrayList<>(10);
        for (EntityItem entityItem : entityItems) {
            if (entityItem instanceof EntryEntity) {
                rules.addAll(((EntryEntity) entityItem).getRules());
            }
        }
        List<BizRule> rootEntityRules = oriEntityMetadata.getRootEntity().getRules();
        rules.addAll(rootEntityRules);
        Map<String, Object> rulesLockType = new HashMap<>(rules.size());
        for (BizRule rule : rules) {
            String ruleId = rule.getId();
            ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(metadata, "BizRule", metadata.getModelType(),
                    metadata.getParentId(), ruleId, oirIsv);
            // A rule is recorded only if its ISV is in DesignerUtils.ISV_LIST and differs from the
            // current metadata's ISV, so the extension's own rules never get a lock entry.
            if (isvList.contains(rule.getIsv())
                    && !StringUtils.equals(metadata.getIsv(), rule.getIsv())) {
                rulesLockType.put(ruleId, lockType.toString());
            }
        }
        // As with the ext-type cache, the lock cache is written only when it has entries, and
        // readers treat a missing value as "nothing locked".
        if (!rulesLockType.isEmpty()) {
            this.getPageCache().put(LOCK_RULES_CACHE, SerializationUtils.toJsonString(rulesLockType));
        }
    }

    /**
     * Shows the rules of one node. A missing list falls back to that node's baseline
     * from all_biz_rules_cache, and the grids are cleared even when both are empty.
     */
    private void renderRules(List<Map<String, Object>> value, String nodeId) {
        if (value == null) {
            String allRules = this.getPageCache().get("all_biz_rules_cache");
            if (StringUtils.isNotBlank(allRules)) {
                Map<String, List<Map<String, Object>>> values = (Map) SerializationUtils.fromJsonString(allRules, Map.class);
                List<Map<String, Object>> rule =
                        values.get(nodeId);
                if (rule != null && rule.size() > 0) {
                    value = rule;
                }
            }
        }
        clearRules();
        loadRules(value);
    }

    /**
     * Empties all three grids: first their in-memory collections, then the model's entry data.
     */
    private void clearRules() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_KEY);
        rows.clear();
        DynamicObjectCollection trueRows = this.getModel().getEntryEntity(TRUE_ENTRY_KEY);
        trueRows.clear();
        DynamicObjectCollection falseRows = this.getModel().getEntryEntity(FALSE_ENTRY_KEY);
        falseRows.clear();

        this.getModel().deleteEntryData(ENTRY_KEY);
        this.getModel().deleteEntryData(TRUE_ENTRY_KEY);
        this.getModel().deleteEntryData(FALSE_ENTRY_KEY);
    }

    /**
     * 初始化分录
     */
    private void initEntity(List<Map<String, Object>> trueList, String entityName, String ruleId, String ruleName,
            String expName, String retName) {
        // Fills one action grid with a row per action map; it does nothing when the layout has no
        // grid with this key.
        if (!isEntryGridExist(entityName)) {
            return;
        }
        for (Map<String, Object> stringObjectMap : trueList) {
            int rowKey = this.getModel().createNewEntryRow(entityName);
            // 适应历史表单没有【ActionType】字段，只有【actionType】插件
            Object actionType = stringObjectMap.get("ActionType");
            if (actionType == null) {
                actionType = stringObjectMap.get("actionType");
            }
            FormRuleActionType tempMetaData =
                    FormRuleActionTypeCache.geFormRuleActionType(actionType.toString());
            // When the action type is not in FormRuleActionTypeCache, the type id, description and
            // RET columns stay empty, but the expression, ext type and ISV columns are still
            // filled.
            if (tempMetaData != null) {
                this.getModel().setValue(ruleId, tempMetaData.getId(), rowKey);
                Object description = stringObjectMap.get(META_DESCRIPTION);
                if (description == null) {
                    description = stringObjectMap.get(DESCRIPTION);
                }
                this.getModel().setValue(ruleName, description == null ? "" : description.toString(), rowKey);
                Object ret = stringObjectMap.get("RET");
                if (ret == null) {
                    ret = stringObjectMap.get("ret");
                }
                this.getModel().setValue(retName, ret == null ? "" : ret.toString(),
                        rowKey);
            }
            // The whole action map is kept as JSON in the expression column; saveActions parses it
            // back and then overlays the description and RET columns.
            this.getModel().setValue(expName, SerializationUtils.toJsonString(stringObjectMap), rowKey);
            String actionId = (String) stringObjectMap.get(META_ID);
            // Ext type marks an action as new ("1"), edited ("2") or unchanged ("3"), using the
            // same cache and rule as renderRuleEntry.
            String extType = "";
            String cache = this.getPageCache().get(RULES_EXT_TYPE_CACHE);
            List<String> newActionIds = new ArrayList<>(10);
            List<String> editActionIds = new ArrayList<>(10);
            if (StringUtils.isNotBlank(cache)) {
                Map<String, List<String>> ruleExtTypeMap =
                        (Map) SerializationUtils.fromJsonString(cache, Map.class);
                newActionIds = ruleExtTypeMap.get("new");
                editActionIds = ruleExtTypeMap.get("edit");
            }
            if (newActionIds.contains(actionId)) {
                extType = "1";
            } else if (editActionIds.contains(actionId)) {
                extType = "2";
            } else {
                extType = "3";
            }
            // The target column is chosen by grid: "trueexttype" and "trueisv" for the true grid,
            // and the false columns for any other key.
            this.getModel().setValue(TRUE_ENTRY_KEY.equals(entityName) ? "trueexttype" : "falseexttype", extType,
                    rowKey);
            this.getModel().setValue(TRUE_ENTRY_KEY.equals(entityName) ? "trueisv" : "falseisv",
                    (String) stringObjectMap.get("IsvFlag"), rowKey);
        }
    }

    /**
     * 校验分录是否存在
     */
    private boolean isEntryGridExist(String entryKey) {
        // 获取分录控件对象
        EntryGrid falseEntryGrid = this.getControl(entryKey);
        return falseEntryGrid == null ? false : true;
    }

    /**
     * 构建树形节点
     */
    private void buildTreeNode(TreeNode parent, List<TreeNode> allNodes) {
        // Attaches each node whose parent id equals this node's id and recurses into it. Every
        // call scans the whole list, and a node whose parent id matches no node is left out of the
        // tree.
        List<TreeNode> children = new ArrayList<>();
        for (TreeNode node : allNodes) {
            if (node.getParentid().equals(parent.getId())) {
                children.add(node);
                buildTreeNode(node, allNodes);
            }
        }
        // Leaves keep no children list at all, not an empty one.
        if (!children.isEmpty()) {
            parent.setChildren(children);
        }
    }

    /**
     * 构建树
     */
    private void buildEntityTree() {
        // Builds the tree: the main entity is the root, and every other entity becomes an
        // "EntryEntity" node whose data carries its key and rule count.
        EntityMetadata entityMetadata = this.getFormMetadata().getEntityMetadata();
        MainEntity mainEntity = entityMetadata.getRootEntity();
        List<BizRule> rules = mainEntity.getRules();
        // The root's count always comes from the metadata rules, while child counts prefer the
        // edited cache; after the tree is sent, updateFocusNode corrects the count of the current
        // node.
        int count = rules == null ? 0 : rules.size();
        TreeNode root = new TreeNode();
        root.setId(mainEntity.getId());
        root.setText(mainEntity.getName().toString());
        // The empty parent id marks the root; buildTreeNode starts from it and never attaches it
        // as a child.
        root.setParentid("");
        root.setIsOpened(true);
        Map<String, Object> dataMap = new HashMap<>(2);
        // 传入表单标识
        dataMap.put("key", entityMetadata.getKey());
        // 用于显示数量
        dataMap.put("count", count);
        root.setData(dataMap);
        List<TreeNode> allNodes = new ArrayList<>(10);
        Map<String, Object> rulesMap = new HashMap<>(16);
        rulesMap.put(root.getId(), rules);
        allNodes.add(root);
        String entityRulesCache = this.getPageCache().get(ENTITY_RULES_CACHEID);
        Map<String, List<Map<String, Object>>> entityRules = new HashMap<>(1);
        if (StringUtils.isNotBlank(entityRulesCache)) {
            entityRules = (Map) SerializationUtils.fromJsonString(entityRulesCache, Map.class);
        }
        List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
        for (Entity<?, ?> entity : entitys) {
            if (entity instanceof MainEntity) {
                continue;
            }
            TreeNode node = new TreeNode();
            node.setId(entity.getId());

            int bizRuleSize = 0;
            Object itemRules;
            // For example, if the cache holds three rules for an entry entity whose metadata has
            // one, the node shows 3.
            if (!entityRules.isEmpty() && entityRules.get(entity.getId()) != null) {
                bizRuleSize = entityRules.get(entity.getId()).size();
                itemRules = entityRules.get(entity.getId());
            } else {
                itemRules = entity.getRules();
                if (itemRules != null) {
                    bizRuleSize = entity.getRules().size();
                }
            }
            node.setText(entity.getName() == null ? "" : entity.getName().toString());
            // Entities without a parent id are placed directly under the root.
            node.setParentid(StringUtils.isBlank(entity.getParentId()) ? mainEntity.getId() : entity.getParentId());
            node.setIsOpened(true);
            node.setType("EntryEntity");
            Map<String, Object> nodeDataMap = new HashMap<>(2);
            // 传入分录标识
            nodeDataMap.put("key", entity.getKey());
            // 用于显示数量
            nodeDataMap.put("count", bizRuleSize);
            node.setData(nodeDataMap);
            allNodes.add(node);
            rulesMap.put(entity.getId(), itemRules);
        }
        buildTreeNode(root, allNodes);
        // rulesMap mixes BizRule lists taken from the metadata with cached rule maps, depending on
        // where each node's rules came from.
        this.getPageCache().put("biz_rules_mapping_cahce", SerializationUtils.toJsonString(rulesMap));
        this.getPageCache().put(ENTITY_TREE_NODE_CACHE, SerializationUtils.toJsonString(root));
        // The current node is reset to the root; preReFocusPage restores the previous node
        // afterwards.
        this.getPageCache().put(KEY_CURR_NODE_ID, root.getId());
        // "formId" holds the entity metadata id; getFormShowParameter compares the current node id
        // against it.
        this.getPageCache().put("formId", entityMetadata.getId());
        // The root's rules are loaded only when its metadata has rules. The edited cache is
        // preferred, then the baseline.
        if (count > 0) {
            List<Map<String, Object>> rule =
                    (List<Map<String, Object>>)entityRules.get(root.getId());
            if (rule == null) {
                String allRules = this.getPageCache().get("all_biz_rules_cache");
                if (StringUtils.isNotBlank(allRules)) {
                    Map<String, List<Map<String, Object>>> values = (Map) SerializationUtils.fromJsonString(allRules, Map.class);
                    rule = values.get(root.getId());
                }
            }
            loadRules(rule);
        }
    }

    /**
     * Sorts in place by Seq and renders. A null or empty list leaves the grid untouched.
     */
    private void loadRules(List<Map<String, Object>> rules) {
        if (rules == null || rules.isEmpty()) {
            return;
        }
        orderRules(rules);
        renderRuleEntry(rules);
    }

    private void renderRuleEntry(List<Map<String, Object>> allRules) {
        // The row property set is read before the grid is cleared, so the column checks below
        // follow the grid's layout.
        DataEntityPropertyCollection props = this.getModel().getEntryEntity(ENTRY_KEY)
                .getDynamicObjectType().getProperties();
        Map<String, Object> lockRuleIds = getLockRuleIds();
        clearRules();
        // For example, with the cache {"new":["a"],"edit":["b"]}, rule "a" gets exttype "1", "b"
        // gets "2", and every other rule gets "3".
        String cache = this.getPageCache().get(RULES_EXT_TYPE_CACHE);
        List<String> newRuleIds = new ArrayList<>(10);
        List<String> editRuleIds = new ArrayList<>(10);
        if (StringUtils.isNotBlank(cache)) {
            Map<String, List<String>> ruleExtTypeMap =
                    (Map) SerializationUtils.fromJsonString(cache, Map.class);
            newRuleIds = ruleExtTypeMap.get("new");
            editRuleIds = ruleExtTypeMap.get("edit");
        }
        String extType = "";
        for (Map<String, Object> rule : allRules) {
            int rowKey = this.getModel().createNewEntryRow(ENTRY_KEY);
            // Ids and lock flags are written only when the model has an "id" field.
            if (this.getModel().getProperty(ID) != null) {
                renderId(rule, rowKey, lockRuleIds);
            }
            String ruleId = (String) rule.get(META_ID);
            if (newRuleIds.contains(ruleId)) {
                extType = "1";
            } else if (editRuleIds.contains(ruleId)) {
                extType = "2";
            } else {
                extType = "3";
            }
            this.getModel().setValue("exttype", extType, rowKey);
            // The description and trigger-field columns are optional in the layout, so they are
            // set only when present.
            if (props.get(DESCRIPTION) != null) {
                this.getModel().setValue(DESCRIPTION, rule.get(META_DESCRIPTION), rowKey);
            }
            this.getModel().setValue(PRE_DESCRIPTION, rule.get(META_PRE_DESCRIPTION), rowKey);
            if (props.get(PRE_TRIGGERFIELD) != null) {
                this.getModel().setValue(PRE_TRIGGERFIELD, rule.get("TriggerField"), rowKey);
            }
            if (props.get(ENABLED) != null) {
                // A rule without "Enabled" is shown as enabled.
                this.getModel().setValue(ENABLED, rule.get(META_ENABLED) == null ? true : rule.get(META_ENABLED), rowKey);
            }
            this.getModel().setValue("isv", rule.get("IsvFlag"), rowKey);
            renderFormRule(rule, rowKey);
        }
    }

    /**
     * Copies the condition and the action lists onto the row. A missing list is stored as "[]", so
     * selectRule always has valid JSON to parse.
     */
    private void renderFormRule(Map<String, Object> rule, int rowKey) {
        this.getModel().setValue(PRECONDITION, rule.get(META_PRECONDITION), rowKey);
        this.getModel().setValue(TRUE_ACTIONS,
                rule.get(META_TRUE_ACTIONS) == null ? "[]"
                        : SerializationUtils.toJsonString(rule.get(META_TRUE_ACTIONS)),
                rowKey);
        // The false actions are written only when the page's data entity has a false-action entry.
        if (this.getModel().getDataEntityType().getProperties()
                .get(FALSE_ENTRY_KEY) != null) {
            this.getModel().setValue(FALSE_ACTIONS,
                    rule.get(META_FALSE_ACTIONS) == null ? "[]"
                            : SerializationUtils.toJsonString(rule.get(META_FALSE_ACTIONS)),
                    rowKey);
        }
    }

    /**
     * Returns the parsed lock map, or an empty map when no lock cache was written.
     */
    private Map<String, Object> getLockRuleIds() {
        String lockRules = this.getPageCache().get(LOCK_RULES_CACHE);
        Map<String, Object> lockRuleIds = new HashMap<>(16);
        if (StringUtils.isNotBlank(lockRules)) {
            lockRuleIds = (Map) SerializationUtils.fromJsonString(lockRules, Map.class);
        }
        return lockRuleIds;
    }

    /**
     * Writes the rule id and, for rules in the lock map, the lock flag: true when the stored type
     * equals LOCK, otherwise false. Rules not in the map keep the column's default.
     */
    private void renderId(Map<String, Object> rule, int rowKey, Map<String, Object> lockRuleIds) {
        String ruleId = (String) rule.get(META_ID);
        this.getModel().setValue(ID, ruleId, rowKey);
        if (lockRuleIds.containsKey(ruleId)) {
            // lock属性可能不存在
            DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRY_KEY);
            boolean hasIsLockProp = doc.getDynamicObjectType().getProperties().containsKey(LOCK);
            if (hasIsLockProp) {
                if (LOCK.equals(lockRuleIds.get(ruleId))) {
                    this.getModel().setValue(LOCK, true, rowKey);
                } else {
                    this.getModel().setValue(LOCK, false, rowKey);
                }
            }
        }
    }

    /**
     * Orders rules by their integer "Seq", for example Seq 2 then 1 becomes 1 then 2. Any pair
     * where either map lacks Seq compares as equal, and Collections.sort is stable, so such rules
     * keep their order relative to each other.
     */
    private void orderRules(List<Map<String, Object>> allRules) {
        Collections.sort(allRules, (o1, o2) -> {
            if (o1.containsKey(META_SEQ) && o2.containsKey(META_SEQ)) {
                Integer s1 = (Integer) o1.get(META_SEQ);
                Integer s2 = (Integer) o2.get(META_SEQ);
                return Integer.compare(s1, s2);
            }
            return 0;
        });
    }

    /**
     * Toolbar and cell-button dispatch. The dialog buttons are handled first; then every key
     * except add requires a focused main row.
     */
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        processClickEvent(key);
        EntryGrid entryGrid = this.getControl(ENTRY_KEY);
        int index = entryGrid.getEntryState().getFocusRow();
        int count = this.getModel().getEntryRowCount(ENTRY_KEY);
        // Example: with two rules and no focused row, index is -1, so "down" only shows the
        // select-a-row tip.
        if (!RULE_ADD.equals(key)) {
            // 当前节点下没有一条实体规则或当前未选择任何实体规则的时候，提示 请选择一条数据！
            if (count < 1 || index < 0) {
                this.getView().showTipNotification(ResManager.getKDString("CusDevBizRulesPlugin_0", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
                return;
            }
        }
        switch (key) {
            case RULE_ADD:
                addRule();
                break;
            case TRUE_ADD:
            case FALSE_ADD:
                ruleAdd(key);
                break;
            case RULE_DELETE:
                /* 实体删除 */
                delete();
                break;
            // After an action row is deleted or moved, saveActions is called with an empty map and
            // a key without "&", so the whole action grid is re-serialized into the focused rule.
            case TRUE_DELETE:
                /* 明细删除 */
                delete(TRUE_ENTRY_KEY);
                saveActions(key, TRUE_ENTRY_KEY, new HashMap(16), TRUE_ACTIONS, TRUE_RULE_NAME, TRUE_EXPRESSION,
                        TRUE_RAISE_EVENT_TYPE);
                break;
            case FALSE_DELETE:
                /* 明细删除 */
                delete(FALSE_ENTRY_KEY);
                saveActions(key, FALSE_ENTRY_KEY, new HashMap(16), FALSE_ACTIONS, FALSE_RULE_NAME,
                        FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE);
                break;
            // The literal "false" means editing from the toolbar never passes the lock flag,
            // unlike a double click.
            case TRUE_UPDATE:
                /* 明细编辑 */
                ruleUpdate(key, TRUE_ENTRY_KEY, TRUE_RULE_NAME, TRUE_RULE_ID, TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE,
                        "false");
                break;
            case FALSE_UPDATE:
                /* 明细编辑 */
                ruleUpdate(key, FALSE_ENTRY_KEY, FALSE_RULE_NAME, FALSE_RULE_ID, FALSE_EXPRESSION,
                        FALSE_RAISE_EVENT_TYPE, "false");
                break;
            case RULE_UP:
                /* 实体上移 */
                up(ENTRY_KEY);
                // After a move, the actions of the row that is now selected are reloaded.
                selectRowAfterMove(ENTRY_KEY);
                break;
            case TRUE_UP:
                /* 明细上移 */
                up(TRUE_ENTRY_KEY);
                saveActions(key, TRUE_ENTRY_KEY, new HashMap(16), TRUE_ACTIONS, TRUE_RULE_NAME, TRUE_EXPRESSION,
                        TRUE_RAISE_EVENT_TYPE);
                break;
            case FALSE_UP:
                /* 明细上移 */
                up(FALSE_ENTRY_KEY);
                saveActions(key, FALSE_ENTRY_KEY, new HashMap(16), FALSE_ACTIONS, FALSE_RULE_NAME, FALSE_EXPRESSION,
                        FALSE_RAISE_EVENT_TYPE);
                break;
            case RULE_DOWN:
                /* 实体下移 */
                down(ENTRY_KEY);
                selectRowAfterMove(ENTRY_KEY);
                break;
            case TRUE_DOWN:
                /* 明细下移 */
                down(TRUE_ENTRY_KEY);
                saveActions(key, TRUE_ENTRY_KEY, new HashMap(16), TRUE_ACTIONS, TRUE_RULE_NAME, TRUE_EXPRESSION,
                        TRUE_RAISE_EVENT_TYPE);
                break;
            case FALSE_DOWN:
                /* 明细下移 */
                down(FALSE_ENTRY_KEY);
                saveActions(key, FALSE_ENTRY_KEY, new HashMap(16), FALSE_ACTIONS, FALSE_RULE_NAME, FALSE_EXPRESSION,
                        FALSE_RAISE_EVENT_TYPE);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the condition dialog or the trigger-field dialog.
     */
    private void processClickEvent(String key) {
        if (RULE_PREDESCRIPTION.equals(key)) {
            ruleCondition();
        } else if (PRE_TRIGGERFIELD.equals(key)) {
            showTriggerFieldConfig();
        }
    }

    /**
     * Reads the first selected row of the grid, so at least one row must be selected when this is
     * called.
     */
    private void selectRowAfterMove(String entryKey) {
        AbstractGrid grid = this.getView().getControl(entryKey);
        int[] rowsIndex = grid.getEntryState().getSelectedRows();
        selectRowEvent(rowsIndex[0]);
    }

    /**
     * Opens the trigger-field dialog for the focused rule row. The callback id
     * "triggerfield&<row>" tells closedCallBack which row receives the result.
     */
    private void showTriggerFieldConfig() {
        FormShowParameter parameter = new FormShowParameter();
        AbstractGrid entryGrid = this.getView().getControl(ENTRY_KEY);
        int entrySelRow = entryGrid.getEntryState().getFocusRow();
        Map<String, Object> clientParams = this.getCustomParams();
        parameter.setFormId("ide_triggerfield");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, PRE_TRIGGERFIELD + "&" + entrySelRow));
        parameter.setCustomParam(VALUE, this.getModel().getValue(PRE_TRIGGERFIELD, entrySelRow));
        if (!clientParams.isEmpty()) {
            List<List<Map<String, Object>>> contextList =
                    (List) clientParams.get(CONTEXT);
            // Only the entity context, entry 0, is passed here, not the form marker.
            parameter.setCustomParam(CONTEXT, contextList.get(0));
            parameter.setCustomParam(META_TYPE, clientParams.get(META_TYPE));
        }
        parameter.setCustomParam("ruleFormId",
                this.getPageCache().get("formId"));
        this.getView().showForm(parameter);
    }

    /**
     * 保存
     */
    protected Map<String, Object> saveRulesData() {
        /* 当个实体规则 */
        List<Map<String, Object>> ruleMapList = new ArrayList<>();
        // Turns the main grid into rule maps and validates them. It stops at the first invalid row
        // and reports that row's seq.
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_KEY);
        int mustInput = -1;
        Map result = new HashMap(16);
        result.put(KEY_SUCCESS, true);
        // Default message fragment for an invalid row; it is replaced by the second fragment when
        // the row has a description.
        String mustContext = ResManager.getKDString("CusDevBizRulesPlugin_1", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]);

        for (DynamicObject obj : collection) {
            Map<String, Object> map = new HashMap<>();
            Object trueactions = obj.get(TRUE_ACTIONS);
            // The action JSON text is parsed back into a list so the saved rule holds structured
            // actions, not strings.
            if (!StringUtils.isBlank(trueactions)) {
                map.put(META_TRUE_ACTIONS, SerializationUtils
                        .fromJsonString(obj.get("trueactions").toString(), List.class));
            }
            if (obj.get(PRE_TRIGGERFIELD) != null) {
                map.put("TriggerField", obj.get(PRE_TRIGGERFIELD));
            }
            // 如果action插件没有false规则，就不封装json
            if (obj.getDataEntityType().getProperties().get(FALSE_ACTIONS) != null) {
                Object falseactions = obj.get(FALSE_ACTIONS);
                if (!StringUtils.isBlank(falseactions)) {
                    map.put(META_FALSE_ACTIONS, SerializationUtils
                            .fromJsonString(obj.get("falseactions").toString(), List.class));
                }
            }

            // A row is valid when its condition description is not blank and, if the layout has a
            // description column, the description is not blank either.
            if ((obj.getDataEntityType().getProperties().get(DESCRIPTION) == null
                    || !StringUtils.isBlank(obj.get(DESCRIPTION)))
                    && !StringUtils
                    .isBlank(obj.get(PRE_DESCRIPTION))) {
                if (obj.getDataEntityType().getProperties().get(DESCRIPTION) != null) {
                    map.put(META_DESCRIPTION, obj.get(DESCRIPTION));
                }
                if (this.getModel().getProperty(ID) != null) {
                    String id = (String) obj.get(ID);
                    // Rows without an id get a new Uuid16 in the saved map.
                    if (StringUtils.isEmpty(id)) {
                        id = Uuid16.create().toString();
                    }
                    map.put(META_ID, id);
                }
                map.put(META_PRECONDITION, obj.get(PRECONDITION));
                map.put(META_PRE_DESCRIPTION, obj.get(PRE_DESCRIPTION));
                // When the row type has no "enabled" property, the rule is always saved as
                // enabled.
                if (obj.getDataEntityType().getProperties().get(ENABLED) != null) {
                    map.put(META_ENABLED, obj.get(ENABLED) == null ? true : obj.get(ENABLED));
                } else {
                    map.put(META_ENABLED, true);
                }
                map.put("IsvFlag", obj.get("isv"));
                ruleMapList.add(map);
                continue;
            }
            // If the description is filled, the row failed on the missing condition, so the second
            // message fragment is chosen.
            if (obj.getDataEntityType().getProperties().get(DESCRIPTION) != null
                    && !StringUtils.isBlank(obj.get(DESCRIPTION))) {
                mustContext =
                        ResManager.getKDString("CusDevBizRulesPlugin_2", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]);
            }
            // Example: when the third row lacks a condition, mustInput becomes 3, and the loop
            // stops without checking later rows.
            mustInput = obj.getInt("seq");
            break;
        }
        if (mustInput > -1) {
            result.put(KEY_SUCCESS, false);
            // The localized pattern receives the row's seq and the chosen fragment.
            result.put(ERRORS, String
                    .format(ResManager.getKDString("CusDevBizRulesPlugin_3", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]),
                            mustInput, mustContext));
            return result;
        }
        // On success the rules go into the result and into the cache under the current node, even
        // when the list is empty.
        result.put(KEY_BIZ_RULES, ruleMapList);
        String rulesString = this.getPageCache().get(ENTITY_RULES_CACHEID);
        Map<String, List<Map<String, Object>>> rulesCache = new HashMap();
        String currNodeId = this.getPageCache().get(KEY_CURR_NODE_ID);
        if (StringUtils.isNotBlank(rulesString)) {
            rulesCache = (Map) SerializationUtils.fromJsonString(rulesString, Map.class);
        }
        rulesCache.put(currNodeId, ruleMapList);
        this.getPageCache().put(ENTITY_RULES_CACHEID, SerializationUtils.toJsonString(rulesCache));
        return result;
    }

    /**
     * Opens the condition designer for the focused rule. closedCallBack recognizes the
     * "predescription&<row>" callback id.
     */
    protected void ruleCondition() {
        FormShowParameter showParameter = getFormShowParameter(RULE_PREDESCRIPTION);

        this.getView().showForm(showParameter);
    }

    /**
     * Builds the condition-designer parameters from the focused row's current description and
     * condition, so the dialog opens pre-filled.
     */
    protected FormShowParameter getFormShowParameter(String condition) {
        AbstractGrid entryGrid = this.getView().getControl(ENTRY_KEY);
        int entrySelRow = entryGrid.getEntryState().getFocusRow();
        Map<String, Object> clientParams = this.getCustomParams();
        Map<String, Object> para = new HashMap();
        Map<String, Object> currentPreDate = new HashMap();
        currentPreDate.put("RuleDescription", this.getModel().getValue(PRE_DESCRIPTION, entrySelRow));
        currentPreDate.put("RuleCondition", this.getModel().getValue(PRECONDITION, entrySelRow));
        para.put("formId", "ide_preconditiondesign");

        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, condition + "&" + entrySelRow));
        showParameter.setCustomParam(VALUE, currentPreDate);
        List<List<Map<String, Object>>> context =
                (List) clientParams.get(CONTEXT);
        /* 设置第二个上下文，缺少系统变量，附加上 */
        if (context != null) {
            // Replaces context entry 1 with an EntryEntity marker. The list belongs to
            // customParams, so the change stays for later calls and the size stays two.
            context.remove(1);
            List<Map<String, Object>> contextForm = new ArrayList<>(1);
            Map<String, Object> map = new LinkedHashMap<>(1);
            map.put("_Type_", "EntryEntity");
            contextForm.add(map);
            context.add(contextForm);
        }
        showParameter.setCustomParam(CONTEXT, clientParams.get(CONTEXT));
        showParameter.setCustomParam(META_TYPE, clientParams.get(META_TYPE));
        showParameter.setCustomParam("ruleFormId",
                this.getView().getFormShowParameter().getFormId());
        String focusNodeId = this.getPageCache().get(KEY_CURR_NODE_ID);
        // "itemId" is sent only when the current node is not the id cached under "formId".
        if (focusNodeId != null
                && !focusNodeId.equals(this.getPageCache().get("formId"))) {
            showParameter.setCustomParam("itemId", focusNodeId);
        }
        showParameter.setCustomParam("isCustomDesign", "true");
        // Passes the lock state recorded by the last main-row click; it is null if no row has been
        // clicked yet.
        String isLockEntryRowDoubleClick =
                this.getPageCache().get("isLockEntryRowDoubleClick");
        showParameter.setCustomParam("isLock", isLockEntryRowDoubleClick);

        return showParameter;
    }

    /**
     * 规则上移
     */
    private void up(String entryKey) {
        // Moves the selected rows of a grid up by one. The first row cannot move, and in the main
        // grid no row may move above a locked row.
        AbstractGrid grid = this.getView().getControl(entryKey);
        if (grid == null) {
            return;
        }
        int[] rowsIndex = grid.getEntryState().getSelectedRows();
        if (rowsIndex.length < 1 || rowsIndex[0] < 0) {
            this.getView().showTipNotification(ResManager.getKDString("CusDevBizRulesPlugin_0", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        if (rowsIndex.length > 0 && rowsIndex[0] == 0) {
            this.getView().showTipNotification(ResManager
                    .getKDString("CusDevBizRulesPlugin_5", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]), 1000);
            return;
        }
        if (ENTRY_KEY.equals(entryKey)) {
            DynamicObjectCollection doc = this.getModel().getEntryEntity(entryKey);
            boolean hasIsLockProp = doc.getDynamicObjectType().getProperties().containsKey(LOCK);
            if (hasIsLockProp) {
                // Only the row above the first selected row is checked, and its lock value must be
                // a non-null Boolean.
                boolean canUp = (boolean) this.getModel().getValue(LOCK, rowsIndex[0] - 1);
                //上一行是锁行(继承的)时，禁止上移到该行
                if (canUp) {
                    this.getView().showTipNotification(ResManager
                            .getKDString("CusDevBizRulesPlugin_6", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]), 1000);
                    return;
                }
            }
        }
        // All selected rows are passed to the model, though only the first one was checked.
        this.getModel().moveEntryRowsUp(entryKey, rowsIndex);
    }

    /**
     * 规则下移
     */
    private void down(String entryKey) {
        // Moves the selected rows down by one. For example, with 5 rows, selecting row 4 is
        // refused as the last row, and in the main grid a locked row 5 also blocks moving row 4.
        AbstractGrid grid = this.getView().getControl(entryKey);
        if (grid == null) {
            return;
        }
        int[] rowsIndex = grid.getEntryState().getSelectedRows();
        int rowLength = this.getModel().getEntryRowCount(entryKey);
        if (rowsIndex.length < 1 || rowLength <= 0) {
            this.getView().showTipNotification(ResManager.getKDString("CusDevBizRulesPlugin_0", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]), 1000);
            return;
        }
        if (rowsIndex.length > 0 && rowsIndex[0] == rowLength - 1) {
            this.getView().showTipNotification(ResManager
                    .getKDString("CusDevBizRulesPlugin_7", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]), 1000);
            return;
        }
        if (ENTRY_KEY.equals(entryKey)) {
            DynamicObjectCollection doc = this.getModel().getEntryEntity(entryKey);
            boolean hasIsLockProp = doc.getDynamicObjectType().getProperties().containsKey(LOCK);
            if (hasIsLockProp) {
                boolean canUp = (boolean) this.getModel().getValue(LOCK, rowsIndex[0] + 1);
                //下一行是锁行(继承的)时，禁止下移到该行
                if (canUp) {
                    this.getView().showTipNotification(ResManager
                            .getKDString("CusDevBizRulesPlugin_8", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]), 1000);
                    return;
                }
            }
        }
        this.getModel().moveEntryRowsDown(entryKey, rowsIndex);
    }

    /**
     * 规则编辑
     */
    protected void ruleUpdate(String update, String entryKey, String ruleName, String ruleId, String expression,
            String ret, String isLock) {
        // Opens the action editor for the focused row of the given action grid. The callback id
        // "<update>&<row>", for example "trueupdate&2", routes the result back to that row.
        Map<String, Object> currentRow = new HashMap();
        AbstractGrid grid = this.getView().getControl(entryKey);
        if (grid == null) {
            return;
        }
        int selectRows = grid.getEntryState().getFocusRow();
        int count = this.getModel().getEntryRowCount(entryKey);
        // 当前节点下没有一条实体规则或当前未选择任何实体规则的时候，提示 请选择一条数据！
        if (selectRows <= -1 || count <= 0) {
            this.getView().showTipNotification(ResManager
                    .getKDString("CusDevBizRulesPlugin_0", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        IDataModel rowData = this.getModel();
        if (rowData == null) {
            this.getView().showTipNotification(ResManager
                    .getKDString("CusDevBizRulesPlugin_0", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        // The editor receives the row's description, type id, raw JSON and RET under fixed keys.
        currentRow.put("RuleName", rowData.getValue(ruleName, selectRows));
        currentRow.put("RuleId", rowData.getValue(ruleId, selectRows));
        currentRow.put("Expression", rowData.getValue(expression, selectRows));
        currentRow.put("RET", rowData.getValue(ret, selectRows));

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_serviceedit");
        parameter.setCustomParam(VALUE, currentRow);
        parameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
        parameter.setCloseCallBack(new CloseCallBack(this, update + "&" + selectRows));
        // Adds the current node and the entity context before the hook setFromTag runs.
        attachParameter(parameter);
        parameter.setCustomParam(META_TYPE, "entitymeta");
        parameter.setCustomParam("serviceType", 1);
        setFromTag(parameter);
        // Only the exact text "true" passes the lock flag on.
        if ("true".equals(isLock)) {
            //如果是锁定行，点击把锁行传入到编辑页面控制字段锁定
            parameter.setCustomParam("isLock", isLock);
        }
        this.getView().showForm(parameter);
    }

    /**
     * Rebuilds the action list of one grid and stores it as JSON in actionKey on the focused main
     * row. When key carries "&<row>", that row is taken from the dialog result instead of the
     * grid.
     */
    void saveActions(String key, String actionEntryKey, Map<String, Object> ruleMap, String actionKey, String ruleName,
            String expression, String ret) {
        List<Map<String, Object>> actionList = new ArrayList<>();
        EntryGrid entryGrid = this.getControl(ENTRY_KEY);
        if (entryGrid == null) {
            return;
        }
        // A Seq of i + 1 is added to FormulaAction entries only on the "ide_rules" form. For
        // example, a formula action in the third row gets Seq 3.
        boolean order = supportSortActionBySeq();
        // The target rule is whichever main row has focus at this moment.
        int entryIndex = entryGrid.getEntryState().getFocusRow();
        int rowCount = this.getModel().getEntryRowCount(actionEntryKey);
        for (int i = 0; i < rowCount; i++) { // 没有表达式的行不封装json
            Map<String, Object> trueMap;
            DynamicObject trueObj = this.getModel().getEntryRowEntity(actionEntryKey, i);
            if (key.split("&").length > 1) {
                // Example: "trueupdate&1" over three rows takes rows 0 and 2 from their expression
                // columns and row 1 from saveColumnData.
                int rowKey = Integer.parseInt(key.split("&")[1]);
                if (i == rowKey) {
                    Map<String, Object> data = saveColumnData(ruleMap);
                    if (order && isFormulaAction(data)) {
                        data.put(META_SEQ, i + 1);
                    }
                    actionList.add(data);
                    continue;
                }
            }
            Object trueactions = trueObj.get(expression);
            // Rows with no stored expression are left out of the saved list.
            if (!StringUtils.isBlank(trueactions)) {
                trueMap = (Map) SerializationUtils
                        .fromJsonString(trueactions.toString(), Map.class);
            } else {
                continue;
            }
            // Edited description and RET columns override the values inside the stored JSON.
            if (!StringUtils.isBlank(trueObj.get(ruleName))) {
                trueMap.put(META_DESCRIPTION, trueObj.get(ruleName));
            }
            if (!StringUtils.isBlank(trueObj.get(ret))) {
                trueMap.put("RET", trueObj.get(ret));
            }
            // isvflag
            if (TRUE_ACTIONS.equals(actionKey)) {
                trueMap.put("IsvFlag", this.getModel().getValue("trueisv", i));
            } else if (FALSE_ACTIONS.equals(actionKey)) {
                trueMap.put("IsvFlag", this.getModel().getValue("falseisv", i));
            }
            if (order && isFormulaAction(trueMap)) {
                trueMap.put(META_SEQ, i + 1);
            }
            actionList.add(trueMap);
        }
        this.getModel().setValue(actionKey, SerializationUtils.toJsonString(actionList), entryIndex);
    }

    /**
     * Tells whether an action map's "_Type_" is "FormulaAction"; a null map or a missing type
     * gives false.
     */
    private boolean isFormulaAction(Map<String, Object> ruleMap) {
        if (ruleMap == null) {
            return false;
        }
        return "FormulaAction".equals(ruleMap.getOrDefault("_Type_", "").toString());
    }

    /**
     * Turns a dialog result into an action map. It parses "Expression", then overlays
     * "Description" and, under "RET", "RaiseEventType". It returns null when there is no
     * expression.
     */
    private Map<String, Object> saveColumnData(Map<String, Object> ruleMap) {
        Object actions = ruleMap.get(EXPRESSION);
        Map<String, Object> actionMap = null;
        if (!StringUtils.isBlank(actions)) {
            actionMap = (Map) SerializationUtils.fromJsonString(actions.toString(), Map.class);
            if (!StringUtils.isBlank(ruleMap.get(META_DESCRIPTION))) {
                actionMap.put(META_DESCRIPTION, ruleMap.get(META_DESCRIPTION));
            }
            if (!StringUtils.isBlank(ruleMap.get(RAISE_EVENT_TYPE))) {
                actionMap.put("RET", ruleMap.get(RAISE_EVENT_TYPE));
            }
        }
        return actionMap;
    }

    /**
     * Seq numbering of formula actions applies only when this page's form id is "ide_rules"; the
     * method is protected, so subclasses can override it.
     */
    protected boolean supportSortActionBySeq() {
        return "ide_rules".equals(this.getView().getFormShowParameter().getFormId());
    }

    /**
     * 规则删除
     */
    protected void delete(String entryKey) {
        AbstractGrid grid = this.getView().getControl(entryKey);
        int[] selectRows = grid.getEntryState().getSelectedRows();
        if (selectRows != null && selectRows.length > 0) {
            this.getModel().deleteEntryRows(entryKey, selectRows);
        } else {
            this.getView().showTipNotification(
                    ResManager.getKDString("CusDevBizRulesPlugin_0", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
        }
    }

    /**
     * Deletes the selected rules. The action grids are cleared first because they show the actions
     * of the rule being removed.
     */
    protected void delete() {
        EntryGrid grid = this.getControl(ENTRY_KEY);
        int[] selectRows = grid.getEntryState().getSelectedRows();
        if (selectRows != null && selectRows.length > 0) {
            this.getModel().deleteEntryData(TRUE_ENTRY_KEY);
            if (this.isEntryGridExist(FALSE_ENTRY_KEY)) {
                this.getModel().deleteEntryData(FALSE_ENTRY_KEY);
            }
            this.getModel().deleteEntryRows(ENTRY_KEY, selectRows);
        } else {
            this.getView().showTipNotification(ResManager
                    .getKDString("CusDevBizRulesPlugin_0", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
        }
        // Focus then moves to the last remaining row. For example, with 4 rows left, row 3's
        // actions are loaded, and the lock state is applied to the first row the grid reports as
        // selected.
        int count = this.getModel().getEntryRowCount(ENTRY_KEY);
        if (count > 0) {
            selectRowEvent(--count);
            int[] newSelectRows = grid.getEntryState().getSelectedRows();
            if (newSelectRows != null && newSelectRows.length != 0) {
                int index = newSelectRows[0];
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_KEY);
                DynamicObject dynamicObject = (DynamicObject) entryEntity.get(index);
                String currentRuleId = (String) dynamicObject.get(ID);
                lockEntryRowAndDeleteBtn(currentRuleId, grid, index);
            }
        }
        // Refreshes the current node's rule count after the deletion.
        updateFocusNode();
    }

    /**
     * 焦点行变化事件
     */
    private void selectRowEvent(int rowIndex) {
        // A negative index means no row, so the action grids are left as they are.
        if (rowIndex < 0) {
            return;
        }
        selectRule(rowIndex);
    }

    /**
     * Reloads both action grids from the JSON columns of one main row. A blank value is read as
     * "[]" and leaves that grid empty.
     */
    private void selectRule(int rowIndex) {
        IDataModel rowData = this.getModel();
        this.getModel().deleteEntryData(TRUE_ENTRY_KEY);
        if (this.isEntryGridExist(FALSE_ENTRY_KEY)) {
            this.getModel().deleteEntryData(FALSE_ENTRY_KEY);
            Object falseactions = rowData.getValue(FALSE_ACTIONS, rowIndex);
            if (falseactions == null || StringUtils.isBlank(falseactions)) {
                falseactions = "[]";
            }
            List<Map<String, Object>> falseList = (List) SerializationUtils
                    .fromJsonString(falseactions.toString(), List.class);
            if (falseList != null && falseList.size() > 0) {
                initEntity(falseList, FALSE_ENTRY_KEY, FALSE_RULE_ID, FALSE_RULE_NAME, FALSE_EXPRESSION,
                        FALSE_RAISE_EVENT_TYPE);
            }
        }
        Object trueactions = rowData.getValue(TRUE_ACTIONS, rowIndex);
        if (trueactions == null || StringUtils.isBlank(trueactions)) {
            trueactions = "[]";
        }
        List<Map<String, Object>> trueList = (List) SerializationUtils
                .fromJsonString(trueactions.toString(), List.class);
        if (trueList != null && trueList.size() > 0) {
            initEntity(trueList, TRUE_ENTRY_KEY, TRUE_RULE_ID, TRUE_RULE_NAME, TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE);
        }
    }

    /**
     * Opens the action editor for a new action. The callback id is the plain key, "trueadd" or
     * "falseadd", which closedCallBack compares case-insensitively.
     */
    protected void ruleAdd(String key) {
        Map<String, Object> para = new HashMap();
        para.put("formId", "ide_serviceedit");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        showParameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
        attachParameter(showParameter);
        showParameter.setCustomParam(META_TYPE, this.getCustomParams().get(META_TYPE));
        showParameter.setCustomParam("serviceType", 1);
        setFromTag(showParameter);
        showParameter.setCustomParam("isEntityDesign", "true");

        this.getView().showForm(showParameter);
    }

    /**
     * Passes the current node id both as "controlId" and as "itemId", plus the entity context
     * list, to a child dialog.
     */
    private void attachParameter(FormShowParameter showParameter) {
        Map<String, Object> customParams = this.getCustomParams();
        String focusNodeId = this.getPageCache().get(KEY_CURR_NODE_ID);
        showParameter.setCustomParam("controlId", focusNodeId);
        if (!customParams.isEmpty()) {
            List<List<Map<String, Object>>> context =
                    (List) customParams.get(CONTEXT);
            showParameter.setCustomParam(CONTEXT, context.get(0));
        }
        showParameter.setCustomParam("itemId", focusNodeId);
    }

    /**
     * Does nothing here; a subclass can override it to add parameters to the action editor opened
     * by ruleAdd and ruleUpdate.
     */
    protected void setFromTag(FormShowParameter formShowParameter) {

    }

    /**
     * Appends an empty rule row stamped with the bill's ISV, selects it, shows the edit panel and
     * clears the action grids, since a new rule has no actions.
     */
    private void addRule() {
        int rowKey = this.getModel().createNewEntryRow(ENTRY_KEY);
        this.getModel().setValue("isv", this.getPageCache().get("billIsv"), rowKey);
        EntryGrid grid = this.getControl(ENTRY_KEY);
        grid.getEntryState().selectRow(rowKey);
        grid.selectRows(rowKey);
        setVisibleFlexPanel(true, false);
        this.getModel().deleteEntryData(TRUE_ENTRY_KEY);
        if (this.isEntryGridExist(FALSE_ENTRY_KEY)) {
            this.getModel().deleteEntryData(FALSE_ENTRY_KEY);
        }
        // A blank rule id always re-enables every item button, so a new rule is never locked.
        lockEntryRowAndDeleteBtn("", grid, rowKey);
        updateFocusNode();
    }

    /**
     * 控制条目按钮是否可用以及表格行是否可编辑
     */
    private void lockEntryRowAndDeleteBtn(String ruleId, EntryGrid entryGrid, int row) {
        // Applies the lock state of one rule to the item buttons and the row's columns. It also
        // records in the page cache whether double-click editing should be locked.
        if (StringUtils.isBlank(ruleId)) {
            this.getView().setEnable(Boolean.TRUE, ITEM_BUTTON);
            this.getPageCache().put("isLockEntryRowDoubleClick", "false");
            return;
        }
        String lockRules = this.getPageCache().get(LOCK_RULES_CACHE);
        // Without a lock cache nothing changes, so the buttons keep whatever state they had.
        if (StringUtils.isNotBlank(lockRules)) {
            Map<String, Object> lockRuleIds = (Map) SerializationUtils.fromJsonString(lockRules, Map.class);
            int[] rows = new int[] { row };
            if (lockRuleIds.containsKey(ruleId) && LOCK.equals(lockRuleIds.get(ruleId))) {
                //锁定分录行、单据体行、分录列能编辑
                this.getView().setEnable(Boolean.FALSE, ITEM_BUTTON);
                this.getView().setEnable(Boolean.FALSE, row, new String[] { DESCRIPTION, KEY_RULE_TYPE, ENABLED });
                this.getPageCache().put("isLockEntryRowDoubleClick", "true");
            } else {
                this.getView().setEnable(Boolean.TRUE, ITEM_BUTTON);
                this.getView().setEnable(Boolean.TRUE, row, new String[] { DESCRIPTION, KEY_RULE_TYPE, ENABLED });
                this.getPageCache().put("isLockEntryRowDoubleClick", "false");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (e.getReturnData() == null) {
            return;
        }
        Map<String, Object> ruleMap = (Map) e.getReturnData();

        // Both action grids are refreshed on the client first, if they exist.
        if (this.getView().getControl(TRUE_ENTRY_KEY) != null) {
            this.getView().updateView(TRUE_ENTRY_KEY);
        }

        if (this.getView().getControl(FALSE_ENTRY_KEY) != null) {
            this.getView().updateView(FALSE_ENTRY_KEY);
        }

        if (e.getActionId().startsWith(PRE_DESCRIPTION)) {
            int rowKey = Integer.parseInt(e.getActionId().split("&")[1]);
            this.getModel().setValue(PRE_DESCRIPTION, ruleMap.get("RuleDescription"), rowKey);
            this.getModel().setValue(PRECONDITION, ruleMap.get("RuleCondition"), rowKey);
            return;
        }

        // A new action is appended, stamped with the bill's ISV, and then the whole grid is
        // re-serialized. The new row is included because its expression was just set.
        if (TRUE_ADD.equalsIgnoreCase(e.getActionId())) {
            int rowKey = this.getModel().createNewEntryRow(TRUE_ENTRY_KEY);
            this.getModel().setValue(TRUE_RULE_NAME, ruleMap.get(META_DESCRIPTION), rowKey);
            this.getModel().setValue(TRUE_RULE_ID, ruleMap.get(META_ID), rowKey);
            this.getModel().setValue(TRUE_RAISE_EVENT_TYPE, ruleMap.get(RAISE_EVENT_TYPE), rowKey);
            // The returned "Expression" must not be null here because toString is called on it.
            this.getModel().setValue(TRUE_EXPRESSION, ruleMap.get(EXPRESSION).toString(), rowKey);
            this.getModel().setValue("trueisv", this.getPageCache().get("billIsv"), rowKey);
            saveColumnData(ruleMap);
            saveActions(e.getActionId(), TRUE_ENTRY_KEY, ruleMap, TRUE_ACTIONS, TRUE_RULE_NAME, TRUE_EXPRESSION,
                    TRUE_RAISE_EVENT_TYPE);
        } else if (FALSE_ADD.equalsIgnoreCase(e.getActionId())) {
            int rowKey = this.getModel().createNewEntryRow(FALSE_ENTRY_KEY);
            this.getModel().setValue(FALSE_RULE_NAME, ruleMap.get(META_DESCRIPTION), rowKey);
            this.getModel().setValue(FALSE_RULE_ID, ruleMap.get(META_ID), rowKey);
            this.getModel().setValue(FALSE_RAISE_EVENT_TYPE, ruleMap.get(RAISE_EVENT_TYPE), rowKey);
            this.getModel().setValue(FALSE_EXPRESSION, ruleMap.get(EXPRESSION), rowKey);
            this.getModel().setValue("falseisv", this.getPageCache().get("billIsv"), rowKey);
            saveColumnData(ruleMap);
            saveActions(e.getActionId(), FALSE_ENTRY_KEY, ruleMap, FALSE_ACTIONS, FALSE_RULE_NAME, FALSE_EXPRESSION,
                    FALSE_RAISE_EVENT_TYPE);
        } else if (e.getActionId().startsWith(TRUE_UPDATE)) {
            int rowKey = Integer.parseInt(e.getActionId().split("&")[1]);
            this.getModel().setValue(TRUE_RULE_NAME, ruleMap.get(META_DESCRIPTION), rowKey);
            this.getModel().setValue(TRUE_RULE_ID, ruleMap.get(META_ID), rowKey);
            this.getModel().setValue(TRUE_RAISE_EVENT_TYPE, ruleMap.get(RAISE_EVENT_TYPE), rowKey);
            this.getModel().setValue(TRUE_EXPRESSION, ruleMap.get(EXPRESSION), rowKey);
            saveActions(e.getActionId(), TRUE_ENTRY_KEY, ruleMap, TRUE_ACTIONS, TRUE_RULE_NAME, TRUE_EXPRESSION,
                    TRUE_RAISE_EVENT_TYPE);
        } else if (e.getActionId().startsWith(FALSE_UPDATE)) {
            int rowKey = Integer.parseInt(e.getActionId().split("&")[1]);
            this.getModel().setValue(FALSE_RULE_NAME, ruleMap.get(META_DESCRIPTION), rowKey);
            this.getModel().setValue(FALSE_RULE_ID, ruleMap.get(META_ID), rowKey);
            this.getModel().setValue(FALSE_RAISE_EVENT_TYPE, ruleMap.get(RAISE_EVENT_TYPE), rowKey);
            this.getModel().setValue(FALSE_EXPRESSION, ruleMap.get(EXPRESSION).toString(), rowKey);
            saveActions(e.getActionId(), FALSE_ENTRY_KEY, ruleMap, FALSE_ACTIONS, FALSE_RULE_NAME, FALSE_EXPRESSION,
                    FALSE_RAISE_EVENT_TYPE);
        } else if (e.getActionId().startsWith(PRE_TRIGGERFIELD)) {
            int rowKey = Integer.parseInt(e.getActionId().split("&")[1]);
            // The trigger-field dialog returns its selection under "Expression", and it is stored
            // as given.
            this.getModel().setValue(PRE_TRIGGERFIELD, ruleMap.get(EXPRESSION), rowKey);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        if (e.getSource() != null) {
            EntryGrid entryGrid = (EntryGrid) e.getSource();
            if (ENTRY_KEY.equals(entryGrid.getKey())) {
                int rowIndex = e.getRow();
                if (rowIndex == -1) {
                    setVisibleFlexPanel(false, true);
                    return;
                }
                setVisibleFlexPanel(true, false);

                selectRowEvent(rowIndex);
                String ruleId = (String) this.getModel().getValue(ID, rowIndex);
                lockEntryRowAndDeleteBtn(ruleId, entryGrid, rowIndex);
            }
        }
    }

    /**
     * 处理分录双击编辑事件。
     */
    public void entryRowDoubleClick(RowClickEvent e) {
        String isLockEntryRowDoubleClick =
                this.getPageCache().get("isLockEntryRowDoubleClick");
        if (e.getSource() != null) {
            EntryGrid entryGrid = (EntryGrid) e.getSource();
            if (TRUE_ENTRY_KEY.equals(entryGrid.getKey())) {
                ruleUpdate(TRUE_UPDATE, TRUE_ENTRY_KEY, TRUE_RULE_NAME, TRUE_RULE_ID, TRUE_EXPRESSION,
                        TRUE_RAISE_EVENT_TYPE, isLockEntryRowDoubleClick);
            } else if (FALSE_ENTRY_KEY.equals(entryGrid.getKey())) {
                ruleUpdate(FALSE_UPDATE, FALSE_ENTRY_KEY, FALSE_RULE_NAME, FALSE_RULE_ID, FALSE_EXPRESSION,
                        FALSE_RAISE_EVENT_TYPE, isLockEntryRowDoubleClick);
            }
        }
    }

    @Override
    public boolean isChanged() {
        return true;
    }

    /**
     * 单据刷新，树形重新绘制
     */
    @Override
    public void preReFocusPage() {
        // buildEntityTree resets the current node to the root, so the node that was current before
        // is read first and restored afterwards.
        super.preReFocusPage();
        String previousNodeId = this.getPageCache().get(KEY_CURR_NODE_ID);
        buildEntityTree();
        if (StringUtils.isNotBlank(previousNodeId)) {
            this.getPageCache().put(KEY_CURR_NODE_ID, previousNodeId);
        }
        String currNodeId = this.getPageCache().get(KEY_CURR_NODE_ID);
        // The current node's rules are reloaded from the edited cache, or from the baseline when
        // the cache has nothing for that node. This happens only when the edited cache exists.
        if (StringUtils.isNotBlank(currNodeId)) {
            String rulesString = this.getPageCache().get(ENTITY_RULES_CACHEID);
            if (StringUtils.isNotBlank(rulesString)) {
                Map<String, List<Map<String, Object>>> rulesCache =
                        (Map) SerializationUtils.fromJsonString(rulesString, Map.class);
                List<Map<String, Object>> rulesForCurrentNode = rulesCache.get(currNodeId);
                if (rulesForCurrentNode != null) {
                    clearRules();
                    loadRules(rulesForCurrentNode);
                    initEntry();
                } else {
                    clearRules();
                    String allRules = this.getPageCache().get("all_biz_rules_cache");
                    if (StringUtils.isNotBlank(allRules)) {
                        Map<String, List<Map<String, Object>>> allRulesMap =
                                (Map) SerializationUtils.fromJsonString(allRules, Map.class);
                        List<Map<String, Object>> rulesFromOriginal = allRulesMap.get(currNodeId);
                        if (rulesFromOriginal != null) {
                            clearRules();
                            loadRules(rulesFromOriginal);
                            initEntry();
                        }
                    }
                }
            }
        }
        updateFocusNode();
    }

    /**
     * 保存-检查数据
     */
    @Override
    public List<ErrorInfo> checkData() {
        // Saving runs the same validation as switching nodes. The first invalid row becomes the
        // only ErrorInfo, and the superclass checks run only after it passes.
        Map<String, Object> result = saveRulesData();
        if (!(Boolean) result.get(KEY_SUCCESS)) {
            ErrorInfo errorInfo = new ErrorInfo(result.get(ERRORS).toString());
            List<ErrorInfo> errorInfos = new ArrayList<>(1);
            errorInfos.add(errorInfo);
            return errorInfos;
        }
        updateFocusNode();
        return super.checkData();
    }

    /**
     * Sets the current node's count to the main grid's row count and re-sends the whole tree. For
     * example, three rows give a count of 3.
     */
    private void updateFocusNode() {
        String oldNodeId = this.getPageCache().get(KEY_CURR_NODE_ID);
        int count = this.getModel().getEntryRowCount(ENTRY_KEY);
        String s = this.getPageCache().get(ENTITY_TREE_NODE_CACHE);
        if (StringUtils.isNotBlank(s)) {
            TreeNode root = (TreeNode) SerializationUtils.fromJsonString(s, TreeNode.class);

            // The current node id must be found in the cached tree, because its data map is
            // updated in place.
            TreeNode oldNode = root.getTreeNode(oldNodeId, 10);
            Map<String, Object> nodeDataMap = (Map) oldNode.getData();
            nodeDataMap.put("count", count);
            root.getTreeNode(oldNodeId, 10).setData(nodeDataMap);
            this.getPageCache().put(ENTITY_TREE_NODE_CACHE, SerializationUtils.toJsonString(root));
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod("customcontrolap", "sendTreeData",
                    new Object[] { root });
        }
    }

    /**
     * setPage shows or hides the two edit panels and tipPage shows or hides the tip panel; every
     * caller passes opposite values.
     */
    private void setVisibleFlexPanel(boolean setPage, boolean tipPage) {
        this.getView().setVisible(setPage, new String[] { "flexpanelap211", "flexpanelap2111" });
        this.getView().setVisible(tipPage, new String[] { "flexpanelap8" });
    }

    @Override
    public void beforeSwitchMenu(DesignerMenuSwitchEvent event) {
        Map<String, Object> result = saveRulesData();
        if (!(Boolean) result.get(KEY_SUCCESS)) {
            String errorInfo = (String) result.get(ERRORS);
            this.getView().showErrorNotification(errorInfo);
            event.setCancelMsg(errorInfo);
            event.setCancel(true);
        }
    }

    @Override
    protected void mergeMetadata(Map<String, Object> metadata) {
        String rulesStr = this.getPageCache().get(ENTITY_RULES_CACHEID);
        if (StringUtils.isNotBlank(rulesStr)) {
            Map<String, List<Map<String, Object>>> rulesCache =
                    (Map) SerializationUtils.fromJsonString(rulesStr, Map.class);
            Set<String> itemIds = rulesCache.keySet();
            Map<String, Object> entitymeta =
                    (Map<String, Object>) metadata.get("entitymeta");
            if (entitymeta != null) {
                List<Map<String, Object>> items =
                        (List) entitymeta.get("Items");
                if (items != null && !items.isEmpty()) {
                    for (Map<String, Object> item : items) {
                        String itemId =
                                item.get("Id").toString();
                        if (itemIds.contains(itemId)) {
                            List<Map<String, Object>> rules = rulesCache.get(itemId);
                            // A cached null list is skipped, so that item keeps its original
                            // rules.
                            if (rules != null) {
                                item.put("Rules", rulesCache.get(itemId));
                            }
                        }
                    }
                }
            }
        }
    }
}
