/*
 * Backs the operations tab of an entity designer page. It loads the entity's operations as
 * serialized maps into a page-cache list and an entry grid, and shows the selected operation's
 * details in tab controls and an embedded parameter form. When another row is picked or the
 * metadata is merged, it writes the tab back into that cached list. The page cache is the shared
 * state, read and written by nearly every method: the working list under "value", the operation
 * being edited under "op", the selected row, the metadata context, the checked field-tree nodes
 * and, for dev type "2" metadata, a map of operations marked as new or edited, parsed from
 * designer XML. For such metadata, ExtensibleDao lock types decide which controls stay editable
 * for operations owned by another ISV. The final steps are mergeMetadata, which writes network
 * control, default-operation config and the operation list, and checkData and beforeSwitchMenu,
 * which both run the same validation first.
 */
package kd.bos.custom.designer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.custom.designer.event.DesignerMenuSwitchEvent;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.dao.DesignerData;
import kd.bos.designer.property.OperationEditPlugin;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.devportal.common.util.OperationKeyFinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.DesignerMetas;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.operation.AbstractOpParameterPlugin;
import kd.bos.metadata.entity.operation.NetCtrlOperation;
import kd.bos.metadata.entity.operation.NoneParameter;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.entity.operation.OperationParameter;
import kd.bos.metadata.entity.operation.OperationsConfig;
import kd.bos.metadata.entity.operation.PushAndSaveParameter;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.AdvConChildPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.SplitPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.rule.FieldId;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Handles row clicks on both the operation grid and the refresh-fields grid through the one
 * entryRowClick, and handles check changes on the field tree, alongside the designer menu hooks
 * inherited from the base class.
 */
public class CusDevOperationPlugin extends CusDevDesignMenuPlugin implements RowClickEventListener, TreeNodeCheckListener {

    /**
     * Control keys, model field keys and serialized operation map keys share this block; several
     * pairs differ only in case, e.g. FServicePlugin is read and written as a model value while
     * fserviceplugin is the key used for visibility and the clear-button tweak, so both spellings
     * must stay as they are.
     */
    private static final String F_SERVICE_PLUGIN = "FServicePlugin";
    private static final String F_PERMISSIONDES = "fpermissiondes";
    private static final String F_SERVICE_DESC = "fservicedesc";
    private static final String FIELD_TREE = "FieldTree";
    private static final String TAB_REFRESH_FIELDS = "tabrefreshfields";
    private static final String F_VALID_RULEDES = "fvalidruledes";
    private static final String F_SERVICE = "fservice";
    private static final String F_SERVICE_PLUGIN_1 = "fserviceplugin";
    private static final String F_SUCCESS_MSG = "fsuccessmsg";
    private static final String F_SAVE_AND_SUBMIT = "fsaveandsubmit";
    private static final String FORM_ID = "formId";
    private static final String FTYPE = "ftype";
    private static final String FCODE = "fcode";
    private static final String FNAME = "fname";
    private static final String VALIDATIONS = "Validations";
    private static final String F_VALID_RULE = "FValidRule";
    private static final String OP_BIZ_RULES = "OpBizRules";
    private static final String PERMISSION_ITEM = "PermissionItem";
    private static final String F_PERMISSION = "fpermission";
    private static final String PARAMETER = "Parameter";
    private static final String META_CONTEXT = "MetaContext";
    private static final String REFRESH_FIELDS = "RefreshFields";
    private static final String FIELD_NAME = "fieldname";
    private static final String CHECK_NODES="checkNodes";
    private static final String VALUE = "value";
    private static final String ITEM_ID = "ItemId";
    private static final String BOS_CUSTOM_DEVPORTAL_PLUGIN = "bos-custom-devportal-plugin";
    private static final String TAB_PARA_SETTINGS_PAGE_ID = "TabParaSettings_PageId";
    private static final String OPERATE_PARAM = "OperateParam";
    private static final String META_TYPE = "metaType";
    private static final String REFRESH_FIELDS_ENTRY = "refreshfields";
    private static final String OPERATION_TYPE = "OperationType";

    /**
     * A push-and-save rule id equal to this value lets getOperation skip its check that both a
     * target bill and a rule id are filled.
     */
    private static final String ALL_RULE = "@all";
    /**
     * Keys of the result map returned by checkOperationData and read by checkData and
     * beforeSwitchMenu.
     */
    private static final String KEY_SUCCESS = "success";
    private static final String ERRORS = "errors";
    private static final String NEW_OP = "newop";
    private static final String DELETE_OP = "deleteop";
    private static final String ENTRY_KEY = "entryentity";
    /**
     * loadOperationEditPage stores the grid row index in the operation map under this key, and
     * parseOperationLevel ignores edit elements whose only child carries this name.
     */
    private static final String ROW_KEY = "RowKey";
    private static final String OP_CODE = "opcode";
    private static final String OP_NAME = "opname";
    private static final String OP_TYPE = "optype";
    private static final String FISDEFAULT="isdefault";
    private static final String ENTITY_ID = "entityId";
    private static final String BTN_REMOVE = "btnremove";

    private static final String KEY = "Key";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String KEY_OPERATIONS = "Operations";
    private static final String KEY_NAME = "Name";
    private static final String KEY_ID = "Id";
    private static final String KEY_ITEMS = "Items";
    private static final String KEY_OP = "op";
    private static final String KEY_ENTITY_META = "entitymeta";
    private static final String KEY_TYPE = "_Type_";
    /**
     * Page-cache keys: context_cache holds the two-part metadata context, value_cache the
     * operations as first loaded, entity_id_cache the entity id, operationExtType the new/edit
     * marks from parseOperations, and selectRowInfoCache the selected row index with its operation
     * key.
     */
    private static final String KEY_CONTEXT_CACHE = "context_cache";
    private static final String OPERATION_EXT_TYPE_CACHE = "operationExtType";
    private static final String KEY_VALUE_CACHE = "value_cache";
    private static final String KEY_ENTITY_ID_CACHE = "entity_id_cache";
    private static final String KEY_SELECT_ROW_INFO_CACHE = "selectRowInfoCache";

    private static final String KEY_ROW = "row";

    private static final String KEY_OP_KEY = "opKey";
    /**
     * An operation or field whose IsvFlag is in this list and differs from the entity's ISV is
     * treated as owned by another ISV, and only those go through the lock-type checks below.
     */
    private static final List<String> isvList = DesignerUtils.ISV_LIST;
    /**
     * Child element names that parseOperationLevel searches for inside an edited Operation
     * element; each one found is recorded as an edited attribute of that operation.
     */
    private static final Set<String> TARGET_ATTRIBUTES = new HashSet<>(Arrays.asList(
            "PermissionItem",
            "Plugins",
            "OpBizRules",
            "ConfirmMsg",
            "PermissionItemId",
            "Parameter",
            "LogEnable",
            "SuccessMsg",
            "Validations",
            "OpMessageEnable"
    ));

    /**
     * Element names that alone do not count as a real edit, so an edit element carrying only a
     * RowKey is not marked as edited.
     */
    private static final Set<String> EXCLUDE_ATTRIBUTES = new HashSet<>(Collections.singletonList("RowKey"));

    /**
     * For these attributes parseOperationLevel also lists which child items were added or edited,
     * not only that the attribute changed.
     */
    private static final Set<String> RECURSIVE_ATTRIBUTES = new HashSet<>(Arrays.asList(
            "OpBizRules",
            "Validations"
    ));

    /**
     * Maps an XML attribute name to the control key used to look up edit marks; names without an
     * entry, such as PermissionItem and Parameter, are recorded under their own name. Example: an
     * edited operation containing Validations is recorded as "fvalidruledes".
     */
    private static final Map<String, String> ATTRIBUTE_MAPPING = new HashMap<>();

    static {
        ATTRIBUTE_MAPPING.put("Validations", F_VALID_RULEDES);
        ATTRIBUTE_MAPPING.put("OpMessageEnable", "fopmessageenable");
        ATTRIBUTE_MAPPING.put("ConfirmMsg", "fconfirmmsg");
        ATTRIBUTE_MAPPING.put("LogEnable", "flogenable");
        ATTRIBUTE_MAPPING.put("SuccessMsg", F_SUCCESS_MSG);
        ATTRIBUTE_MAPPING.put("OpBizRules", F_SERVICE_DESC);
        ATTRIBUTE_MAPPING.put("PermissionItemId", F_PERMISSIONDES);
        ATTRIBUTE_MAPPING.put("Plugins", F_SERVICE_PLUGIN_1);

    }
    private static final Log LOG = LogFactory.getLog(CusDevOperationPlugin.class);

    /**
     * Both entry grids report to entryRowClick, which tells them apart by entry key; the listed
     * buttons all route through click.
     */
    @Override
    public void registerListener(final EventObject e) {

        // 给控件绑定监听
        // 点击事件
        this.addClickListeners(new String[]{F_VALID_RULEDES, F_PERMISSIONDES, F_SERVICE_PLUGIN, F_SERVICE_DESC,
            BTN_REMOVE, NEW_OP, DELETE_OP});
        //当前页签工具栏按钮
        this.addItemClickListeners(new String[]{"advcontoolbarap"});

        // 获取控件
        final EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_KEY);
        entryGrid.addRowClickListener(this);
        EntryGrid refreshFieldsGrid = (EntryGrid) this.getControl(REFRESH_FIELDS_ENTRY);
        refreshFieldsGrid.addRowClickListener(this);
        TreeView fieldTree = (TreeView) this.getControl(FIELD_TREE);
        fieldTree.addTreeNodeCheckListener(this);
    }

    /**
     * 获取自定义参数
     */
    private void getCustomParams() {
        // Fills the page cache with what the rest of the class reads: the entity id, the root
        // item's operation list as JSON under value_cache, and the metadata context under
        // context_cache. afterCreateNewData calls it before anything reads those keys, and
        // markEditOperations relies on the entity id stored here.
        EntityMetadata entityMetadata = (EntityMetadata) getEntityMetadata();

        getPageCache().put(KEY_ENTITY_ID_CACHE, entityMetadata.getId());

        // The element type is the simple class name of the first entity item, used to find that
        // element's Operations property in the domain model; the metadata must therefore have at
        // least one item.
        String elementType = ((EntityItem)entityMetadata.getItems().get(0)).getClass().getSimpleName();

        String modelType = entityMetadata.getModelType();
        DomainModelType type = DomainModelTypeFactory.getDomainModelType(modelType, true);
        List<Property> props = type.getElementType(elementType).getProperties();
        Property operations = null;
        for (Property prop : props) {
            if (KEY_OPERATIONS.equals(prop.getPropertyName())) {
                operations = prop;
                break;
            }
        }

        // A domain model element without an Operations property cannot be edited here, so loading
        // stops with a localized error.
        if (operations == null) {
            throw new RuntimeException(
                    ResManager.getKDString("CusDevOperationPlugin_0", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
        }

        // 操作信息集合
        MetadataSerializer ser = new MetadataSerializer(entityMetadata.getModelType());
        DomainModelBinder binder = (DomainModelBinder)ser.getBinder();
        // The binder writes names in the request language and includes inherit flags, so the
        // serialized maps carry both.
        binder.setLCId(RequestContext.get().getLang().toString());
        binder.setWriteInheritFlag(true);

        Map<String, Object> data = ser.serializeToMap(entityMetadata);

        // 主实体map
        //取第一个值，是因为都要当做一个数据集处理;序列化以后，第一个值就是根实体信息
        List<Map<String, Object>> items = (List<Map<String, Object>>)data.get(KEY_ITEMS);
        // LinkedHashMap keeps serialization order keyed by item Id, so the root entity stays the
        // first element of the entity context that selectPermission and the field tree read at
        // index zero.
        Map<String, Map<String, Object>> itemMaps = new LinkedHashMap<>(items.size());
        for (Map<String, Object> it : items) {
            itemMaps.put(it.get(KEY_ID).toString(), it);
        }

        // 操作项
        //单据(基础资料)头,正常来说是取第一个元素:items.get(0)就行
        //所以下面这个地方，取的是第一个元素，获取的到底是操作项，还是序列化后的所有数据项呢？
        //而且也没有判断第一个元素存不存在？
        Map<String, Object> item = ser.serializeToMap(((EntityMetadata)entityMetadata).getItems().get(0));
        // A missing Operations entry becomes an empty list, so value_cache always holds a JSON
        // array.
        Object value = item.get(KEY_OPERATIONS) == null ? new ArrayList() : item.get(KEY_OPERATIONS);

        String valueStr = SerializationUtils.toJsonString(value);
        getPageCache().put(KEY_VALUE_CACHE, valueStr);

        // 上下文
        //先是加到一个集合(主实体)，然后把这个集合加到一个数组(主实体集合) ，然后再加到了一个集合了，这是什么样的数据结构呢？
        List<List<Map<String, Object>>> context = new ArrayList<>(2);
        List<Map<String, Object>> contextEntity = new ArrayList<>(itemMaps.values());
        List<Map<String, Object>> contextForm = new ArrayList<>(1);
        Map<String, Object> map = new LinkedHashMap<>(1);
        String apType = "BaseFormModel".equals(modelType) ? "BasedataFormAp" : "BillFormAp";
        map.put(KEY_TYPE, apType);
        contextForm.add(map);
        context.add(contextEntity);
        context.add(contextForm);

        String contextStr = SerializationUtils.toJsonString(context);
        getPageCache().put(KEY_CONTEXT_CACHE, contextStr);

        String itemId = entityMetadata.getId();// 当前插件正在编辑的元数据项属性
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("context", context);

        // form
        Map<String, Object> formParams = new LinkedHashMap<>(3);
        formParams.put(FORM_ID, ((FormShowParameter)this.getView().getFormShowParameter()).getFormId());
        m.put("form", formParams);

        // The property event names the entity id, the "entitymeta" meta type and the Operations
        // property, and carries the context and parent form id; caching it on the view lets
        // property editors opened from this page read the same parameters.
        PropertyEvent propertyEvent = new PropertyEvent(this, itemId, KEY_ENTITY_META, KEY_OPERATIONS, m);
        PropertyEditHelper.cachePropEventParam(this.getView(), propertyEvent);
    }

    /**
     * 删除文本框清除按钮；
     * @param buttonKey 文本框矿建
     */
    private void deleteTextClearButton(String buttonKey)
    {
        // Sends a client-side metadata update that hides the text box's clear button; the client
        // reads editor settings under "item", so the flag is nested one level down.
        Map<String, Object> editor = new HashMap<>();
        Map<String, Object> item = new HashMap<>();
        editor.put("showClearButton", false);
        item.put("item",editor);//前端代码的属性都是通过item来获取
        getView().updateControlMetadata(buttonKey, item);
    }
    /**
     * Builds the page once the model exists, in a fixed order: cache the ids and context, mark new
     * and edited operations for dev type "2", fill one grid row per operation, cache the working
     * list, set network flags and extension locks, then load the first operation into the tab.
     * Each later step reads cache keys written by an earlier one.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {

        //删除文本框清除按钮
        deleteTextClearButton(F_VALID_RULEDES);
        deleteTextClearButton(F_SERVICE_PLUGIN_1);

        FormShowParameter fsp  = (FormShowParameter)getView().getFormShowParameter();
        // The designer page id is put into this form's custom params and the show parameter is
        // cached again, so forms opened from here can reach the designer page.
        fsp.setCustomParam("designerPageId", getView().getPageId());
        getView().cacheFormShowParameter();

        EntityMetadata entityMetadata = (EntityMetadata) getEntityMetadata();
        getPageCache().put("modelType", entityMetadata.getModelType());
        getPageCache().put("billIsv", entityMetadata.getIsv());

        getCustomParams();

        Map<String, Object> operationExtTypeMap = new HashMap<>(2);

        // Only dev type "2" metadata is parsed for extension marks; for every other type the map
        // stays empty and every row below gets exttype "3".
        if ("2".equals(entityMetadata.getDevType())) {
            operationExtTypeMap = markEditOperations();
        }

        Set<String> newOperations = new HashSet<>(16);
        Set<String> editOperations = new HashSet<>(16);

        // 检查 operationExtTypeMap 是否为空
        if (!operationExtTypeMap.isEmpty()) {
            // "new" is a set of operation ids added in the extension and "edit" maps an operation
            // id to its changed attribute keys; only the keys of that map are needed here.
            Object newOperationsObj = operationExtTypeMap.get("new");
            Object edit = operationExtTypeMap.get("edit");

            // 检查并获取 newOperations
            if (newOperationsObj instanceof Set) {
                newOperations = (Set<String>) newOperationsObj;
            }

            // 检查并获取 editOperations
            if (edit instanceof Map) {
                Map<String, Set<String>> editOperationsMap = (Map<String, Set<String>>) edit;
                editOperationsMap.forEach((k, v) -> editOperations.add(k));
            }
        }

        String valueStr = getPageCache().get(KEY_VALUE_CACHE);
        List<Map<String, Object>> value = SerializationUtils.fromJsonString(valueStr, List.class);

        // A null deserialization result is turned into an empty list so the rest of the method
        // never checks for null.
        final List<Map<String, Object>> ops = value != null ? value : new ArrayList<>();
        OperationsConfig config = entityMetadata.getRootEntity().getOperationsConfig();

        if (!ops.isEmpty()) {
            IDataModel model = this.getModel();
            int[] rowKeys = model.batchCreateNewEntryRow(ENTRY_KEY, ops.size());
            int i = 0;
            // 收集默认操作的标识
            Set<String> defKeys = new HashSet<>();
            // The keys of the configured default operations are collected so matching rows start
            // ticked; blank and null keys are removed so operations without a key are never ticked
            // by accident.
            if(config != null){
                defKeys.add(config.getDelete());
                defKeys.add(config.getAudit());
                defKeys.add(config.getUnAudit());
                defKeys.add(config.getSubmit());
                defKeys.add(config.getUnSubmit());
                defKeys.add(config.getSave());
                defKeys.add(config.getAddNew());
                defKeys.remove("");
                defKeys.remove(null);
            }
            String opId = "";
            String extType = "";
            List<Integer> lockRows=new ArrayList<>();
            // Each operation fills one row, with rowKeys giving its index; new is tested before
            // edit, so an id in both sets gets exttype "1". Example: an id only in the edit map
            // gets "2", an id in neither gets "3".
            for (Map<String, Object> op : ops) {
                opId = (String) op.get(KEY_ID);
                model.setValue(OP_TYPE, op.get(OPERATION_TYPE), rowKeys[i]);
                model.setValue(OP_CODE, op.get(KEY), rowKeys[i]);
                model.setValue(OP_NAME, op.get(KEY_NAME), rowKeys[i]);
                model.setValue(ID, opId, rowKeys[i]);
                model.setValue("isv",op.get("IsvFlag"), rowKeys[i]);
                if (newOperations.contains(opId)) {
                    extType = "1";
                } else if (editOperations.contains(opId)) {
                    extType = "2";
                } else {
                    extType = "3";
                }
                model.setValue("exttype",extType, rowKeys[i]);

                // Rows whose operation type is not one of the seven default-capable types are
                // collected and locked in the grid in one call after the loop.
                if(!isDefTypeSupported(String.valueOf(op.get(OPERATION_TYPE)))){
                    lockRows.add(rowKeys[i]);
                }
                // Example: if the config's save key is "save" and this operation's Key is "save",
                // its isdefault box starts ticked.
                if((!defKeys.isEmpty()) && defKeys.contains(op.get(KEY))){
                    model.setValue(FISDEFAULT, true, rowKeys[i]);
                }
                i++;
            }
            if(!lockRows.isEmpty()){
                EntryGrid entryGrid =  (EntryGrid)this.getControl(ENTRY_KEY);
                int[] lockIndexs = lockRows.stream().mapToInt(Integer::intValue).toArray();
                entryGrid.setRowLock(true,lockIndexs);
            }
        }

        // "value" is the working list that getOps reads and every edit rewrites; value_cache keeps
        // the list as it was loaded.
        getPageCache().put(VALUE, SerializationUtils.toJsonString(ops));

        //控制多操作影响点
        initMultiOperation();

        initBusOperationExtensible();

        // Simulating a click on row 0 loads the first operation into the tab; no row is cached
        // yet, so entryRowClick saves nothing before loading it.
        if (!ops.isEmpty()) {
            RowClickEvent evt = new RowClickEvent(this.getControl(ENTRY_KEY), 0);
            entryRowClick(evt);
        }
        this.getModel().setValue("currentisv", ISVService.getISVInfo().getId());
    }

    /**
     * 判断默认操作是否支持；不支持的锁定行操作
     */
    private boolean isDefTypeSupported(String opType){
        // Matching ignores case, so "Save" and "save" both count; null and any other type, such as
        // "openform", give false.
        if(opType == null){
            return false;
        }

        switch(opType.toLowerCase()){
            case "submit" :
            case "unsubmit" :
            case "audit" :
            case "unaudit" :
            case "save" :
            case "delete" :
            case "new" :
                return true;
            default:
                return false;
        }
    }

    /**
     * Selecting row 0 and caching "0" makes a later click on that same row return early in
     * entryRowClick instead of reloading the tab.
     */
    @Override
    public void afterBindData(final EventObject e) {
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_KEY);
        String value = getPageCache().get(KEY_VALUE_CACHE);
        final List<Map<String, Object>> ops = SerializationUtils.fromJsonString(value, List.class);
        if (ops != null && !ops.isEmpty()) {
            entryGrid.selectRows(0);
            getPageCache().put("entry_row_cache", "0");
        }
    }

    /**
     * 标记编辑操作
     */
    private Map<String, Object> markEditOperations() {
        //标记扩展中新增和编辑的操作
        Map<String, Object> editOperations = new HashMap<>(2);
        // Loads the designer metadata for the cached entity id, takes the data XML of the last
        // DesignEntityMeta among its items and parses it. The map is empty only when no entity id
        // or no designer metadata was found, and in that case nothing is cached.
        String entityId = getPageCache().get(KEY_ENTITY_ID_CACHE);
        if (entityId != null) {
            //加载设计时元数据，并解析操作的新增和编辑
            Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(entityId, Lang.get().toString());
            if (designerMetadata != null) {
                DesignerMetas metas = new DesignerMetas();
                DesignerData designerData = new DesignerData();
                metas.setItems(designerData.getDesignerMeatadata(designerMetadata));
                String entityMeta = "";
                for (AbstractDesignMeta m : metas.getItems()) {
                    if (m instanceof DesignEntityMeta) {
                        entityMeta = m.getDataXml();
                    }
                }
                editOperations = parseOperations(entityMeta);
            }
        }

        if (!editOperations.isEmpty()) {
            getPageCache().put(OPERATION_EXT_TYPE_CACHE,SerializationUtils.toJsonString(editOperations));
        }
        return editOperations;
    }


    /**
     * Returns "new" as a set of operation ids added by the extension and "edit" as a map from an
     * inherited operation's oid to the changed attribute keys. For edited Validations or
     * OpBizRules it also puts an entry keyed by that oid, mapping the attribute key to its own
     * new/edit item sets. Any parse failure is logged, and the sets collected so far are still
     * returned.
     */
    public Map<String, Object> parseOperations(String xmlString) {
        Map<String, Object> result = new HashMap<>();
        Set<String> newOperations = new HashSet<>();
        Map<String, Set<String>> editOperations = new HashMap<>();

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The parser rejects DOCTYPE declarations, does not resolve external entities and does
            // not process XInclude.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document document = builder.parse(new InputSource(new StringReader(xmlString)));
            // Only the first Operations element is parsed; getElementsByTagName searches the whole
            // document in document order.
            NodeList operationsList = document.getElementsByTagName("Operations");
            if (operationsList.getLength() > 0) {
                Element operations = (Element) operationsList.item(0);
                parseOperationLevel(operations, newOperations, editOperations, result);
            }

            // Network control runs after the operations so newOperations is already filled and
            // network entries of new operations are not counted as edits.
            parseNetworkControl(document, newOperations, editOperations);
        } catch (Exception e) {
            LOG.error("parseOperations is error",e);
        }

        result.put("new", newOperations);
        result.put("edit", editOperations);

        return result;
    }

    /**
     * For each NetCtrlOperation under the first NetworkControl: a "remove" action with an oid
     * marks that oid as edited, and any other entry with an Id that is not a new operation marks
     * that Id. The mark is "NetCtrlOperation" added to the existing attribute set, so earlier
     * marks for the same operation are kept. Example: an entry with Id "A" for an inherited
     * operation gives edit {A: [NetCtrlOperation]}.
     */
    private static void parseNetworkControl(Document document, Set<String> newOperations, Map<String, Set<String>> editOperations) {
        try {
            NodeList networkControlList = document.getElementsByTagName("NetworkControl");
            if (networkControlList.getLength() > 0) {
                Element networkControl = (Element) networkControlList.item(0);
                NodeList netCtrlOperationList = networkControl.getElementsByTagName("NetCtrlOperation");

                for (int i = 0; i < netCtrlOperationList.getLength(); i++) {
                    Element netCtrlOperation = (Element) netCtrlOperationList.item(i);
                    String action = netCtrlOperation.getAttribute("action");
                    String oid = netCtrlOperation.getAttribute("oid");
                    // getElementText searches all descendants and returns the first Id text, or
                    // null when there is none.
                    String id = getElementText(netCtrlOperation, "Id");

                    if ("remove".equals(action) && !oid.isEmpty()) {
                        if (!editOperations.containsKey(oid)) {
                            editOperations.put(oid, new HashSet<>());
                        }
                        editOperations.get(oid).add("NetCtrlOperation");
                    } else if (id != null && !id.isEmpty() && !newOperations.contains(id)) {
                        if (!editOperations.containsKey(id)) {
                            editOperations.put(id, new HashSet<>());
                        }
                        editOperations.get(id).add("NetCtrlOperation");
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("parseNetworkControl is error",e);
        }
    }

    /**
     * getElementsByTagName returns every descendant Operation element, not only direct children.
     * An edit element with an oid counts as edited only when it has a child other than RowKey, and
     * a RowKey-only edit is recorded nowhere. Any element without an edit action and oid is
     * treated as new when it has an Id. Example: an edit of oid X with a Validations child holding
     * an edited V1 and a new V2 gives edit {X: [fvalidruledes]} and result X -> {fvalidruledes:
     * {edit: [V1], new: [V2]}}.
     */
    private static void parseOperationLevel(Element parentElement, Set<String> newOperations, Map<String, Set<String>> editOperations, Map<String, Object> result) {
        NodeList operationList = parentElement.getElementsByTagName("Operation");

        for (int i = 0; i < operationList.getLength(); i++) {
            Element operation = (Element) operationList.item(i);
            String oid = operation.getAttribute("oid");
            String action = operation.getAttribute("action");

            if ("edit".equals(action) && !oid.isEmpty()) {
                // 检查是否有除 RowKey 外的其他子节点
                boolean hasMeaningfulContent = false;
                // Only element children are inspected, so whitespace and text nodes do not make an
                // edit meaningful.
                NodeList childNodes = operation.getChildNodes();
                for (int j = 0; j < childNodes.getLength(); j++) {
                    Node childNode = childNodes.item(j);
                    if (childNode instanceof Element) {
                        Element childElement = (Element) childNode;
                        String tagName = childElement.getTagName();
                        if (!EXCLUDE_ATTRIBUTES.contains(tagName)) {
                            hasMeaningfulContent = true;
                            break;
                        }
                    }
                }

                if (hasMeaningfulContent) {
                    Set<String> attributes = new HashSet<>();
                    // Each target name is searched among all descendants of the operation, and a
                    // match records the mapped key from ATTRIBUTE_MAPPING or the name itself.
                    for (String attr : TARGET_ATTRIBUTES) {
                        NodeList nodeList = operation.getElementsByTagName(attr);
                        if (nodeList.getLength() > 0) {
                            String mappedAttr = ATTRIBUTE_MAPPING.getOrDefault(attr, attr);
                            attributes.add(mappedAttr);
                            // Only the first matching element of a recursive attribute is scanned
                            // for its added and edited items.
                            if (RECURSIVE_ATTRIBUTES.contains(attr)) {
                                Element attrElement = (Element) nodeList.item(0);
                                Map<String, Object> recursiveResult = parseRecursiveAttributes(attrElement, attr);
                                if (!recursiveResult.isEmpty()) {
                                    if (!result.containsKey(oid)) {
                                        result.put(oid, new HashMap<>());
                                    }
                                    Map<String, Object> oidMap = (Map<String, Object>) result.get(oid);
                                    oidMap.put(mappedAttr, recursiveResult);
                                }
                            }
                        }
                    }
                    // put replaces any set stored earlier for the same oid, so a later edit
                    // element for that operation wins.
                    editOperations.put(oid, attributes);
                }
            } else {
                String id = getElementText(operation, "Id");
                if (id != null && !id.isEmpty()) {
                    newOperations.add(id);
                }
            }
        }
    }


    /**
     * Looks only at direct element children: an edit action with an oid goes to "edit", anything
     * else with an Id goes to "new". Empty sets are left out, so an empty map means there is
     * nothing to record for this attribute.
     */
    private static Map<String, Object> parseRecursiveAttributes(Element parentElement, String parentAttr) {
        Map<String, Object> recursiveResult = new HashMap<>();
        Set<String> newItems = new HashSet<>();
        Set<String> editItems = new HashSet<>();

        NodeList childNodes = parentElement.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            if (childNodes.item(i) instanceof Element) {
                Element childElement = (Element) childNodes.item(i);
                String action = childElement.getAttribute("action");
                String oid = childElement.getAttribute("oid");
                String id = getElementText(childElement, "Id");

                if ("edit".equals(action) && !oid.isEmpty()) {
                    editItems.add(oid);
                } else if (id != null && !id.isEmpty()) {
                    newItems.add(id);
                }
            }
        }

        if (!newItems.isEmpty()) {
            recursiveResult.put("new", newItems);
        }
        if (!editItems.isEmpty()) {
            recursiveResult.put("edit", editItems);
        }

        return recursiveResult;
    }

    /**
     * Returns the text content of the first descendant with that tag, including text of nested
     * elements, or null when no such element exists.
     */
    private static String getElementText(Element parent, String tagName) {
        NodeList nodeList = parent.getElementsByTagName(tagName);
        if (nodeList.getLength() > 0) {
            return nodeList.item(0).getTextContent();
        }
        return null;
    }


    /**
     * For dev type "2" only. A "lock" on the root entity's Operations field disables adding,
     * deleting and the content panel. Then, for each row whose operation belongs to another listed
     * ISV, the network cell is disabled when the "network" lock type is "lock", or "speciallock"
     * while the parent entity's network control contains that operation.
     */
    private void initBusOperationExtensible() {
        EntityMetadata metadata = ((EntityMetadata) getEntityMetadata());
        String devType = metadata.getDevType();
        if (("2").equals(devType)) {
            // ----------------------------操作项加载处理Start----------------------------------
            // 控制操作项是否能新增，删除
            ExtLockTypeEnum opLockType = ExtensibleDao.getExtLockType(metadata, "Field", metadata.getModelType(),
                    metadata.getRootEntity().getPkId(), "Operations");
            if (ExtLockTypeEnum.lock == opLockType) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"newop", "deleteop","contentpanel"});
            }

            // 控制上下结构控制是否选择和操作相关标签是否能编辑
            List<Operation> operationList = metadata.getRootEntity().getOperations();
            Map<String, String> opIsv = new HashMap<>(operationList.size());
            for (Operation op : operationList) {
                opIsv.put(op.getId(), op.getIsv());
            }

            // 获取从父实体上下结构控制
            EntityMetadata parent = (EntityMetadata) MetadataDao.readMeta(metadata.getParentId(), MetaCategory.Entity);
            // The parent is read by parent id, and its root entity's network control decides
            // whether a special lock applies to a row.
            List<NetCtrlOperation> networkControl = parent.getRootEntity().getNetworkControl();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_KEY);
            String oirIsv = "";
            // The ISV of the form metadata read by master id is passed to the lock lookup; it
            // stays empty when that form is not found.
            FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(metadata.getMasterId(), MetaCategory.Form);
            if (formMetadata != null) {
                oirIsv = formMetadata.getIsv();
            }
            for (DynamicObject operation : entryEntity) {
                String operationId = operation.getString(ID);
                // seq is one-based, so the grid row index used below is seq minus one.
                int operationRow = (int) operation.get("seq");
                boolean isParentNetwork = false;
                // 控制上下结构控制是否选择和操作相关标签是否能编辑
                if (isvList.contains(opIsv.get(operationId))
                    && !StringUtils.equals(metadata.getIsv(), opIsv.get(operationId))) {
                    ExtLockTypeEnum extLockType = ExtensibleDao.getExtLockType(metadata, "Operation",
                            metadata.getModelType(), operationId, "network", oirIsv);
                    Optional<NetCtrlOperation>
                            first = networkControl.stream().filter(netCtrl -> netCtrl.getId().equals(operationId)).findFirst();
                    if (first.isPresent()) {
                        isParentNetwork = true;
                    }
                    // && binds tighter than ||, so "lock" always disables the cell while
                    // "speciallock" disables it only when isParentNetwork is true.
                    if ("lock".equals(extLockType.toString())
                        || "speciallock".equals(extLockType.toString()) && isParentNetwork) {
                        this.getView().setEnable(Boolean.FALSE, operationRow - 1, new String[]{"network"});
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Ticks network on every row whose opcode equals the OperationKey of a network-control entry
     * on the first entity item. Example: an entry with OperationKey "submit" ticks the row whose
     * opcode is "submit". A null list leaves all rows unticked.
     */
    private void initMultiOperation() {
        EntityMetadata metadata = ((EntityMetadata) getEntityMetadata());
        List<NetCtrlOperation> networkControl = ((MainEntity) metadata.getItems().get(0)).getNetworkControl();
        if (networkControl == null) {
            return;
        }
        List<String> multiOperations = new ArrayList<>(networkControl.size());
        networkControl.forEach(net -> multiOperations.add(net.getOperationKey()));
        IDataModel model = getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRY_KEY);

        for (DynamicObject entry : entryEntity) {
            String opCode = (String) entry.getString("opcode");
            if (multiOperations.contains(opCode)) {
                int row = entry.getInt("seq");
                this.getModel().setValue("network", true, row - 1);
            }
        }
        this.getView().updateView(ENTRY_KEY);
    }

    /**
     * Branches on which grid was clicked: a refreshfields row updates the remove button, an
     * operation row saves the previously selected operation and loads the clicked one.
     */
    public void entryRowClick(final RowClickEvent evt) {
        String entryKey = ((EntryGrid)evt.getSource()).getEntryKey();
        // For a refresh field inherited from the base operation, the remove button is turned off
        // when the field belongs to another ISV and the cached refresh lock type is "lock" or
        // "speciallock". When the operation has no inherited refresh fields, the button is always
        // enabled.
        if (REFRESH_FIELDS_ENTRY.equals(entryKey)) {
            List<Map<String, Object>> ops = this.getOps();
            String entityId = getPageCache().get("entity_id_cache");
            // The operation id is read from the operation grid's current row; its RefreshFields
            // list supplies each field's IsvFlag.
            String opId = (String) this.getModel().getValue(ID);
            Map<String, Object> curOp = new HashMap<>(16);
            for (Map<String, Object> op : ops) {
                if (StringUtils.equals(opId, String.valueOf(op.get(KEY_ID)))) {
                    curOp = op;
                    break;
                }
            }
            List<Map<String, String>> refFields = (List<Map<String, String>>) curOp.get("RefreshFields");

            String fieldIsv = "";
            Set<String> oriRefreshFields = ExtensibleDao.getBaseOperationPropIds(this.getView().getPageCache(), entityId, opId, "RefreshFields");
            if (oriRefreshFields != null && !oriRefreshFields.isEmpty()) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("refreshfields");
                // The clicked row index addresses the refreshfields entry, whose fieldname holds
                // the tree node id.
                String curField = ((DynamicObject)entryEntity.get(evt.getRow())).getString(FIELD_NAME);
                for (Map<String, String> refField : refFields) {
                    if (StringUtils.equals(curField, refField.get(KEY_ID))) {
                        fieldIsv = refField.get("IsvFlag");
                        break;
                    }
                }
                // A field owned by another ISV returns here without enabling the button even when
                // no lock applies; every other inherited field gets the button enabled.
                if (isvList.contains(fieldIsv) && !StringUtils.equals(getPageCache().get("billIsv"), fieldIsv)) {
                    String lockType = getPageCache().get("refreshfieldsafterop_locktype");
                    if ("lock".equals(lockType) || "speciallock".equals(lockType)) {
                        this.getView().setEnable(Boolean.FALSE, new String[]{BTN_REMOVE});
                    }
                    return;
                }
                this.getView().setEnable(Boolean.TRUE, new String[]{BTN_REMOVE});
                return;
            }
            this.getView().setEnable(Boolean.TRUE, new String[]{BTN_REMOVE});
        } else if (ENTRY_KEY.equals(entryKey)) {
            // ----------------------执行保存操作----------------------
            int row = evt.getRow();
            if (row == -1) {
                return;
            }
            if (getPageCache().get("entry_row_cache") != null) {
                int preRow = Integer.parseInt(getPageCache().get("entry_row_cache"));
                if (preRow == row) {
                    return;
                } else if (!"isNewOperation".equals(getPageCache().get("isNew"))) {
                    String pageId = getPageCache().get(TAB_PARA_SETTINGS_PAGE_ID);
                    if (StringUtils.isNotBlank(pageId)) {
                        boolean dataLoaded = this.getView().getView(pageId).getModel().isDataLoaded();
                        if (dataLoaded && !this.checkAndSaveOperationEdit(preRow)) {
                            ((EntryGrid) this.getControl(ENTRY_KEY)).selectRows(preRow);
                            return;
                        }
                    }
                }
            }

            // The cache is updated and the isNew flag cleared before loading, so the next switch
            // saves this row.
            getPageCache().put("entry_row_cache", String.valueOf(row));
            getPageCache().remove("isNew");

            // ---------------------需要把选择的操作信息缓存----------------------
            String opKey = (String) this.getModel().getValue(OP_CODE);
            Map<String, Object> selectRowInfo = new HashMap<>(2);
            selectRowInfo.put(KEY_ROW, row);
            selectRowInfo.put(KEY_OP_KEY, opKey);
            getPageCache().put(KEY_SELECT_ROW_INFO_CACHE, SerializationUtils.toJsonString(selectRowInfo));

            this.loadOperationEditPage(row, opKey);
            String operationExtType = getPageCache().get(OPERATION_EXT_TYPE_CACHE);

            // editcontent gets the JSON list of attribute keys edited on this row's operation,
            // e.g. ["fvalidruledes"], or "" when the operation has none. When the cached "edit"
            // map is missing or empty the method returns and editcontent keeps its previous value.
            if (StringUtils.isNotBlank(operationExtType)) {
                Map<String, Object> editContent = (Map<String, Object>) SerializationUtils
                        .fromJsonString(operationExtType, Map.class);
                if (editContent != null) {
                    Object edit = editContent.get("edit");
                    if (edit instanceof  Map){
                        Map<String, List<String>> editOperationsMap=(Map<String, List<String>>)editContent.get("edit");
                        if(editOperationsMap == null || editOperationsMap.isEmpty()){
                            return;
                        }
                        List<String> editOperations = editOperationsMap.get(this.getModel().getValue(ID, row));
                        if (editOperations != null && !editOperations.isEmpty()) {
                            this.getModel().setValue("editcontent",SerializationUtils.toJsonString(editOperations));
                        } else {
                            this.getModel().setValue("editcontent", "");

                        }
                    }
                }
            }
        }
    }

    /**
     * 删除按钮锁定
     *
     * @param opId 操作项id
     */
    private void lockDeleteBtn(String opId) {
        // Sets the add/delete buttons and the code field for the given operation id from the
        // Operations lock type and the operation's IsvFlag looked up in the working list. When no
        // operation matches, opIsv stays empty.
        EntityMetadata entityMetadata = ((EntityMetadata) getEntityMetadata());
        String pkId = entityMetadata.getRootEntity().getPkId();
        String lockType = ExtensibleDao
                .getExtLockType(entityMetadata, "Field", entityMetadata.getModelType(), pkId, "Operations").toString();
        List<Map<String, Object>> ops = this.getOps();
        String opIsv = "";
        for (Map<String, Object> op: ops) {
            if (StringUtils.isNotBlank(opId) && opId.equals(op.get(KEY_ID))) {
                opIsv = String.valueOf(op.get("IsvFlag"));
                break;
            }
        }

        // 控制操作项删除按钮是否锁定
        if ("lock".equals(lockType)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"newop", "deleteop","contentpanel"});
        } else if (isvList.contains(opIsv) && !StringUtils.equals(entityMetadata.getIsv(), opIsv)) {
            if ("speciallock".equals(lockType)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"deleteop"});
            }
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"deleteop"});
        }

        //控制操作编码是否可编辑
        if (("2").equals(entityMetadata.getDevType()) && entityMetadata.isEnableGlobalExtLimits()) {
            //非当前ISV的操作项编码不允许修改
            if(isvList.contains(opIsv) && !StringUtils.equals(entityMetadata.getIsv(), opIsv)){
                this.getView().setEnable(Boolean.FALSE, new String[]{FCODE});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{FCODE});
            }
        }else{
            this.getView().setEnable(Boolean.TRUE, new String[]{FCODE});
        }

    }

    /**
     * 加载标签页
     *
     * @param rowKey 行索引
     * @param opKey 操作标识
     */
    private void loadOperationEditPage(int rowKey, String opKey) {
        // Loads one operation into the tab: lock states, header fields, tab controls, parameter
        // form, field tree and refresh-field rows, then caches the operation under "op" for
        // getOperation to start from. An unknown key, such as "" after the last operation is
        // deleted, yields an empty map, so every field is cleared.
        final Map<String, Object> op = getCurrentOp(opKey);
        String opId =(String) op.get(KEY_ID);
        lockDeleteBtn(opId);
        // The row index goes into the operation map, and so into the "op" cache, under RowKey.
        op.put(ROW_KEY, rowKey);
        IDataModel model = this.getModel();
        model.setValue(FTYPE, op.get(OPERATION_TYPE));
        model.setValue(FCODE, op.get(KEY));
        model.setValue(FNAME, op.get(KEY_NAME));

        this.updateTabOtherControl(opKey);

        // -1 is passed after the last operation has been deleted and only closes the parameter
        // form.
        if(rowKey != -1) {
            // 参数设置
            boolean isIsv = true;
            if (isvList.contains(String.valueOf(op.get("IsvFlag")))) {
                isIsv = StringUtils.equals(getEntityMetadata().getIsv(), String.valueOf(op.get("IsvFlag")));
            }
            getPageCache().put("opIsIsv", String.valueOf(isIsv));

            showParameterSettings(op.get(OPERATION_TYPE), op.get(PARAMETER), (String) op.get(KEY_ID), isIsv);
        }else{
            closeParameterSettings();
        }
        /////---------------------刷新字段树----------------------
        // 上下文
        String contextCache = getPageCache().get(KEY_CONTEXT_CACHE);
        // The field tree is rebuilt from the entity part of the context every time, and earlier
        // checks are cleared first so the previous operation's fields do not stay checked.
        List<List<Map<String, Object>>> context = SerializationUtils.fromJsonString(contextCache, List.class);
        List<Map<String, Object>> billContext = context.get(0);
        Map<String, Object> fieldTree = EntityMetadataUtil.getBillFieldTree(billContext);

        TreeNode root = TreeNode.Parse("", fieldTree, "Id", "Name", "Items");
        TreeView tree = (TreeView) getView().getControl(FIELD_TREE);
        List<String> selNodeIds = tree.getTreeState().getCheckedNodeIds();
        tree.uncheckNodes(selNodeIds);
        tree.addNode(root);
        tree.updateNode(root);
        // treeNodeCheck reads the tree back from this cache to find nodes by id.
        getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
        EntityMetadata entityMetadata = ((EntityMetadata) getEntityMetadata());
        ExtLockTypeEnum lockTypeRefresh = ExtensibleDao.getExtLockType(entityMetadata, "Operation",
                getPageCache().get("modelType"), opId, "refreshfieldsafterop");
        // Cached for the refreshfields branch of entryRowClick, which uses it to lock the remove
        // button.
        getPageCache().put("refreshfieldsafterop_locktype", lockTypeRefresh.toString());

        List<TreeNode> checkNodes = new ArrayList<>();
        List<String> checkNodeIds=new ArrayList<>();
        // The refresh-field rows are rebuilt from the operation's RefreshFields. Ids not found in
        // the tree are skipped, and only leaf nodes get a row and a check; a found node is still
        // disabled or enabled by isLockTreeNode.
        this.getModel().deleteEntryData("refreshFields");
        if (op.containsKey(REFRESH_FIELDS) && op.get(REFRESH_FIELDS) instanceof List) {
            List<Map<String, Object>> fieldIds = (List<Map<String, Object>>) op.get(REFRESH_FIELDS);
            for (Map<String, Object> fieldId : fieldIds) {
                TreeNode node = root.getTreeNode((String) fieldId.get(KEY_ID), 16);
                if (node != null) {
                    node.setDisabled(isLockTreeNode((String) fieldId.get(KEY_ID), entityMetadata, lockTypeRefresh, op));
                    if (node.getChildren() == null) {
                        checkNodes.add(node);
                        checkNodeIds.add(node.getId());
                        int rowindex = model.createNewEntryRow("refreshFields");
                        model.setValue(FIELD_NAME, node.getId(), rowindex);
                        model.setValue("displayname", node.getText(), rowindex);
                    }
                }
            }
            tree.checkNodes(checkNodes);
        }
        // The checked leaf ids become the baseline that treeNodeCheck compares the next check
        // change against.
        getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(checkNodeIds));
        getPageCache().put(KEY_OP, SerializationUtils.toJsonString(op));
        this.setVisible();
    }

    private boolean isLockTreeNode(String curFieldId, EntityMetadata entityMetadata, ExtLockTypeEnum lockTypeRefresh,
        Map<String, Object> op) {
        // True only on dev type "2" metadata when the operation and the field both belong to
        // another listed ISV and the refresh lock type is "speciallock". Example: another ISV's
        // operation with a field flagged by that same ISV under "speciallock" is locked, while a
        // field added under the bill's own ISV stays free.
        boolean lock = false;
        if (("2").equals(entityMetadata.getDevType())) {
            String opId = String.valueOf(op.get(KEY_ID));
            if (StringUtils.isBlank(opId)) {
                return lock;
            }
            String opIsv = String.valueOf(op.get("IsvFlag"));
            if (isvList.contains(opIsv) && !StringUtils.equals(entityMetadata.getIsv(), opIsv)) {
                List<Map<String, Object>> ops = this.getOps();
                Map<String, Object> curOp = new HashMap<>(16);
                for (Map<String, Object> operation : ops) {
                    if (StringUtils.equals(opId, String.valueOf(operation.get(KEY_ID)))) {
                        curOp = operation;
                        break;
                    }
                }
                List<Map<String, String>> refFields = (List<Map<String, String>>) curOp.get("RefreshFields");

                String fieldIsv = "";
                for (Map<String, String> refField : refFields) {
                    if (StringUtils.equals(curFieldId, refField.get(KEY_ID))) {
                        fieldIsv = refField.get("IsvFlag");
                        break;
                    }
                }
                if (isvList.contains(fieldIsv) && !StringUtils.equals(getPageCache().get("billIsv"), fieldIsv)) {
                    if (ExtLockTypeEnum.speciallock.equals(lockTypeRefresh)) {
                        lock = true;
                    }
                }

            }
        }
        return lock;
    }

    private void updateTabOtherControl(String opKey) {
        // Copies the operation's tab data into the model: validation rules, services, permission,
        // plugins, messages and flags, each with its display text. It then applies lock types to
        // the tab controls when the operation belongs to another ISV.
        Map<String, Object> op = getCurrentOp(opKey);
        Object validations = op.get(VALIDATIONS);
        // A blank value, null included, becomes an empty list so the description helper always
        // receives a list.
        List<Map<String, Object>> fvalidRuleList = StringUtils.isBlank(validations) ? new ArrayList() :
                (List<Map<String, Object>>) validations;
        getModel().setValue(F_VALID_RULE, SerializationUtils.toJsonString(fvalidRuleList));
        this.setFValidRuleDes(fvalidRuleList);
        Object serverService = op.get(OP_BIZ_RULES);
        List<Map<String, Object>> rules =
                StringUtils.isBlank(serverService) ? new ArrayList<>() : (List<Map<String, Object>>) serverService;
        this.getModel().setValue(F_SERVICE, SerializationUtils.toJsonString(serverService));
        this.setFServiceDes(rules);
        Map<String, Object> permission = StringUtils.isBlank(op.get(PERMISSION_ITEM)) ? new HashMap<>()
                : (Map<String, Object>) op.get(PERMISSION_ITEM);
        this.getModel().setValue(F_PERMISSION, SerializationUtils.toJsonString(permission != null
                ? permission : new HashMap<>()));
        this.setFPermissiondes(permission);
        //控制操作相关是否控制选择
        String opId = (String) op.get(KEY_ID);
        String entityId = getPageCache().get("entity_id_cache");
        EntityMetadata entityMetadata = ((EntityMetadata) getEntityMetadata());
        String opIsv = String.valueOf(op.get("IsvFlag"));

        //控制操作相关是否控制选择
        if (isvList.contains(opIsv) && !StringUtils.equals(getEntityMetadata().getIsv(), opIsv)) {
            String perm = (String) this.getModel().getValue(F_PERMISSIONDES);
            ExtLockTypeEnum lockTypePerm = ExtensibleDao.getExtLockType(entityMetadata, "Operation",
                    getPageCache().get("modelType"), opId, "permission");
            Set<String> oriPerm = ExtensibleDao.getBaseOperationPropIds(getView().getPageCache(), entityId, opId,
                    "PermissionItemId");
            if ("lock".equals(lockTypePerm.toString())) {
                this.getView().setEnable(Boolean.FALSE, new String[]{F_PERMISSIONDES});
            } else if ("speciallock".equals(lockTypePerm.toString()) && StringUtils.isNotBlank(perm)
                    && !oriPerm.isEmpty()) {
                this.getView().setEnable(Boolean.FALSE, new String[]{F_PERMISSIONDES});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{F_PERMISSIONDES});
            }
        }else{
            this.getView().setEnable(Boolean.TRUE, new String[]{F_PERMISSIONDES});
        }

        Object plugins = op.get("Plugins");
        this.getModel().setValue(F_SERVICE_PLUGIN, SerializationUtils.toJsonString(plugins != null
                ? plugins : new ArrayList<>()));

        // Messages and flags are copied as stored; a missing key sets the model field to null.
        this.getModel().setValue("FConfirmMsg", op.get("ConfirmMsg"));
        this.getModel().setValue("FSuccessMsg", op.get("SuccessMsg"));
        this.getModel().setValue("FLogEnable", op.get("LogEnable"));
        this.getModel().setValue("FOpMessageEnable", op.get("OpMessageEnable"));
        this.getModel().setValue("FSaveAndSubmit", op.get("SaveAndSubmit"));

        // 控制tab标签是否可选
        if (isvList.contains(opIsv) && !StringUtils.equals(getEntityMetadata().getIsv(), opIsv)) {
            //操作提示是否控制选择
            ExtLockTypeEnum lockTypeMsg = ExtensibleDao.getExtLockType(entityMetadata, "Operation",
                    getPageCache().get("modelType"), opId, "operationprompt");
            if ("lock".equals(lockTypeMsg.toString())) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"fconfirmmsg", F_SUCCESS_MSG});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"fconfirmmsg", F_SUCCESS_MSG});
            }

            // 记录操作日志是否控制选择
            ExtLockTypeEnum lockTypeLog = ExtensibleDao.getExtLockType(entityMetadata, "Operation",
                    getPageCache().get("modelType"), opId, "writeoperationlog");
            boolean logEnable = false;
            boolean opMessageEnable = false;
            // The parent's copy of this operation supplies the inherited log and reason flags;
            // under "speciallock" a flag switched on in the parent cannot be changed here, while
            // one that is off stays editable.
            EntityMetadata parentMetadata =
                    (EntityMetadata) MetadataDao.readMeta(entityMetadata.getParentId(), MetaCategory.Entity);
            if (parentMetadata != null) {
                List<Operation> operations = parentMetadata.getRootEntity().getOperations();

                if (operations != null && !operations.isEmpty()) {
                    Optional<Operation>
                            first = operations.stream().filter(o -> opId.equals(o.getId())).findFirst();
                    if (first.isPresent()) {
                        Operation operation = first.get();
                        logEnable = operation.isLogEnable();
                        opMessageEnable = operation.isOpMessageEnable();
                    }
                }
            }
            if ("lock".equals(lockTypeLog.toString())) {
                getView().setEnable(Boolean.FALSE, new String[]{"flogenable"});
            } else if ("speciallock".equals(lockTypeLog.toString()) && logEnable) {
                getView().setEnable(Boolean.FALSE, new String[]{"flogenable"});
            } else {
                getView().setEnable(Boolean.TRUE, new String[]{"flogenable"});
            }

            // 记录操作原因是否控制选择
            ExtLockTypeEnum lockTypeReason = ExtensibleDao.getExtLockType(entityMetadata, "Operation",
                    getPageCache().get("modelType"), opId, "recordoperationreason");
            if ("lock".equals(lockTypeReason.toString())) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"fopmessageenable"});
            } else if ("speciallock".equals(lockTypeReason.toString()) && opMessageEnable) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"fopmessageenable"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"fopmessageenable"});
            }

            //刷新值是否控制选择
            ExtLockTypeEnum lockTypeRefresh = ExtensibleDao.getExtLockType(entityMetadata, "Operation",
                    getPageCache().get("modelType"), opId, "refreshfieldsafterop");
            TreeView treeView = (TreeView) this.getControl("fieldtree");
            // "lock" makes the tree single-select and disables removal; "speciallock" keeps
            // multi-select and leaves the remove button to the per-row check in entryRowClick; any
            // other type enables both.
            if ("lock".equals(lockTypeRefresh.toString())) {
                treeView.setMulti(Boolean.FALSE);
                getView().setEnable(Boolean.FALSE, new String[]{BTN_REMOVE});
            } else if ("speciallock".equals(lockTypeRefresh.toString())) {
                treeView.setMulti(Boolean.TRUE);
            } else {
                treeView.setMulti(Boolean.TRUE);
                getView().setEnable(Boolean.TRUE, new String[]{BTN_REMOVE});
            }
        } else {
            // An operation of the current ISV, or one with no listed ISV, gets every tab control
            // enabled and a multi-select tree.
            TreeView treeView = (TreeView) this.getControl("fieldtree");
            treeView.setMulti(Boolean.TRUE);
            getView().setEnable(Boolean.TRUE, new String[]{"fconfirmmsg", F_SUCCESS_MSG,
                "flogenable", "fopmessageenable", BTN_REMOVE});
        }
    }

    /**
     * Resets the tab controls when a new operation is added. The values are set between beginInit
     * and endInit, the same bracket this class uses for other programmatic values, and the
     * permission picker is enabled again because the previous operation may have disabled it.
     */
    private void clearOtherTagContent() {
        IDataModel model = this.getModel();
        model.beginInit();
        model.setValue(F_VALID_RULEDES, null);
        model.setValue(F_VALID_RULE, null);
        model.setValue(F_SERVICE_DESC, null);
        model.setValue(F_SERVICE, null);
        model.setValue(F_PERMISSIONDES, null);
        model.setValue(F_PERMISSION, null);
        model.setValue(F_SERVICE_PLUGIN_1, null);
        model.setValue("fconfirmmsg", null);
        model.setValue(F_SUCCESS_MSG, null);
        model.setValue("flogenable", false);
        model.setValue("fopmessageenable", false);
        model.endInit();
        this.getView().setEnable(Boolean.TRUE, new String[]{F_PERMISSIONDES});
        getView().updateView("tabothercontrol");
    }

    // 设置服务校集合显示值
    public void setFValidRuleDes(List<Map<String, Object>> fvalidRuleList) {
        // Joins the descriptions with ", "; a separator is added only once the text built so far
        // is not blank, so empty or null descriptions add nothing. Example: [{Description: "A"},
        // {Description: "B"}] gives "A, B". A blank list leaves the field unchanged.
        if (!StringUtils.isBlank(fvalidRuleList)) {
            String fvalidruledes = "";
            StringBuilder bld = new StringBuilder();

            for (Map<String, Object> map : fvalidRuleList) {
                String des = map.get("Description") == null ? "" : (String) map.get("Description");
                bld.append(StringUtils.isBlank(fvalidruledes) ? des : ", " + des);
                fvalidruledes = bld.toString();
            }

            this.getModel().beginInit();
            this.getModel().setValue(F_VALID_RULEDES, fvalidruledes);
            this.getModel().endInit();
            this.getView().updateView(F_VALID_RULEDES);
        }

    }

    // 设置服务校集合内容
    public void setFServiceDes(List<Map<String, Object>> fserviceList) {

        // Same joining as the validation text but over each service's Name, and set without
        // beginInit, so the change is handled like a normal value change.
        if (!StringUtils.isBlank(fserviceList)) {
            String val = "";
            StringBuilder bld = new StringBuilder();

            for (Map<String, Object> element : fserviceList) {
                String des = element.get(KEY_NAME) == null ? "" : element.get(KEY_NAME).toString();
                bld.append(StringUtils.isBlank(val) ? des : ", " + des);
                val = bld.toString();
            }

            this.getModel().setValue(F_SERVICE_DESC, val);
        }
    }

    // 权限显示值
    public void setFPermissiondes(Map<String, Object> permission) {
        // The display name is looked up in perm_permitem by the ItemId; no permission or no ItemId
        // shows an empty text.
        this.getModel().beginInit();
        if (permission != null && permission.containsKey(ITEM_ID)) {
            List<String> permissionIds = new ArrayList<>();
            permissionIds.add((String) permission.get(ITEM_ID));// perm_permitem
            Map<String, String> permissionMap = this.getPermItemsByIds(permissionIds);
            this.getModel().setValue(F_PERMISSIONDES, permissionMap.get(NAME));
        } else {
            this.getModel().setValue(F_PERMISSIONDES, "");
        }
        this.getModel().endInit();
        this.getView().updateView(F_PERMISSIONDES);
    }

    /**
     * 显示参数设置
     *
     * @param opType 操作类型
     * @param parameter 参数
     * @param opId 操作项id
     * @param isIsv 是否是ISV操作项
     */
    private void showParameterSettings(Object opType, Object parameter, String opId, boolean isIsv) {
        // Any open parameter form is closed first so only one exists. The form id comes from the
        // operation type's setting form and falls back to ide_nonepara when the type is unknown or
        // has none, so it is never null at the check below.
        closeParameterSettings();
        String formid = "ide_nonepara";
        OperationType operationType = OperationTypeCache.LoadSingle((String) opType);
        if (operationType != null && StringUtils.isNotBlank(operationType.getSettingFormId())) {
            formid = operationType.getSettingFormId();
        }
        if (formid != null) {
            String contextCache = getPageCache().get(KEY_CONTEXT_CACHE);
            List<List<Map<String, Object>>> formContext = SerializationUtils.fromJsonString(contextCache, List.class);
            final FormShowParameter paraSettings = new FormShowParameter();
            // The form opens inside the TabParaSettings container, and its page id is cached so
            // createOperationParameter can read the parameter back and closeParameterSettings can
            // close it.
            paraSettings.getOpenStyle().setShowType(ShowType.InContainer);
            paraSettings.getOpenStyle().setTargetKey("TabParaSettings");
            paraSettings.setFormId(formid);
            // 上下文
            paraSettings.setCustomParam(META_CONTEXT, formContext);
            paraSettings.setCustomParam(PARAMETER, parameter);
            paraSettings.setCustomParam("OpType", opType);
            paraSettings.setCustomParam("opId", opId);
            paraSettings.setCustomParam(ENTITY_ID, getPageCache().get(KEY_ENTITY_ID_CACHE));
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // The working list is put on this form's show parameter and the parameter is cached
            // again, so the parameter form can read the other operations.
            formShowParameter.setCustomParam("Ops", getOps());
            getView().cacheFormShowParameter();
            // The open-form parameter editor also receives the container controls of this form as
            // targets for its show types.
            if ("ide_openformparaedit".equals(formid)) { //打开表单（新设计器）
                paraSettings.setCustomParam("isNewDesigner", "true");
                Map<String, Map<String, String>> formItems = this.getFormItems((Map<String, Object>) parameter);
                paraSettings.setCustomParam("formItems", formItems);
            }
            // ISV操作项其中的元素全部可编辑。(ISV字典)
            if(!isIsv){
                //控制操作参数是否可编辑
                EntityMetadata entityMetadata = ((EntityMetadata) getEntityMetadata());
                ExtLockTypeEnum lockType = ExtensibleDao
                        .getOperationExtLockType(entityMetadata, "Operation", getPageCache().get("modelType"), opId, (String)opType, "parameter");
                if("lock".equals(lockType.toString())){
                    paraSettings.setStatus(OperationStatus.VIEW);
                }else if("speciallock".equals(lockType.toString())){ //扩展基类设计时中校验'特殊参数'是否修改的锁定类型
                    paraSettings.setCustomParam("lockType", "speciallock");
                }
            }
            this.getView().showForm(paraSettings);
            this.getPageCache().put(TAB_PARA_SETTINGS_PAGE_ID, paraSettings.getPageId());
        }
    }

    /**
     * 获取容器面板控件
     */
    private Map<String, Map<String, String>> getFormItems(Map<String, Object> parameter) {
        // Returns the same key-to-name map of container controls under both "InContainer" and
        // "NewTabPage", or empty maps' holder when no form metadata exists. A non-blank TargetKey
        // from the parameter turns on matching, which lists that control whatever its type.
        if (getFormMetadata() == null) {
            return new HashMap<>();
        }
        boolean isCompatibility = false;
        String targetKey = "";
        if (parameter != null) {
            targetKey = (String)parameter.get("TargetKey");
        }
        //已选目标容器时，隐藏的该控件也列出
        if (StringUtils.isNotBlank(targetKey)) {
            isCompatibility = true;
        }
        List<ControlAp<?>> items = ((FormMetadata) getFormMetadata()).getRootAp().getItems();
        Map<String, String> containerMap = new HashMap<>();
        Map<String, String> tabMap = new HashMap<>();
        getSubItems(items, containerMap,tabMap, targetKey, isCompatibility, false);
        Map<String, Map<String, String>> itemMap = new HashMap<>(2);
        itemMap.put("InContainer", containerMap);
        itemMap.put("NewTabPage", tabMap);
        return itemMap;
    }

    /**
     * 获取表单子数据项中容器面板 集合
     */
    private void getSubItems(List<ControlAp<?>> items, Map<String, String> containerMap,
                             Map<String, String> tabMap, String targetKey, boolean isCompatibility, boolean isHide) {
        // Walks the layout depth first. Hidden or invisible controls are skipped along with all
        // their descendants, which are visited with isHide set so none get listed. Only exact
        // classes count, so a subclass of FlexPanelAp is not listed. Example: a visible TabAp
        // holding a visible FlexPanelAp lists both; a control matching the target key is listed
        // and its children are not scanned.
        if (!items.isEmpty()) {
            for (ControlAp<?> item : items) {
                if (item.isHidden() || item.isInvisible() || isHide) {
                    if (item instanceof ContainerAp) {
                        getSubItems(((ContainerAp)item).getItems(), containerMap, tabMap, targetKey, isCompatibility, true);
                    }
                    continue;
                }

                if (isCompatibility && targetKey.equals(item.getKey())) {
                    containerMap.put(item.getKey(), item.getName().toString());
                    tabMap.put(item.getKey(), item.getName().toString());
                    continue;
                }

                if (item instanceof ContainerAp) {
                    getSubItems(((ContainerAp)item).getItems(), containerMap, tabMap, targetKey, isCompatibility, false);
                }
                if (item.getClass().equals(FlexPanelAp.class) || item.getClass().equals(AdvConChildPanelAp.class)
                        || item.getClass().equals(SplitPanelAp.class)) {
                    containerMap.put(item.getKey(), item.getName().toString());
                    tabMap.put(item.getKey(), item.getName().toString());
                } else if (item.getClass().equals(TabAp.class) || item.getClass().equals(TabPageAp.class)) {
                    containerMap.put(item.getKey(), item.getName().toString());
                    tabMap.put(item.getKey(), item.getName().toString());
                }
            }
        }
    }

    /**
     * Closes the embedded parameter form, sends the close action to the client and forgets its
     * page id; without a cached id nothing happens.
     */
    private void closeParameterSettings() {
        String pageId = getPageCache().get(TAB_PARA_SETTINGS_PAGE_ID);
        if (pageId != null) {
            IFormView view = this.getView().getView(pageId);
            view.close();
            getView().sendFormAction(view);
            getPageCache().remove(TAB_PARA_SETTINGS_PAGE_ID);
        }
    }

    // 获取权限项显示值
    private Map<String, String> getPermItemsByIds(List<String> ids) {
        // Every loaded item is written under the single key "name", so with one id the map holds
        // that item's name; an id not found in the cache leaves the map empty.
        Map<String, String> permItems = new HashMap<>(16);
        if (ids != null && !ids.isEmpty()) {
            Map<Object, DynamicObject> loadFromCache =
                    BusinessDataReader.loadFromCache(ids.toArray(), EntityMetadataCache.getDataEntityType("perm_permitem"));
            for (Map.Entry<Object, DynamicObject> entry : loadFromCache.entrySet()) {
                DynamicObject dynamicObject = entry.getValue();
                permItems.put(NAME, dynamicObject.get(NAME).toString());
            }
            return permItems;
        }
        return permItems;
    }

    // 获取当前操作项
    private Map<String, Object> getCurrentOp(String key) {
        // Matches Key ignoring case. Each call works on a freshly deserialized list, so the
        // returned map is a copy: changes reach the cache only when written back, and no match
        // returns a new empty map.
        List<Map<String, Object>> ops = getOps();
        for (Map<String, Object> op: ops) {
            if (key.equalsIgnoreCase((String) op.get(KEY))) {
                return op;
            }
        }
        return new HashMap<>();
    }

    /**
     * Deserializes a fresh list from the "value" cache on every call; a blank cache gives an empty
     * list.
     */
    private List<Map<String, Object>> getOps() {
        List<Map<String, Object>> ops = new ArrayList<>(10);
        String value = getPageCache().get(VALUE);
        if (StringUtils.isNotBlank(value)) {
            ops = SerializationUtils.fromJsonStringToList(value, Map.class);
        }
        return ops;
    }

    /**
     * 新增操作项
     */
    private void addOperation() {
        // Opens the operation editor modally with the context, entity id and current operations;
        // the "new" close callback adds the result.
        final FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_operationedit");
        final List<List<Map<String, Object>>> context = SerializationUtils.fromJsonStringToList(getPageCache().get(KEY_CONTEXT_CACHE), List.class);
        parameter.setCustomParam(META_CONTEXT, context);
        parameter.setCustomParam(ENTITY_ID, getPageCache().get(KEY_ENTITY_ID_CACHE));
        parameter.setCustomParam("formId",this.getView().getFormShowParameter().getParentFormId());
        parameter.setCustomParam("metaType","entitymeta");
        parameter.setCustomParam("propertyName","Operations");
        parameter.setCustomParam("Ops",getOps());
        parameter.setCustomParam("buttonOpType","isNewOp");
        parameter.setCloseCallBack(new CloseCallBack(this, "new"));
        this.getView().showForm(parameter);
    }

    /**
     * 删除操作项
     */
    private void deleteOperation() {
        // Deletes the focused operation row unless the runtime form still references its key. In
        // that case the references are shown in custom_entitrefresult and nothing is removed.
        // Otherwise the first operation whose Key matches ignoring case is removed from the list
        // and the grid, and a neighbouring operation is loaded.
        final AbstractGrid grid = (AbstractGrid) getView().getControl(ENTRY_KEY);
        int rowIndex = grid.getEntryState().getFocusRow();
        if (rowIndex < 0) {
            getView().showTipNotification(
                    ResManager.getKDString("CusDevOperationPlugin_1", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
        } else {
            String opKey = (String) this.getModel().getValue(OP_CODE, rowIndex);
            Map<String, List<String>> map = validateOperationNotReferenced(opKey);
            if (map.isEmpty()) {
                List<Map<String, Object>> ops = getOps();
                for (int i = 0; i < ops.size(); i++) {
                    Map<String, Object> item = ops.get(i);
                    if (opKey.equalsIgnoreCase((String) item.get(KEY))) {
                        ops.remove(i);

                        getPageCache().put(VALUE, SerializationUtils.toJsonString(ops));
                        getModel().deleteEntryRow(ENTRY_KEY, rowIndex);

                        // After removing the last operation the row cache is cleared and an empty
                        // operation is loaded, which closes the parameter form and blanks the tab.
                        if (ops.isEmpty()) {
                            getPageCache().remove("entry_row_cache");
                            loadOperationEditPage(-1, "");
                            return;
                        }
                        //选中上一行，删除的是第一行时选中新的第一行
                        if (rowIndex != 0) {
                            String upOpKey = (String) ops.get(i - 1).get(KEY);
                            loadOperationEditPage(rowIndex - 1, upOpKey);

                            getPageCache().put("entry_row_cache", String.valueOf(rowIndex - 1));
                            Map<String, Object> selectRowInfo = new HashMap<>(2);
                            selectRowInfo.put(KEY_ROW, rowIndex - 1);
                            selectRowInfo.put(KEY_OP_KEY, upOpKey);
                            getPageCache().put(KEY_SELECT_ROW_INFO_CACHE, SerializationUtils.toJsonString(selectRowInfo));
                            return;
                        } else {
                            // Removing the first row selects and loads the new first row.
                            EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_KEY);
                            entryGrid.selectRows(0);
                            String upOpKey = (String) ops.get(0).get(KEY);
                            this.loadOperationEditPage(0, upOpKey);

                            getPageCache().put("entry_row_cache", String.valueOf(0));

                            Map<String, Object> selectRowInfo = new HashMap<>(2);
                            selectRowInfo.put(KEY_ROW, 0);
                            selectRowInfo.put(KEY_OP_KEY, upOpKey);
                            getPageCache().put(KEY_SELECT_ROW_INFO_CACHE, SerializationUtils.toJsonString(selectRowInfo));
                            return;
                        }

                    }
                }
            } else {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("custom_entitrefresult");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("info", SerializationUtils.toJsonString(map));
                parameter.setCustomParam("type", "operation");
                this.getView().showForm(parameter);
            }
        }
    }

    /**
     * Returns the places in the runtime form metadata that use the operation key; an empty map
     * means none. It is also empty when the entity id or the form metadata is missing.
     */
    private Map<String, List<String>> validateOperationNotReferenced(String opKey) {
        Map<String, List<String>> refDescList = new HashMap<>(16);
        String entityId = getPageCache().get(KEY_ENTITY_ID_CACHE);
        if (StringUtils.isNotBlank(entityId)) {
            FormMetadata formMetadata =
                    (FormMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
            if (formMetadata != null) {
                refDescList = OperationKeyFinder.findOperationsByKey(formMetadata, opKey);
            }
        }
        return refDescList;
    }

    /**
     * Button keys are matched ignoring case, and each one opens its picker or runs its add, delete
     * or remove action.
     */
    public void click(final EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if (F_VALID_RULEDES.equalsIgnoreCase(key)) {
            this.selectValidRules();
        } else if (F_PERMISSIONDES.equalsIgnoreCase(key)) {
            this.selectPermission();
        } else if (F_SERVICE_PLUGIN.equalsIgnoreCase(key)) {
            this.selectServicePlugins();
        } else if (BTN_REMOVE.equalsIgnoreCase(key)) {
            this.removeRefreshFields();
        } else if (F_SERVICE_DESC.equalsIgnoreCase(key)) {
            this.selectService();
        } else if (NEW_OP.equalsIgnoreCase(key)) {
            this.addOperation();
        } else if (DELETE_OP.equalsIgnoreCase(key)) {
            this.deleteOperation();
        }
    }

    /**
     * Closing a dialog without return data changes nothing. Every other result is written into the
     * model, and for rules, permission and services also into the cached "op", which getOperation
     * starts from when the tab is saved.
     */
    public void closedCallBack(final ClosedCallBackEvent evt) {

        if (evt.getReturnData() == null) {
            return;
        }

        String actionId = evt.getActionId();

        // Adding an operation whose type already exists checks the "repetition" lock by the
        // existing operation's id, falling back to the type when that lookup gives "defaults".
        // "lock" refuses the new operation with an error. Example: adding a second "submit" is
        // refused when the first one's repetition lock is "lock".
        if ("new".equalsIgnoreCase(actionId)) {
            Map<String, Object> op = (Map<String, Object>) evt.getReturnData();
            String opType =(String) op.get(OPERATION_TYPE);
            List<Map<String, Object>> ops = this.getOps();
            for (Map<String, Object> operation : ops) {
                if (opType.equals(operation.get(OPERATION_TYPE))) {
                    EntityMetadata entityMetadata = ((EntityMetadata) getEntityMetadata());
                    ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata,
                            "Operation", entityMetadata.getModelType(), (String) operation.get("Id"), "repetition");
                    if("defaults".equals(lockType.toString())){
                        lockType = ExtensibleDao.getExtLockType(entityMetadata,
                                "Operation", entityMetadata.getModelType(), opType, "repetition");
                    }
                    if ("lock".equals(lockType.toString())) {
                        this.getView().showErrorNotification(
                                String.format(ResManager.getKDString("CusDevOperationPlugin_2",
                                        BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]),
                                opType));
                        return;
                    }
                }
            }
            String preRowCache = getPageCache().get("entry_row_cache");
            String paraPageId = getPageCache().get(TAB_PARA_SETTINGS_PAGE_ID);
            if (StringUtils.isNotBlank(preRowCache) && StringUtils.isNotBlank(paraPageId)
                    && this.getView().getView(paraPageId).getModel().isDataLoaded()) {
                if (!this.checkAndSaveOperationEdit(Integer.parseInt(preRowCache))) {
                    return;
                }
                ops = this.getOps();
            }
            // The new operation becomes the cached "op" before the tab is cleared, so the next
            // save builds on it.
            int rowIndex = getModel().createNewEntryRow(ENTRY_KEY);
            getPageCache().put(KEY_OP, SerializationUtils.toJsonString(op));
            //清空标签页其他内容
            // ---- 清空内容Start----------------
            this.clearOtherTagContent();
            //树型控件恢复多选
            TreeView treeView = (TreeView) this.getControl("fieldtree");
            treeView.setMulti(Boolean.TRUE);
            getView().setEnable(Boolean.TRUE,
                new String[]{"fpermissiondes", "fconfirmmsg", F_SUCCESS_MSG, "flogenable", "fopmessageenable",
                    BTN_REMOVE});
            // ---- 清空内容End----------------
            getModel().setValue(OP_TYPE, op.get(OPERATION_TYPE), rowIndex);
            getModel().setValue(OP_CODE, op.get(KEY), rowIndex);
            getModel().setValue(OP_NAME, op.get(KEY_NAME), rowIndex);
            getModel().setValue(ID, op.get(KEY_ID), rowIndex);
            // Like loaded rows, a new row is locked when its type is not default-capable.
            if(!isDefTypeSupported((String)op.get(OPERATION_TYPE))){
                EntryGrid grid =  (EntryGrid)this.getControl(ENTRY_KEY);
                grid.setRowLock(true,new int[]{rowIndex});
            }

            // New operations belong to the bill's ISV, both on the row and in the operation's
            // IsvFlag.
            getModel().setValue("isv", getPageCache().get("billIsv"), rowIndex);

            EntryGrid entryGrid =  (EntryGrid)this.getControl(ENTRY_KEY);
            entryGrid.selectRows(rowIndex);

            Map<String, Object> selectRowInfo = new HashMap<>(2);
            selectRowInfo.put(KEY_ROW, rowIndex);
            selectRowInfo.put(KEY_OP_KEY, op.get(KEY));
            getPageCache().put(KEY_SELECT_ROW_INFO_CACHE, SerializationUtils.toJsonString(selectRowInfo));

            op.put("IsvFlag",getPageCache().get("billIsv"));
            ops.add(op);
            getPageCache().put(VALUE, SerializationUtils.toJsonString(ops));
            // The isNew flag makes the following simulated click skip saving the previously
            // selected row before loading the new one.
            getPageCache().put("isNew", "isNewOperation");
            RowClickEvent rowClickEvent = new RowClickEvent(entryGrid,rowIndex);
            this.entryRowClick(rowClickEvent);
        } else if ("selectServicePlugins".equalsIgnoreCase(actionId)) {
            // Only the model field changes here; the plugins reach the operation when getOperation
            // reads that field.
            Map<String, Object> ret = (Map<String, Object>) evt.getReturnData();
            List<Map<String, Object>> plugins = (List<Map<String, Object>>) ret.get(VALUE);
            getModel().setValue(F_SERVICE_PLUGIN, SerializationUtils.toJsonString(plugins));
        } else if ("setValidRules".equalsIgnoreCase(actionId)) {
            // The returned rules go into the model field, the joined description and the cached
            // operation's Validations.
            Map<String, Object> op = (Map<String, Object>) SerializationUtils
                    .fromJsonString(getPageCache().get(KEY_OP), Map.class);
            getModel().setValue(F_VALID_RULE, SerializationUtils.toJsonString(evt.getReturnData()));
            this.setFValidRuleDes(StringUtils.isBlank((Object)evt.getReturnData()) ? new ArrayList<>() :
                    (List<Map<String, Object>>)evt.getReturnData());
            op.put(VALIDATIONS, evt.getReturnData());
            getPageCache().put(KEY_OP, SerializationUtils.toJsonString(op));
        } else if ("selectPermitems".equals(actionId)) {
            // The return data's "value" map is stored as the operation's PermissionItem, and its
            // ItemId as PermissionItemId, besides the model fields.
            Map<String, Object> op = (Map<String, Object>) SerializationUtils
                    .fromJsonString(getPageCache().get(KEY_OP), Map.class);
            if (!op.containsKey(PERMISSION_ITEM)
                    || op.get(PERMISSION_ITEM) == null || !(op.get(PERMISSION_ITEM) instanceof Map)) {
                op.put(PERMISSION_ITEM, new HashMap<>());
            }
            Map<String, Object> permitems = (Map<String, Object>) evt.getReturnData();

            Map<String, Object> listPermitems =  (Map<String, Object>) permitems.get(VALUE);
            this.setFPermissiondes(listPermitems);
            getModel().setValue(F_PERMISSION, SerializationUtils.toJsonString(listPermitems));
            op.put(PERMISSION_ITEM, listPermitems);
            Object itemId = listPermitems.get(ITEM_ID);
            op.put("PermissionItemId", itemId);
            getPageCache().put(KEY_OP, SerializationUtils.toJsonString(op));
        } else if ("operationService".equals(actionId)) {
            // The returned service rules become the cached operation's OpBizRules and fill the
            // description and model field.
            Map<String, Object> op = (Map<String, Object>) SerializationUtils
                    .fromJsonString(getPageCache().get(KEY_OP), Map.class);
            op.put(OP_BIZ_RULES, evt.getReturnData());
            getPageCache().put(KEY_OP, SerializationUtils.toJsonString(op));
            setFServiceDes((List<Map<String, Object>>) evt.getReturnData());
            getModel().setValue(F_SERVICE, SerializationUtils.toJsonString(evt.getReturnData()));
        }
    }

    /**
     * 保存当前操作项的编辑内容
     *
     * @param row 操作项所在行
     */
    private void saveOperationEdit(int row) {
        // Writes the tab into the given row and the working list. It stops with a tip when another
        // operation (different Id) already has the same Key, compared case-sensitively. For
        // "openform", it stops when model type, form or a needed target key is missing. A null
        // from getOperation saves nothing.
        List<Map<String, Object>> ops = getOps();
        // 当前标签页的操作项
        Map<String, Object> data = this.getOperation();
        if (data != null && ops != null) {
            for (Map<String, Object> op : ops) {
                if (op.get(KEY).equals(data.get(KEY)) && !op.get(KEY_ID).equals(data.get(KEY_ID))) {
                    this.getView().showTipNotification(
                        ResManager.getKDString("CusDevOperationPlugin_3", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
                    return;
                }
            }
            String opType = (String) this.getModel().getValue(FTYPE);
            // 校验参数是否适合打开表单类型
            if ("openform".equals(opType) && data.get(PARAMETER) != null) {
                Map<String, Object> parameter = (Map<String, Object>) data.get(PARAMETER);
                String form = (String) parameter.get("Form");
                String modelType = (String) parameter.get("ModelType");
                String targetKey = (String) parameter.get("TargetKey");
                String showType = (String) parameter.get("ShowType");
                StringBuilder tips = new StringBuilder();
                if (StringUtils.isBlank(modelType)) {
                    tips.append(ResManager.getKDString("CusDevOperationPlugin_4",
                            BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
                }
                if (StringUtils.isBlank(form)) {
                    tips.append(ResManager.getKDString("CusDevOperationPlugin_5",
                            BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
                }
                if ((isShowTargetKey(showType)) && (StringUtils.isBlank(targetKey))) {
                    tips.append(ResManager.getKDString("CusDevOperationPlugin_6",
                            BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
                }
                if (StringUtils.isNotBlank(tips.toString())) {
                    // The joined tips have their final character dropped before being formatted
                    // into the CusDevOperationPlugin_7 message.
                    this.getView().showTipNotification(String.format(ResManager.getKDString("CusDevOperationPlugin_7",
                            BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]), tips.substring(0, tips.length() - 1)));
                    return;
                }
            }
            getModel().setValue(OP_CODE, data.get(KEY), row);
            getModel().setValue(OP_NAME, data.get(KEY_NAME), row);

            Map<String, Object> selectRowInfo = new HashMap<>(2);
            selectRowInfo.put(KEY_ROW, row);
            selectRowInfo.put(KEY_OP_KEY, data.get(KEY));
            getPageCache().put(KEY_SELECT_ROW_INFO_CACHE, SerializationUtils.toJsonString(selectRowInfo));

            ListIterator<Map<String, Object>> iterator = ops.listIterator();
            while (iterator.hasNext()) {
                Map<String, Object> next = iterator.next();
                // Removing through the iterator and adding at the same point keeps the edited
                // operation at its original list position.
                if (next.get(KEY_ID).equals(data.get(KEY_ID))) {
                    iterator.remove();
                    iterator.add(data);
                }
            }
            getPageCache().put(VALUE, SerializationUtils.toJsonString(ops));

        }
    }

    private boolean checkAndSaveOperationEdit(int row) {
        Map<String, Object> check = this.checkOperationData();
        if (!(boolean) check.get(KEY_SUCCESS)) {
            this.getView().showTipNotification((String) check.get(ERRORS));
            return false;
        }
        this.saveOperationEdit(row);
        return true;
    }

    /**
     * A blank show type needs no target key; otherwise the value must parse as an integer, and
     * only NewTabPage, InContainer and IFrame need one.
     */
    private boolean isShowTargetKey(Object value) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        return isShowTargetKey(Integer.parseInt(value.toString()));
    }

    private boolean isShowTargetKey(int value) {
        return (value == ShowType.NewTabPage.getValue()) || (value == ShowType.InContainer.getValue())
            || (value == ShowType.IFrame.getValue());
    }

    /**
     * Replaces the operation with the same Id in the list and copies the header code and name into
     * the grid row with that list index, so list order and row order are expected to match.
     */
    private void editOp(Map<String, Object> opEdit) {

        List<Map<String, Object>> ops = getOps();
        int i = 0;
        int index = -1;
        for (Map<String, Object> op : ops) {

            if (opEdit.get(KEY_ID).equals(op.get(KEY_ID))) {
                index = i;
                break;
            }
            i++;
        }

        if (index >= 0) {
            ops.set(index, opEdit);
            getModel().setValue(OP_CODE, getModel().getValue(FCODE), index);
            getModel().setValue(OP_NAME, getModel().getValue(FNAME), index);
            getPageCache().put(VALUE, SerializationUtils.toJsonString(ops));
        }
    }
    /**
     * 获取页面值为Map，为创建和编辑提供基础模型
     *
     * @return Map<String, Object>
     */
    private Map<String, Object> getOperation() {

        // Builds the operation map from the cached "op" with the tab's current values laid over
        // it. It returns null when nothing is cached, or when a push-and-save parameter lacks a
        // target bill or rule id and the rule id is not "@all". Example: rule id "@all" with an
        // empty target bill passes.
        Map<String, Object> op = null;
        String s = getPageCache().get(KEY_OP);
        if (StringUtils.isBlank(s)) {
            return op;
        }
        op = SerializationUtils.fromJsonString(s, Map.class);
        String opType = (String) this.getModel().getValue(FTYPE);
        IDataModel model = this.getModel();
        op.put(OPERATION_TYPE, opType);// 操作类型
        if (!op.containsKey(KEY_ID)) {
            // An operation without an Id gets a new one here, so saving always compares and
            // replaces by Id.
            op.put(KEY_ID, Uuid16.create().toString());
        }
        // 操作项编码
        op.put(KEY, model.getValue(FCODE));

        // 操作显示值
        op.put(KEY_NAME, model.getValue(FNAME));

        // 插件集合
        Object plugins = model.getValue(F_SERVICE_PLUGIN);

        op.put("Plugins", StringUtils.isBlank(plugins) ? new ArrayList()
                : SerializationUtils.fromJsonStringToList(plugins.toString(), Map.class));

        // 确认信息
        Object confirmMsg = model.getValue("FConfirmMsg");
        op.put("ConfirmMsg", confirmMsg == null ? "" : confirmMsg.toString());

        // 成功信息
        Object successMsg = model.getValue("FSuccessMsg");
        op.put("SuccessMsg", successMsg == null ? "" : successMsg.toString());

        // 记录操作日志
        Object logEnable = model.getValue("FLogEnable");
        op.put("LogEnable", logEnable == null ? false : (boolean)logEnable);

        // 记录操做原因
        Object opMsg = model.getValue("FOpMessageEnable");
        op.put("OpMessageEnable", opMsg == null ? false : (boolean)opMsg);

        // 保存并提交
        if ("submit".equals(opType)) {
            Object saveAndSubmit = model.getValue("FSaveAndSubmit");
            op.put("SaveAndSubmit", saveAndSubmit == null ? false : (boolean)saveAndSubmit);
        }
        // The parameter is read from the embedded parameter form, or is a NoneParameter when no
        // form is open.
        OperationParameter parameter = this.createOperationParameter(opType);
        if (parameter instanceof PushAndSaveParameter) {
            String targetBill = ((PushAndSaveParameter) parameter).getTargetBill();
            String ruleId = ((PushAndSaveParameter) parameter).getRuleId();
            if ((StringUtils.isEmpty(targetBill) || StringUtils.isEmpty(ruleId)) && !ALL_RULE.equals(ruleId)) {
                this.getView().showErrorNotification(
                        ResManager.getKDString("CusDevOperationPlugin_9",
                                BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
                return null;
            }
        }
        List<IDataEntityType> dts = new ArrayList<>(10);
        op.put(PARAMETER, new DcJsonSerializer(new ListDcxmlBinder(false, dts)).serializeToMap(parameter, null));

        // 服务校验
        Object validtions = model.getValue(F_VALID_RULE);
        op.put(VALIDATIONS, StringUtils.isBlank(validtions) ? new ArrayList<>()
                : SerializationUtils.fromJsonStringToList(validtions.toString(), Map.class));
        // 权限项
        Object permission = model.getValue(F_PERMISSION);
        op.put(PERMISSION_ITEM, StringUtils.isBlank(permission) ? new HashMap<>()
                : SerializationUtils.fromJsonString(permission.toString(), Map.class));

        // Refresh fields come from the tree's checked node ids, not from the refreshfields grid.
        // Each id keeps the IsvFlag it had in the previous RefreshFields, and newly checked ids
        // get none.
        TreeView treeView = (TreeView) this.getView().getControl(FIELD_TREE);
        List<String> selNodeIds = treeView.getTreeState().getCheckedNodeIds();
        List<Map<String, Object>> fields = op.get(REFRESH_FIELDS) == null ? new ArrayList<>()
                : (List<Map<String, Object>>) op.get(REFRESH_FIELDS);
        Map<String, String> idAndIsv = new HashMap<>(fields.size());
        for(Map<String, Object> field : fields) {
            idAndIsv.put((String) field.get(KEY_ID), (String) field.get("IsvFlag"));
        }
        List<FieldId> selFields = new ArrayList<>(10);
        for (String id : selNodeIds) {
            selFields.add(new FieldId(id));
        }
        OperationEditPlugin.FieldIdListSerializer refreshFieldsJson = new OperationEditPlugin.FieldIdListSerializer();
        refreshFieldsJson.setItems(selFields);
        Object items = new DcJsonSerializer(new ListDcxmlBinder(false, dts)).serializeToMap(refreshFieldsJson, null)
            .get(KEY_ITEMS);

        if (items instanceof List) {
            List<Map<String, Object>> itemsList = (List<Map<String, Object>>) items;
            for(Map<String, Object> item : itemsList) {
                String id = (String) item.get(KEY_ID);
                if ((id != null) && (idAndIsv.containsKey(id))) {
                    item.put("IsvFlag", idAndIsv.get(id));
                }
            }
        }
        op.put(REFRESH_FIELDS, items == null ? new ArrayList<>() : items);

        return op;
    }

    /**
     * Without a cached parameter page id there is nothing to read, so an empty parameter is used.
     */
    private OperationParameter createOperationParameter(String opType) {
        String pageId = getPageCache().get(TAB_PARA_SETTINGS_PAGE_ID);
        if (StringUtils.isBlank(pageId)) {
            return new NoneParameter();
        }
        return OperationEditPlugin.createOperationParameter(opType, this.getView().getView(pageId));
    }

    /**
     * Returns the first plugin on the view that is an AbstractOpParameterPlugin, or null for a
     * null view, a view without a plugin proxy, or no such plugin.
     */
    private AbstractOpParameterPlugin<?> getOpParameterPlug(IFormView view) {
        if (view == null) return null;
        FormViewPluginProxy proxy = (FormViewPluginProxy) view.getService(FormViewPluginProxy.class);
        if (proxy != null) {
            for (IFormPlugin plugin : proxy.getPlugIns()) {
                if (plugin instanceof AbstractOpParameterPlugin)
                    return (AbstractOpParameterPlugin<?>) plugin;
            }
        }
        return null;
    }

    /**
     * 设置服务校验、服务方案、服务插件、强制刷新页面等的可见性和可编辑性
     */
    private void setVisible() {
        // A blank or non-entity operation type hides validation, services, plugins, refresh
        // fields, success message and save-and-submit. For entity types these are shown, and
        // save-and-submit appears only for "submit".
        String opTypeId = (String) this.getModel().getValue(FTYPE);
        //判断操作类型是否为空或非实体操作
        if (StringUtils.isBlank(opTypeId) || !OperationTypeCache.isEntityOperation(opTypeId)) {
            getView()
                    .setVisible(false,F_VALID_RULEDES);
            getView()
                    .setVisible(false,F_SERVICE);
            getView()
                    .setVisible(false,F_SERVICE_PLUGIN_1);
            getView()
                    .setVisible(false,F_SERVICE_DESC);
            getView()
                    .setVisible(false,TAB_REFRESH_FIELDS);
            getView()
                    .setVisible(false,F_SUCCESS_MSG);
            getView()
                    .setVisible(false, F_SAVE_AND_SUBMIT);

        }else {
            getView()
                    .setVisible(true,F_VALID_RULEDES);
            getView()
                    .setVisible(true,F_SERVICE);
            getView()
                    .setVisible(true,F_SERVICE_PLUGIN_1);
            getView()
                    .setVisible(true,F_SERVICE_DESC);
            getView()
                    .setVisible(true,TAB_REFRESH_FIELDS);
            getView()
                    .setVisible(true,F_SUCCESS_MSG);
            if (!"submit".equals(opTypeId)){
                getView()
                        .setVisible(false, F_SAVE_AND_SUBMIT);
            }else {
                getView()
                        .setVisible(true, F_SAVE_AND_SUBMIT);
                List<Map<String, Object>> ops = getOps();
                //是否有多个保存操作
                if (!CollectionUtils.isEmpty(ops)) {
                    // Save-and-submit stays enabled while the box is ticked or at most one save
                    // operation exists; on reaching a second save with the box unticked it is
                    // disabled and the method returns. Example: two save operations and an
                    // unticked box disable it.
                    int saveOp = 0;
                    for (Map<String, Object> operate : ops) {
                        Object opType = operate.get(OPERATION_TYPE);
                        if ("save".equals(opType)) {
                            saveOp++;
                            boolean isTrue =
                                    getModel().getValue(F_SAVE_AND_SUBMIT) != null && (boolean)getModel().getValue(F_SAVE_AND_SUBMIT);
                            if (!isTrue && saveOp != 1) {
                                getView().setEnable(false, new String[]{F_SAVE_AND_SUBMIT});
                                return;
                            } else {
                                getView().setEnable(true, new String[]{F_SAVE_AND_SUBMIT});
                            }
                        }
                    }
                }
            }
        }
    }

    //选择服务校验
    private void selectValidRules() {
        // The cached extension marks for this operation id give the new and edited validation
        // rules under "fvalidruledes", which are passed to the rule dialog. Operation id, entity
        // id and model type are added only when "opIsIsv" is false, i.e. for another ISV's
        // operation.
        String opId = (String) getModel().getValue(ID);
        String operationExtType = this.getPageCache().get(OPERATION_EXT_TYPE_CACHE);
        Map<String, List<String>> fvalidruledes = new HashMap<>(2);
        if (StringUtils.isNotBlank(operationExtType)) {
            Map<String, Object> editContent =
                (Map<String, Object>) SerializationUtils.fromJsonString(operationExtType, Map.class);
            if (editContent != null) {
                Map<String, Map<String, List<String>>>
                    editContentMap = (Map<String, Map<String, List<String>>>) editContent.get(opId);
                if (editContentMap != null) {
                    fvalidruledes = editContentMap.get(F_VALID_RULEDES);
                }
            }
        }

        String contextCache = getPageCache().get(KEY_CONTEXT_CACHE);
        List<List<Map<String, Object>>> context = SerializationUtils.fromJsonString(contextCache, List.class);

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_validrules");

        if (!Boolean.parseBoolean(getPageCache().get("opIsIsv"))) {
            parameter.setCustomParam("opId", opId);
            parameter.setCustomParam(ENTITY_ID, this.getPageCache().get(KEY_ENTITY_ID_CACHE));
            parameter.setCustomParam("modelType", this.getPageCache().get("modelType"));
        }
        parameter.setCustomParam(F_VALID_RULEDES, fvalidruledes);
        parameter.setCustomParam("Rules", getModel().getValue(F_VALID_RULE));
        parameter.setCustomParam(META_CONTEXT, context);
        parameter.setCustomParam(META_TYPE, "entitymeta");
        parameter.setCustomParam("billIsv",getPageCache().get("billIsv"));
        parameter.setCloseCallBack(new CloseCallBack(this, "setValidRules"));
        this.getView().showForm(parameter);
    }
    // 选择操作项权限
    private void selectPermission() {
        // The selectable permission items come from the root entity map, the first element of the
        // entity part of the context.
        String contextCache = getPageCache().get(KEY_CONTEXT_CACHE);
        List<List<Map<String, Object>>> context = SerializationUtils.fromJsonString(contextCache, List.class);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_permitemsselect");
        parameter.setCustomParam("selectedPermitems", getModel().getValue(F_PERMISSION));
        parameter.setCustomParam(VALUE, context.get(0).get(0).get("PermissionItems"));
        parameter.setCustomParam(META_TYPE, "entitymeta");
        parameter.setCloseCallBack(new CloseCallBack(this, "selectPermitems"));
        this.getView().showForm(parameter);
    }

    // 选择服务插件
    private void selectServicePlugins() {
        // The plugin dialog receives the current plugins as a list, an empty one when the field is
        // blank, and the operation id only for another ISV's operation.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_plugins");
        parameter.setCustomParam("hideJava", "true");
        Object plugins = getModel().getValue(F_SERVICE_PLUGIN);
        if (!Boolean.parseBoolean(getPageCache().get("opIsIsv"))) {
            parameter.setCustomParam("opId", getModel().getValue(ID));
        }
        parameter.setCustomParam(VALUE, plugins == null || StringUtils.isBlank(plugins.toString()) ? new ArrayList<>()
                : SerializationUtils.fromJsonStringToList(plugins.toString(), Map.class));
        parameter.setCustomParam(FORM_ID,
                ((EntityMetadata)this.getEntityMetadata()).getRootEntity().getKey());
        parameter.setCustomParam("scriptfiltertype", "operate");
        parameter.setCustomParam("fromProFormDesigner", "true");
        parameter.setCloseCallBack(new CloseCallBack(this, "selectServicePlugins"));
        this.getView().showForm(parameter);
    }

    private void selectService() {
        // Same extension-mark lookup as selectValidRules, taking the "fservicedesc" entry so the
        // service dialog can tell added and edited rules apart.
        String opId = (String) getModel().getValue(ID);
        String operationExtType = this.getPageCache().get(OPERATION_EXT_TYPE_CACHE);
        Map<String, List<String>> fservicedesc = new HashMap<>(2);
        if (StringUtils.isNotBlank(operationExtType)) {
            Map<String, Object> editContent =
                (Map<String, Object>) SerializationUtils.fromJsonString(operationExtType, Map.class);
            if (editContent != null) {
                Map<String, Map<String, List<String>>>
                    editContentMap = (Map<String, Map<String, List<String>>>) editContent.get(opId);
                if (editContentMap != null) {
                    fservicedesc = editContentMap.get(F_SERVICE_DESC);
                }
            }
        }
        Map<String, Object> para = new HashMap<>();
        String contextCache = getPageCache().get(KEY_CONTEXT_CACHE);
        List<List<Map<String, Object>>> context = SerializationUtils.fromJsonString(contextCache, List.class);
        para.put(FORM_ID, "ide_opbizrulelist");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "operationService"));
        showParameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
        showParameter.setCustomParam(OP_BIZ_RULES, getModel().getValue(F_SERVICE));
        showParameter.setCustomParam(META_CONTEXT, context);
        showParameter.setCustomParam(META_TYPE, "entitymeta");
        showParameter.setCustomParam("billIsv", getPageCache().get("billIsv"));
        showParameter.setCustomParam(F_SERVICE_DESC,fservicedesc);
        if (!Boolean.parseBoolean(getPageCache().get("opIsIsv"))) {
            showParameter.setCustomParam(ENTITY_ID, this.getPageCache().get(KEY_ENTITY_ID_CACHE));
            showParameter.setCustomParam("modelType", this.getPageCache().get("modelType"));
            showParameter.setCustomParam("opId", getModel().getValue(ID));
        }
        this.getView().showForm(showParameter);
    }

    private void removeRefreshFields() {
        // Removes the selected refresh-field rows and unchecks their tree nodes, then caches the
        // remaining checks as the new baseline. A click on the row above the first removed one
        // then recomputes the remove button. Example: removing rows 3 and 4 simulates a click on
        // row 2; removing row 0 simulates nothing.
        AbstractGrid grid = (AbstractGrid) getView().getControl(REFRESH_FIELDS_ENTRY);
        int[] rows = grid.getEntryState().getSelectedRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.getKDString("CusDevOperationPlugin_10", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        IDataModel model = this.getModel();
        List<String> nodeIds = new ArrayList<>();
        for (int row : rows) {
            if (row >= 0) {
                nodeIds.add((String) model.getValue(FIELD_NAME, row));
            }
        }
        model.deleteEntryRows(REFRESH_FIELDS_ENTRY, rows);
        TreeView tree = (TreeView) getView().getControl(FIELD_TREE);

        tree.uncheckNodes(nodeIds);
        getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));

        if ((rows[0] - 1) >= 0) {
            RowClickEvent evt = new RowClickEvent(this.getControl(REFRESH_FIELDS_ENTRY), rows[0] - 1);
            this.entryRowClick(evt);
        }
    }

    /**
     * Finds what changed by comparing the tree's checked ids with the cached baseline. On a check,
     * each newly checked leaf gets a refresh-field row; on an uncheck, rows of the unchecked
     * leaves are deleted. Example: baseline [a, b, c] and now [a] deletes the rows of b and c. The
     * baseline is then replaced with the current checks.
     */
    public void treeNodeCheck(final TreeNodeCheckEvent evt) {
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(FIELD_TREE), TreeNode.class);
        TreeView tree = (TreeView) this.getView().getControl(FIELD_TREE);
        List<String> currChecks = new ArrayList<>(tree.getTreeState().getCheckedNodeIds());
        List<String> checkNodes = SerializationUtils.fromJsonString(getPageCache().get(CHECK_NODES), List.class);
        IDataModel model = (IDataModel) this.getModel();
        if (Boolean.TRUE.equals(evt.getChecked())) {
            currChecks.removeAll(checkNodes);
            for (String id : currChecks) {
                TreeNode node = root.getTreeNode(id, 16);
                if ((node != null) && (node.getChildren() == null)) {
                    int row = model.createNewEntryRow(REFRESH_FIELDS_ENTRY);
                    model.setValue(FIELD_NAME, node.getId(), row);
                    model.setValue("displayname",node.getText(), row);
                }
            }
        } else {
            checkNodes.removeAll(currChecks);
            // 去掉非叶子节点，只保留分录中的字段
            for (int i = 0; i < checkNodes.size(); i++) {
                TreeNode node = root.getTreeNode(checkNodes.get(i), 16);
                if ((node != null) && (node.getChildren() != null)) {
                    // Stepping back after removal keeps the next id from being skipped.
                    checkNodes.remove(i);
                    i--;
                }
            }
            int j = 0;
            int[] rows = new int[checkNodes.size()];
            // Scanning from the last row collects the matching row indexes in descending order,
            // and only the filled part of the array is passed on.
            for(int i = model.getEntryRowCount(REFRESH_FIELDS_ENTRY) - 1;i >= 0;i--){
                if(checkNodes.contains(model.getValue(FIELD_NAME, i))) {
                    rows[j++] = i;
                }
            }
            model.deleteEntryRows(REFRESH_FIELDS_ENTRY, Arrays.copyOf(rows, j));
        }
        getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        // Only the first change in the set is read. Clearing the permission text clears the stored
        // permission without a change event and removes PermissionItem and PermissionItemId from
        // the cached operation.
        if (StringUtils.equalsIgnoreCase(e.getProperty().getName(), F_PERMISSIONDES)) {
            if (StringUtils.isBlank(e.getChangeSet()[0].getNewValue())) {
                this.getModel().beginInit();
                this.getModel().setValue(F_PERMISSION, null);
                this.getModel().endInit();
                Map<String, Object> op = (Map<String, Object>) SerializationUtils
                        .fromJsonString(getPageCache().get(KEY_OP), Map.class);
                op.remove(PERMISSION_ITEM);
                op.remove("PermissionItemId");
                getPageCache().put(KEY_OP, SerializationUtils.toJsonString(op));
            }
        }else if(FISDEFAULT.equals(e.getProperty().getName())){
            ChangeData changeData = (ChangeData)e.getChangeSet()[0];
            // Ticking isdefault unticks every other row of the same operation type, so each type
            // has at most one default. Example: ticking a second "save" row unticks the first.
            // Those unticks arrive here with false and change nothing further.
            if((boolean)changeData.getNewValue()){
                String opType = (String) this.getModel().getValue(OP_TYPE, changeData.getRowIndex());
                DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_KEY);
                int i = 0;
                for(DynamicObject row : rows){
                    if(i != changeData.getRowIndex() && StringUtils.equals(String.valueOf(row.get(OP_TYPE)),opType)){
                        this.getModel().setValue(FISDEFAULT,false,i);
                    }
                    i++;
                }
            }
        }
    }

    /**
     * Writes this tab into the serialized entity metadata by changing the root item map, the first
     * of entitymeta's Items, in place.
     */
    @Override
    public void mergeMetadata(final Map<String, Object> metadata) {
        Map<String, Object> entityMeta =  (Map<String, Object>)metadata.get(KEY_ENTITY_META);

        if (entityMeta != null) {
            mergeModel((IDataModel)this.getModel(), (Map<String, Object>)((List)entityMeta.get(KEY_ITEMS)).get(0));
        }
    }

    /**
     * Rebuilds NetworkControl from rows with network ticked, reusing the row's operation id as the
     * entry id (a new id only when it is blank), and adds the default-operation config. The open
     * tab is saved into the list before Operations is read, so the latest edits are included. The
     * returned map is always empty.
     */
    private Map<String, Object> mergeModel(IDataModel subModel, Map<String, Object> mainEntityContext) {
        Map<String, Object> result = new HashMap(16);
        String rowCache = this.getPageCache().get("entry_row_cache");
        if (StringUtils.isNotBlank(rowCache)) {
            saveOperationEdit(Integer.parseInt(rowCache));
        }
        DynamicObjectCollection entryEntity = subModel.getEntryEntity(ENTRY_KEY);
        //移除原有的NetworkControl，按分录重新生成
        mainEntityContext.keySet().removeIf(key -> key.equals("NetworkControl"));
        List<Map<String, Object>> networkControl = new ArrayList<>(10);
        for (DynamicObject entry : entryEntity) {
            boolean  network = entry.getBoolean("network");
            if (network) {
                Map<String, Object> op = new HashMap<>();
                //获取历史数据的id
                String id = entry.getString(ID);
                op.put(KEY_ID, StringUtils.isBlank(id) ? Uuid16.create().toString() : id);
                op.put(KEY_TYPE, "NetCtrlOperation");
                op.put("GroupId", "default_netctrl");
                op.put("OperationKey", entry.getString("opcode"));
                op.put(KEY, entry.getString("opcode"));
                networkControl.add(op);
            }
        }
        mainEntityContext.put("NetworkControl", networkControl);
        //默认操作配置
        Map<String, Object> opConfig = getOperationsConfigValue();
        mainEntityContext.put("OperationsConfig", opConfig);

        List<Map<String, Object>> ops = this.getOps();
        mainEntityContext.put("Operations", ops);
        return result;
    }

    @Override
    public boolean isChanged() {
        return true;
    }


    @Override
    public List<ErrorInfo> checkData() {
        // Returns the single validation error when it fails; otherwise the base class's checks
        // decide.
        Map<String, Object> result = checkOperationData();
        if (!(boolean)result.get(KEY_SUCCESS)) {
            ErrorInfo errorInfo =  new ErrorInfo(result.get(ERRORS).toString());
            List<ErrorInfo> errorInfos = new ArrayList<>(1);
            errorInfos.add(errorInfo);
            return errorInfos;
        } else {
            return super.checkData();
        }
    }

    /**
     * 根据分录中的默认标记生成默认操作配置
     */
    private Map<String, Object> getOperationsConfigValue() {
        // Each ticked row with a default-capable type sets its type's key in the config; with
        // several ticked rows of one type the last row wins. The config is then serialized to a
        // map.
        DynamicObjectCollection entryRows = getModel().getEntryEntity(ENTRY_KEY);
        OperationsConfig config = new OperationsConfig();
        for(DynamicObject obj : entryRows){
            boolean isdefault = obj.getBoolean(FISDEFAULT);
            String type = obj.getString(OP_TYPE);
            String opKey = obj.getString(OP_CODE);
            if(isdefault && isDefTypeSupported(type)){
                this.setDefTypeOpKey(type,opKey,config);
            }
        }
        List<IDataEntityType> dts = new ArrayList<>();
        dts.add(OrmUtils.getDataEntityType(OperationsConfig.class));
        DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, dts));
        return serializer.serializeToMap(config, null);
    }

    /**
     * 注意type如果是非法值不会改变config的属性值，所以外部调用method时需要filter illegal 'type'.
     *
     * @param type   默认操作类型
     * @param opKey  操作标识
     * @param config 默认操作配置
     */
    private void setDefTypeOpKey(String type,String opKey,OperationsConfig config){
        if(config == null || type == null){
            return;
        }

        // The lower-cased type picks the setter, so "Save" and "save" both set the save key.
        switch(type.toLowerCase()){
            case "submit":
                config.setSubmit(opKey);
                break;
            case "unsubmit":
                config.setUnSubmit(opKey);
                break;
            case "audit":
                config.setAudit(opKey);
                break;
            case "unaudit":
                config.setUnAudit(opKey);
                break;
            case "save":
                config.setSave(opKey);
                break;
            case "delete":
                config.setDelete(opKey);
                break;
            case "new":
                config.setAddNew(opKey);
                break;
            default :break;
        }
    }
    /**
     * 添加一个数据校验方法，主要用于主实体个标签页之间切换前，校验操作是否正常
     */
    private Map<String, Object> checkOperationData() {
        // Runs the same duplicate-key and open-form checks as saveOperationEdit but reports them
        // in a map instead of a tip. A null from getOperation, from an empty cache or a failed
        // push-and-save check that already showed its own error, counts as success.
        Map<String, Object> result = new HashMap<>(16);
        result.put(KEY_SUCCESS,true);
        List<Map<String, Object>> ops = this.getOps();
        // 当前标签页的操作项
        Map<String, Object> data = this.getOperation();
        if (data != null && ops != null) {
            for (Map<String, Object> op : ops) {
                if (op.get(KEY).equals(data.get(KEY)) && !op.get(KEY_ID).equals(data.get(KEY_ID))) {
                    result.put(KEY_SUCCESS,false);
                    result.put(ERRORS, ResManager
                            .getKDString("CusDevOperationPlugin_3", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
                    return result;
                }
            }
            String opType = (String) this.getModel().getValue(FTYPE);
            // 校验参数是否适合打开表单类型
            if ("openform".equals(opType) && data.get(PARAMETER) != null) {
                Map<String, Object> parameter = (Map<String, Object>) data.get(PARAMETER);
                String form = (String) parameter.get("Form");
                String modelType = (String) parameter.get("ModelType");
                String targetKey = (String) parameter.get("TargetKey");
                String showType = (String)parameter.get("ShowType");
                StringBuilder tips = new StringBuilder();
                if (StringUtils.isBlank(modelType)) {
                    tips.append(ResManager.getKDString("CusDevOperationPlugin_4",
                            BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
                }
                if (StringUtils.isBlank(form)) {
                    tips.append(ResManager.getKDString("CusDevOperationPlugin_5",
                            BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
                }
                if ((isShowTargetKey(showType)) && (StringUtils.isBlank(targetKey))) {
                    tips.append(ResManager.getKDString("CusDevOperationPlugin_6",
                            BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
                }
                if (StringUtils.isNotBlank(tips.toString())) {
                    result.put(KEY_SUCCESS,false);
                    result.put(ERRORS,String.format(ResManager.getKDString("CusDevOperationPlugin_7",
                            BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]), tips.substring(0, tips.length() - 1)));
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    public void preReFocusPage() {
        super.preReFocusPage();
    }

    @Override
    public void beforeSwitchMenu(DesignerMenuSwitchEvent event) {
        // Failed validation shows the error and cancels the menu switch with that message.
        // Otherwise the designer property is set with the current operation list and a menu id
        // from the model type: BillFormModel and BaseFormModel give "entityfield", MobileFormModel
        // "mob", DynamicFormModel "form", and any other type an empty id.
        Map<String, Object> result = checkOperationData();
        if (!(boolean)result.get(KEY_SUCCESS)) {
            String errorInfo =(String) result.get(ERRORS);
            this.getView().showErrorNotification(errorInfo);
            event.setCancelMsg(errorInfo);
            event.setCancel(true);
        } else {
            String menuId="";
            String modelType = getPageCache().get("modelType");
            if(StringUtils.isNotBlank(modelType)) {
                switch (modelType) {
                    case "BillFormModel":
                    case "BaseFormModel":
                        menuId = "entityfield";
                        break;
                    case "MobileFormModel":
                        menuId = "mob";
                        break;
                    case "DynamicFormModel":
                        menuId = "form";
                        break;
                    default:
                        break;
                }
            }
            Map<String, Object> para=new HashMap<>(4);
            para.put("menuId", menuId);
            para.put("itemId", getPageCache().get(KEY_ENTITY_ID_CACHE));
            para.put("metaType", "entitymeta");
            para.put("propertyName","Operations");
            List<Map<String,Object>> ops=getOps();
            para.put("value", ops);
            setDesignerProperty(para);
        }
    }
}
