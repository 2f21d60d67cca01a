/*
 * Backs the permission-control settings page of the custom-development designer. It reads the
 * edited entity's metadata into page-cache JSON and shows its permission control, data dimension,
 * publish apps and permission items in form fields and an entry grid. When the designer merges
 * metadata, it writes the edited values back into the main entity's serialized map.
 * afterCreateNewData must call getCustomParams first, because every later step reads the
 * "context_cache" and "value_cache" entries it fills. Data-dimension combo items are rebuilt from
 * the cached entity items whenever a property changes or the page regains focus. Extension lock
 * types decide which controls stay enabled, and checkData repeats the two validation rules that
 * mergeModel enforces.
 */
package kd.bos.custom.designer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.perm.PermissionControl;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.metadata.perm.PermissionItem;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * Listens for its own model changes, for both publish-app F7 callbacks and for row clicks on the
 * permission-item grid. It keeps no instance fields: all state lives in the page cache and the
 * form model, so each event rebuilds what it needs from cached JSON.
 */
public class CusDevPermControlPlugin extends CusDevDesignMenuPlugin
        implements IDataModelChangeListener, BeforeF7SelectListener, RowClickEventListener, AfterF7SelectListener {

    /**
     * Key of the permission-control element inside the main entity's serialized map;
     * afterCreateNewData reads it back and mergeModel rewrites it.
     */
    private static final String PERMISSION_CONTROL = "PermissionControl";

    private static final String PERMISSION_DIMENSION = "PermissionDimension";

    /**
     * Entry grid of the chosen permission items, one row per item with number, name, id and itemid
     * fields.
     */
    private static final String ENTRY_KEY = "entryentity";

    private static final String ANONYMOUSUSERCONTROL = "anonymoususercontrol";

    private static final String ALLOWFRONTACCESS = "allowfrontaccess";

    /**
     * Control-type combo; DIM_ORG and DIM_NULL are the values the code treats specially.
     */
    private static final String CONTROLTYPEFIELD = "controltype";

    private static final String CONTROLFUN = "controlfunction";

    /**
     * Checkbox that shows the inverse of the stored ForbidDataPerm flag.
     */
    private static final String FORBIDDATAPERM = "forbiddataperm";

    /**
     * Data-dimension combo whose value has the form "entityId,fieldKey"; mergeModel splits it back
     * into DataDimension and DataDimensionField.
     */
    private static final String DIMENSIONFIELD = "combofield";

    /**
     * Assist data-dimension combo; it gets the same combo items and value format as the
     * data-dimension combo.
     */
    private static final String DIMENSIONASSISTFIELD = "permcontrolassistfield";

    private static final String PUBLISHAPP = "publishapp";

    /**
     * Entity holding the control types; its number is the control-type combo value, and its
     * bizobjectid points at the business object whose basedata fields fill the dimension combos.
     */
    private static final String CONTROLTYPEENTITY = "perm_ctrltype";

    //新增按钮ID
    private static final String BTN_NEW = "btnnew";
    //删除按钮ID
    private static final String BTN_DEL = "btndel";
    //编号
    private static final String NUMBER = "number";
    //权限项Id
    private static final String ITEM_ID = "itemid";

    /**
     * Capitalized item-id key inside serialized PermissionItem maps, distinct from the lowercase
     * itemid field of a grid row.
     */
    private static final String KEY_CAPITAL_ITEM_ID = "ItemId";

    //Type
    private static final String TYPE = "_Type_";

    /**
     * Resource project name passed to ResManager for every localized message on this page.
     */
    private static final String BOS_CUSTOM_DEVPORTAL_PLUGIN = "bos-custom-devportal-plugin";

    /**
     * Entity of permission items, used both as the picker's list and as the cache source for item
     * names and numbers.
     */
    private static final String PERM_PERMITEM = "perm_permitem";

    /**
     * Page-cache key of the JSON context. Element 0 holds the entity's serialized items with the
     * main entity first; element 1 holds one map carrying only the form appearance type.
     */
    private static final String KEY_CONTEXT_CACHE = "context_cache";

    /**
     * Property name of the permission-item list, both in the domain model type and in the
     * serialized entity map.
     */
    private static final String KEY_PERMISSION_ITEMS = "PermissionItems";

    private static final String KEY_LOWERCASE_NAME = "name";

    private static final String KEY_CAPITAL_NAME = "Name";

    private static final String KEY_LOWERCASE_ID = "id";

    private static final String KEY_CAPITAL_ID = "Id";

    private static final String KEY_CAPITAL_KEY = "Key";

    /**
     * Position key of a permission item; it orders the rows on load and is rewritten from the grid
     * order on merge.
     */
    private static final String PERMITEM_INDEX = "Index";

    /**
     * 监听有关的事件
     */
    @Override
    public void initialize() {
        // Registers the buttons and the toolbar for click handling; click and itemClick both route
        // btnnew and btndel to the same methods.
        super.initialize();
        addClickListeners(new String[]{BTN_NEW, BTN_DEL});
        addItemClickListeners("advcontoolbarap");
        // Only the publish-app field registers these F7 callbacks, which is why afterF7Select does
        // not check which field fired.
        BasedataEdit publishApp = (BasedataEdit) this.getView().getControl(PUBLISHAPP);
        publishApp.addBeforeF7SelectListener(this);
        publishApp.addAfterF7SelectListener(this);
        EntryGrid grid = (EntryGrid) this.getControl(ENTRY_KEY);
        grid.addRowClickListener(this);
        if (LicenseServiceHelper.getModeType() == 3){
            //特定授权模式下隐藏该选项
            this.getView().setVisible(false,FORBIDDATAPERM);
        }
    }

    /**
     * 初始化数据
     *
     * @param e e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //获取元数据 与 已有的权限对象 权限项目 并加载到页面缓存内
        this.getCustomParams();
        //获取缓存数据
        String valueStr = this.getPageCache().get("value_cache");
        // value_cache is left unset when the entity's first item has no PermissionItems, so value
        // stays null and the grid stays empty.
        List<Map<String, String>> value = null;
        if (StringUtils.isNotBlank(valueStr)) {
            value = (List<Map<String, String>>) SerializationUtils.fromJsonString(valueStr, List.class);
        }
        String contextCache = this.getPageCache().get("context_cache");
        // Returns early when no context can be parsed. Otherwise context.get(0).get(0) is the main
        // entity's serialized map, and its PermissionControl and PermissionDimension sub-maps are
        // turned back into typed objects below.
        List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) SerializationUtils.fromJsonString(contextCache, List.class);
        // 获取不同类型对应的元数据信息
        // 然后转换为实体对象
        if (context == null) {
            return;
        }
        // --- 高级设置回显 PermissonControl ---
        if (context.get(0).get(0).get(PERMISSION_CONTROL) != null) {
            // 获取实体元数据
            List<IDataEntityType> dts = new ArrayList<>();
            // 将class 类型的元数据 加载到内存里面
            dts.add(OrmUtils.getDataEntityType(PermissionControl.class));
            // 将缓存数据读取到实体数据
            DcJsonSerializer ser = new DcJsonSerializer(dts);
            // 从实体元数据的缓存中取出具体的值，用于回显到高级设置表单中
            PermissionControl permissionControl = (PermissionControl) ser.deserializeFromMap(
                    context.get(0).get(0).get(PERMISSION_CONTROL), null);
            // 从实体元数据中插值信息
            getModel().setValue(CONTROLFUN, permissionControl.isControlFunction());
            // The checkbox shows the inverse of the stored flag: ForbidDataPerm true leaves it
            // unchecked. mergeModel writes the inverse back, so both places must change together.
            getModel().setValue(FORBIDDATAPERM, !permissionControl.isForbidDataPerm());
            getModel().setValue(ANONYMOUSUSERCONTROL, permissionControl.isAnonymousUserControl());
            getModel().setValue(ALLOWFRONTACCESS, permissionControl.isAllowFrontAccess());
        }

        // --- 获取数据维度回显 ---
        // 可从实体元数据中获取回显的值
        if (context.get(0).get(0).get(PERMISSION_DIMENSION) != null) {
            // step1:获取实体元数据对象。
            List<IDataEntityType> ps = new ArrayList<>();
            ps.add(OrmUtils.getDataEntityType(PermissionDimension.class));
            // step2:创建序列化组织
            DcJsonSerializer ser = new DcJsonSerializer(ps);
            // step3:将名称为PermissionDimension的实体元属性的值从所有的缓存数据获取而得
            PermissionDimension permissionDimension = (PermissionDimension) ser.deserializeFromMap(
                    context.get(0).get(0).get(PERMISSION_DIMENSION), null);
            // step4:实体元数据取出的值插值到页面的值
            // 控制类型
            getView().getModel().setValue(CONTROLTYPEFIELD, permissionDimension.getDimension());
            // 数据维度：值由实体Id和字段Key组成
            if (StringUtils.isBlank(permissionDimension.getDataDimension())
                    && StringUtils.isBlank(permissionDimension.getDataDimensionField())) {
                getView().getModel().setValue(DIMENSIONFIELD, null);
            } else {
                // Rebuilds the "entityId,fieldKey" combo value. If only the field half is blank
                // the value becomes e.g. "E,", which splits into one part; mergeModel then stores
                // both halves as blank.
                getView().getModel().setValue(DIMENSIONFIELD,
                        permissionDimension.getDataDimension() + "," + permissionDimension.getDataDimensionField());
            }
            if (StringUtils.isBlank(permissionDimension.getDataAssistDimension())
                    && StringUtils.isBlank(permissionDimension.getDataAssistDimensionField())) {
                getView().getModel().setValue(DIMENSIONASSISTFIELD, null);
            } else {
                getView().getModel().setValue(DIMENSIONASSISTFIELD,
                        permissionDimension.getDataAssistDimension() + "," + permissionDimension.getDataAssistDimensionField());
            }
            // PublishApps is stored as a JSON list of application keys; setPublishApps turns it
            // back into the multi-select value.
            this.setPublishApps(permissionDimension.getPublishApps());
        }
        // 回显控制类型
        this.initControlType();
        // Runs after initControlType and after the control type is set, because the dimension
        // items depend on the selected control type; true lets it preselect and lock the main
        // organization field under DIM_ORG.
        this.initPermissionDIM(true);
        //回显权限项
        if (value != null) {
            //通过id获取每条数据的名称和编号
            Map<String, Map<String, String>> permItems = getPermItemsByIds(value);
            // permItems is keyed by item id, so duplicate ids in value_cache collapse into a
            // single row.
            if (permItems.size() > 0) {
                IDataModel model = this.getModel();
                //批量创建行
                int[] rowKeys = model.batchCreateNewEntryRow(ENTRY_KEY, permItems.size());
                for (Map<String, String> permItem : permItems.values()) {
                    //为了保持原结构展示的顺序，创建返回的行顺序会被打乱，通过索引还原顺序
                    if (permItem != null && permItem.get(PERMITEM_INDEX) != null) {
                        // Only items found in the perm_permitem cache are left, with a fresh Index.
                        int index = Integer.parseInt(String.valueOf(permItem.get(PERMITEM_INDEX)));
                        //将数据一一赋值进去
                        model.setValue(NUMBER, permItem.get("number"), rowKeys[index]);
                        model.setValue(KEY_LOWERCASE_NAME, permItem.get(KEY_LOWERCASE_NAME), rowKeys[index]);
                        // The grid's id field takes the PermissionItem map's own Id, which
                        // isPermItemRef matches against operations; itemid takes the referenced
                        // permission item.
                        model.setValue(KEY_LOWERCASE_ID, permItem.get(KEY_CAPITAL_ID), rowKeys[index]);
                        model.setValue(ITEM_ID, permItem.get(KEY_CAPITAL_ITEM_ID), rowKeys[index]);
                    }
                }
            }
        }
    }

    /**
     * 动态获取combofield(数据维度）的下拉项
     * combofield的值由实体Id和字段Key组成
     *
     * @param updateValue 是否同步更新数据维度的值
     */
    private void initPermissionDIM(boolean updateValue) {
        // 权限对象的元数据
        String contextCache = this.getPageCache().get(KEY_CONTEXT_CACHE);
        // Expects context_cache to be filled. list.get(0).get(0) is the main entity, whose Id and
        // MainOrg identify head-level fields and the default organization field.
        List<List<Map<String, String>>> list = (List<List<Map<String, String>>>) SerializationUtils.fromJsonString(contextCache, List.class);
        String controlType = (String) this.getModel().getValue(CONTROLTYPEFIELD);
        Map<String, List<String>> orgFieldMap = new HashMap<>();
        // 定义基础资料字段 Map<实体类型Id,基础资料列表>
        Map<String, List<Map<String, String>>> basedataFields = new HashMap<>();
        // list.get(0).get(0)中取实体类型Id
        String baseId = list.get(0).get(0).get(KEY_CAPITAL_ID);
        String mainOrgId = list.get(0).get(0).get("MainOrg");
        // 结构为 List<List<Map<String, String>>> list－>List<Map<String, String>> mapList -> Map<String, String> map
        for (List<Map<String, String>> mapList : list) {

            for (Map<String, String> map : mapList) {
                // Skips fields whose ParentId names another element, keeping only head fields of
                // the main entity. Maps with no ParentId, such as the main entity itself and the
                // form-type map of context element 1, pass this test but match no field type
                // below.
                if (map.get("ParentId") != null && !map.get("ParentId").equals(baseId)) {
                    continue;
                }
                //具体的字段
                String fieldType = map.get(TYPE);
                // 判断当前map里是否包含类型为basedataField的字段，若存在，放到基础资料字段map里 basedataFields
                if ("BasedataField".equals(fieldType)) {
                    // Groups basedata fields by the entity they reference, so the non-organization
                    // branch can look up every field pointing at the control type's business
                    // object.
                    String baseEntityId = map.get("BaseEntityId");
                    List<Map<String, String>> tempList = basedataFields.get(baseEntityId);
                    if (tempList == null) {
                        tempList = new ArrayList<>();
                    }
                    tempList.add(map);
                    basedataFields.put(baseEntityId, tempList);
                } else if ("OrgField".equals(fieldType) || "MainOrgField".equals(fieldType)) {
                    List<String> tempList = new ArrayList<>();
                    tempList.add(map.get(KEY_CAPITAL_NAME));
                    tempList.add(map.get(KEY_CAPITAL_KEY));
                    // Organization fields are keyed by field Id with the value [Name, Key]; the
                    // combo value built from them is "Id,Key".
                    orgFieldMap.put(map.get(KEY_CAPITAL_ID), tempList);
                }
            }
        }

        ComboEdit orgCombo = (ComboEdit) this.getControl(DIMENSIONFIELD);
        ComboEdit orgAssistCombo = (ComboEdit) this.getControl(DIMENSIONASSISTFIELD);
        List<ComboItem> comboItems = new ArrayList<>();
        // 如果数据维度为主业务组织
        if ("DIM_ORG".equals(controlType)) {
            // Items come from a HashMap, so their display order is not fixed.
            for (Map.Entry<String, List<String>> en : orgFieldMap.entrySet()) {
                comboItems.add(new ComboItem(new LocaleString(en.getValue().get(0)),
                        en.getKey() + "," + en.getValue().get(1)));
                // With updateValue true, the field whose Id equals the main entity's MainOrg is
                // selected and the combo is disabled; preReFocusPage passes false to keep the
                // user's choice.
                if (StringUtils.isNotBlank(mainOrgId) && mainOrgId.equals(en.getKey()) && updateValue) {
                    this.getView().getModel().setValue(DIMENSIONFIELD, en.getKey() + "," + en.getValue().get(1));
                    this.getView().setEnable(false, DIMENSIONFIELD);
                }
            }
        } else {
            this.getView().setEnable(true, DIMENSIONFIELD);
            // 其他数据维度获取权限类型，用于获取对应的实体
            // 从缓存中加载权限类型，若存在就拿到它的编号
            QFilter[] filters = {new QFilter(NUMBER, "=", controlType)};
            // Finds the control type by number, then maps its bizobjectid number to an entity id.
            // For example, a control type whose business object resolves to entity E offers every
            // head basedata field with BaseEntityId E as "E,fieldKey".
            DynamicObject ctrl = BusinessDataServiceHelper.loadSingleFromCache(CONTROLTYPEENTITY,
                    "id, bizobjectid", filters);
            DynamicObject bizObject = ctrl == null ? null : (DynamicObject) ctrl.get("bizobjectid");
            // A missing control type or business object yields an empty number, which leaves the
            // combo with no items.
            String controlTypeNumber = (bizObject == null) ? "" : (String) bizObject.get("number");
            // 权限类型存在，获取对应实体的所有基础资料字段，取对应的值
            if (StringUtils.isNotBlank(controlTypeNumber)) {
                // 获取实体id，然后取该实体类型下的基础资料字段作为combox的值
                String controlTypeId = MetadataDao.getIdByNumber(controlTypeNumber, MetaCategory.Entity);
                if (StringUtils.isNotBlank(controlTypeId) && basedataFields.containsKey(controlTypeId)) {
                    List<Map<String, String>> fields = basedataFields.get(controlTypeId);
                    for (Map<String, String> field : fields) {
                        comboItems.add(new ComboItem(new LocaleString(field.get(KEY_CAPITAL_NAME)),
                                controlTypeId + "," + field.get(KEY_CAPITAL_KEY)));
                    }
                }
            }
        }
        // comboItems is cached only when non-empty, so an empty result leaves the previously
        // cached list in place.
        if (!comboItems.isEmpty()) {
            IPageCache pageCache = this.getView().getPageCache();
            pageCache.put("comboItems", SerializationUtils.toJsonString(comboItems));
        }
        // Both combos always receive the same list, and an empty list clears them.
        orgCombo.setComboItems(comboItems);
        orgAssistCombo.setComboItems(comboItems);
    }

    /**
     * 控制类型下拉项初始化
     */
    private void initControlType() {
        ORM orm = ORM.create();
        // Loads every control type without a filter, sorted by number descending; each one becomes
        // an item with its name as label and its number as value.
        DynamicObjectCollection cols = orm.query(CONTROLTYPEENTITY, "id,number,name",
                null, "number desc");
        List<ComboItem> comboItems = new ArrayList<>();
        if (cols != null && !cols.isEmpty()) {
            for (DynamicObject col : cols) {
                String number = col.getString(NUMBER);
                String name = col.getString("name");
                comboItems.add(new ComboItem(new LocaleString(name), number));
            }
        }
        ComboEdit ctrlTypeCombo = (ComboEdit) this.getControl(CONTROLTYPEFIELD);
        ctrlTypeCombo.setComboItems(comboItems);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // An entity without an id gets no lock handling.
        String entityId = this.getEntityMetadata().getRootEntity().getId();
        if (StringUtils.isBlank(entityId)) {
            return;
        }

        //扩展单据类型，有扩展锁的属性，不允许修改
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        // Lock handling applies only to metadata whose dev type is "2"; for other entities every
        // control stays enabled.
        if (entityMetadata == null || !"2".equals(entityMetadata.getDevType())) {
            return;
        }

        // A special lock on the PermissionItems field disables the switches, the delete button and
        // both toolbar items, and hides the anonymous-user option.
        ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field", entityMetadata.getModelType(), entityId, KEY_PERMISSION_ITEMS);
        if (ExtLockTypeEnum.speciallock.equals(lockType)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{CONTROLFUN, FORBIDDATAPERM, ANONYMOUSUSERCONTROL, BTN_DEL, "advconbaritemap1", "advconbaritemap2"});
            this.getView().setVisible(Boolean.FALSE, new String[]{ANONYMOUSUSERCONTROL});
        }
        // 发布应用锁定
        ExtLockTypeEnum publishAppLockType = ExtensibleDao.getExtOtherConfigLockType(entityMetadata, "OtherConfig", entityMetadata.getModelType(), "PermPublishApp");
        if (ExtLockTypeEnum.lock.equals(publishAppLockType)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"publishapp"});
        }

        String valueStr = getPageCache().get("value_cache");
        List<Map<String, Object>> item;
        if (StringUtils.isBlank(valueStr)) {
            item = new ArrayList<>();
        } else {
            item = (List<Map<String, Object>>) SerializationUtils.fromJsonString(valueStr, List.class);
        }

        // 缓存原始实体中被锁定的权限项及其锁类型
        MainEntity rootEntity = entityMetadata.getRootEntity();
        Map<String, Object> map = new HashMap<>(item.size());
        if (rootEntity != null) {
            // Records an item only when it exists on the stored root entity and its ISV is in
            // DesignerUtils.ISV_LIST but differs from this entity's own. The recorded value is the
            // lock type of the PermissionItems field, and entryRowClick reads this map.
            List<String> isvList = DesignerUtils.ISV_LIST;
            for (Map<String, Object> val : item) {
                String itemId = (String) val.get(KEY_CAPITAL_ITEM_ID);
                PermissionItem permissionItem = rootEntity.getPermissionItem(itemId);
                if (permissionItem == null) {
                    continue;
                }
                String isv = permissionItem.getIsv();
                // 扩展实体中，非本isv创建的权限项，记录其锁类型
                if (isvList.contains(isv) && !StringUtils.equals(entityMetadata.getIsv(), isv)) {
                    map.put(itemId, lockType);
                }
            }
        }

        // Written even when empty, so entryRowClick finds the cache entry once binding has run.
        getPageCache().put("OriPermissionItemLockType_cache", SerializationUtils.toJsonString(map));
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A negative row, such as a click outside the rows, changes nothing.
        int currentRow = evt.getRow();
        if (currentRow < 0) {
            return;
        }

        // Re-enables everything first so that a previously clicked row's restrictions do not carry
        // over; the checks below then disable controls only for locked items.
        this.getView().setEnable(Boolean.TRUE, new String[]{BTN_NEW, BTN_DEL, "advconbaritemap1", "advconbaritemap2"});

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_KEY);
        if (entryEntity != null) {

            String cache = this.getPageCache().get("OriPermissionItemLockType_cache");
            if (StringUtils.isBlank(cache)) {
                return;
            }
            Map<String, Object> mapping = (Map<String, Object>) SerializationUtils.fromJsonString(cache, Map.class);
            // The clicked row's itemid is the key into the lock map.
            DynamicObject dyn = (DynamicObject) entryEntity.get(currentRow);
            // A row whose item was recorded with speciallock disables delete and both toolbar
            // items.
            if ("speciallock".equals(mapping.get(dyn.get(ITEM_ID)))) {
                this.getView().setEnable(Boolean.FALSE, new String[]{BTN_DEL, "advconbaritemap1", "advconbaritemap2"});
            }

            // 判断上一行
            if (currentRow < 1) {
                return;
            }
            String value = (String) this.getModel().getValue(ITEM_ID, currentRow - 1);
            String lockType = (String) mapping.get(value);
            if ("speciallock".equals(lockType)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"advconbaritemap1"});
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // After an entry moves, the selection sits at a new position, so enablement is recomputed
        // for the first selected row; reading selectRows[0] relies on a row being selected.
        if ("moveentryup".equals(e.getOperateKey()) || "moveentrydown".equals(e.getOperateKey())) {
            EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_KEY);
            int[] selectRows = entryGrid.getSelectRows();
            int currentRow = selectRows[0];
            this.entryRowClick(new RowClickEvent(this, currentRow));
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Recomputes enablement for the row selected after deletion; with no selection the buttons
        // keep their current state.
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_KEY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            return;
        }

        int index = selectRows[0];
        this.entryRowClick(new RowClickEvent(this, index));
    }

    /**
     * 当控制类型字段发生改变的时候
     * 数据维度发生变化
     *
     * @param e e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Runs on every property change, not only the control type. The combo items are rebuilt
        // after each change, and under DIM_ORG the main organization field is selected again.
        super.propertyChanged(e);
        // 当控制类型字段发生改变的时候
        // 数据维度发生变化
        if (CONTROLTYPEFIELD.equals(e.getProperty().getName())) {
            // A new control type invalidates the old dimension choice, so both dimension values
            // are cleared to an empty string.
            if (this.getModel().getValue(DIMENSIONFIELD) != null) {
                this.getModel().setValue(DIMENSIONFIELD, "");
            }
            if (this.getModel().getValue(DIMENSIONASSISTFIELD) != null) {
                this.getModel().setValue(DIMENSIONASSISTFIELD, "");
            }
        }
        // 刷新数据维度下拉项
        this.initPermissionDIM(true);
    }


    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        // Lowercases with Locale.ENGLISH so a key such as BtnNew still matches the lowercase
        // constants whatever the server locale.
        switch (btn.getKey().toLowerCase(Locale.ENGLISH)) {
            case BTN_NEW:
                //新增
                this.addPermItem();
                break;
            case BTN_DEL:
                //删除
                this.deletePermItem();
                break;
            default:
                break;
        }

    }

    /**
     * 获取发布应用Id
     *
     * @param apps 发布应用
     * @return 发布应用主键列表
     */
    private List<Object> getPublishAppIds(DynamicObjectCollection apps){
        // Finds the first basedata property of the multi-select row type, then reads each row's
        // referenced object and its primary key. Rows with no object or no key are skipped, and a
        // type with no basedata property yields an empty list.
        List<Object> pkIds = new ArrayList<>();
        IDataEntityProperty basedataProp = null;
        for(IDataEntityProperty prop : apps.getDynamicObjectType().getProperties()) {
            if (prop instanceof BasedataProp) {
                basedataProp = prop;
                break;
            }
        }
        if (basedataProp == null){
            return pkIds;
        }
        BasedataEntityType baseType = (BasedataEntityType) ((BasedataProp)basedataProp).getComplexType();
        ISimpleProperty primaryKey = baseType.getPrimaryKey();
        for (DynamicObject dynamicObject : apps) {
            Object objectValue = basedataProp.getValue(dynamicObject);
            if (objectValue != null){
                Object value = ((IDataEntityProperty) primaryKey).getValue(objectValue);
                if (value != null){
                    pkIds.add(value);
                }
            }
        }
        return pkIds;
    }

    /**
     * 为页面赋值发布应用值
     * @param number 应用PK
     */
    private void setPublishApps(String number) {
        // Blank stored text leaves the publish-app field as it is.
        if (StringUtils.isBlank(number)) {
            return;
        }
        // Parses the stored JSON list and joins it with commas, e.g. ["a","b"] becomes "a,b",
        // which setItemValueByID assigns to the publish-app field at row 0.
        List<String> publishAppIds = SerializationUtils.fromJsonString(number, List.class);
        if (publishAppIds != null && !publishAppIds.isEmpty()) {
            this.getModel().setItemValueByID(PUBLISHAPP, String.join(",", publishAppIds), 0);
        }
    }

    /**
     * 选择新建权限项
     */
    private void addPermItem() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(PERM_PERMITEM);
        parameter.setShowTitle(false);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The "add" action id sends the picker's result to closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "add"));
        this.getView().showForm(parameter);
    }

    /**
     * 删除条目
     */
    private void deletePermItem() {
        // 获取分录控件
        AbstractGrid grid = (AbstractGrid) this.getView().getControl(ENTRY_KEY);
        // 该控件的焦点行
        int rowIndex = grid.getEntryState().getFocusRow();
        // Without a focused row, only a tip is shown.
        if (rowIndex >= 0) {
            // Reads the row's id, not its itemid. Rows added through closedCallBack set only
            // itemid, so their id is null and isPermItemRef finds no reference.
            String id = (String) this.getModel().getValue(KEY_LOWERCASE_ID, rowIndex);
            // 删除之前判断是否被操作引用
            if (!isPermItemRef(id)) {
                this.getModel().deleteEntryRow(ENTRY_KEY, rowIndex);
            }
        } else {

            this.getView().showTipNotification(
                    ResManager.getKDString("CusDevPermControlPlugin_0", BOS_CUSTOM_DEVPORTAL_PLUGIN));
        }
    }

    /**
     * 判断引用
     *
     * @param id id
     * @return boolean
     */
    private boolean isPermItemRef(String id) {
        String contextCache = this.getPageCache().get(KEY_CONTEXT_CACHE);
        List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) SerializationUtils.fromJsonString(contextCache, List.class);

        // With no context or no operations, the item counts as unreferenced and may be deleted.
        if (context == null || context.isEmpty()) {
            return false;
        }

        // Operations sit on the main entity's serialized map, each with an optional PermissionItem
        // sub-map.
        List<Map<String, Object>> operations = (List<Map<String, Object>>) context.get(0).get(0).get("Operations");
        Set<String> opNamelist = new HashSet<>();

        if (operations == null || operations.isEmpty()) {
            return false;
        } else {
            // Collects the names of operations whose PermissionItem.ItemId equals the row id; the
            // set drops duplicate names, and its order is not fixed.
            for (Map<String, Object> op : operations) {
                Map<String, Object> perm = (Map<String, Object>) op.get("PermissionItem");
                if (perm == null || id == null) {
                    continue;
                }
                if (id.equals(perm.get(KEY_CAPITAL_ITEM_ID))) {
                    opNamelist.add((String) op.get("Name"));
                }
            }
            if (!opNamelist.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (String opName : opNamelist) {
                    // Each name gets a leading "、" and quotes, and substring(1) removes the first
                    // separator: names a and b give “a”、“b”.
                    sb.append("、").append("“").append(opName).append("”");
                }
                this.getView().showMessage(String.format(ResManager.getKDString("CusDevPermControlPlugin_1",
                        BOS_CUSTOM_DEVPORTAL_PLUGIN), sb.substring(1)));
                // Returning true stops the deletion after the message is shown.
                return true;
            }
        }

        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        // Only the "add" callback from addPermItem is handled; a cancelled picker returns null
        // data and was already ignored above.
        if ("add".equals(e.getActionId())) {
            ListSelectedRowCollection collection = (ListSelectedRowCollection) returnData;
            //已存在的权限集合，不允许重复选择
            Set<String> itemIdSet = new HashSet<>(collection.size());
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_KEY);
            if (entryentity != null) {
                for (DynamicObject data : entryentity) {
                    itemIdSet.add(data.getString(ITEM_ID));
                }
            }
            List<String> primaryKeys = new ArrayList<>(collection.size());
            for (ListSelectedRow listSelectedRow : collection) {
                String primaryKeyValue = (String) listSelectedRow.getPrimaryKeyValue();
                if (CollectionUtils.isEmpty(itemIdSet) || !itemIdSet.contains(primaryKeyValue)) {
                    primaryKeys.add((String) listSelectedRow.getPrimaryKeyValue());
                }
            }
            // When every picked item is already listed, nothing is loaded.
            if (CollectionUtils.isEmpty(primaryKeys)) {
                return;
            }
            // Names and numbers come from the perm_permitem cache. Each loaded item becomes a new
            // row with number, name and itemid, while its id stays empty.
            Map<Object, DynamicObject> loadFromCache = BusinessDataReader.loadFromCache(primaryKeys.toArray(), EntityMetadataCache.getDataEntityType(PERM_PERMITEM));
            for (Map.Entry<Object, DynamicObject> entry : loadFromCache.entrySet()) {
                DynamicObject dynamicObject = entry.getValue();
                String itemId = dynamicObject.get(KEY_LOWERCASE_ID).toString();
                int rowIndex = this.getModel().createNewEntryRow(ENTRY_KEY);
                this.getModel().setValue(NUMBER, dynamicObject.get(NUMBER), rowIndex);
                this.getModel().setValue(KEY_LOWERCASE_NAME, dynamicObject.get(KEY_LOWERCASE_NAME), rowIndex);
                this.getModel().setValue(ITEM_ID, itemId, rowIndex);
            }
        }
    }

    /**
     * 根据id获取名称和编号
     *
     * @param list 条目
     * @return 以权限项Id为键的条目
     */
    private Map<String, Map<String, String>> getPermItemsByIds(List<Map<String, String>> list) {
        // Returns the same map objects as the input list, keyed by ItemId; name, number and a
        // fresh Index are added to them in place. Items missing from the cache are left out.
        Map<String, Map<String, String>> permItems = new HashMap<>(list.size());
        if (list.isEmpty()) {
            return permItems;
        }
        List<String> ids = new ArrayList<>(list.size());
        for (Map<String, String> map : list) {
            String itemId = map.get(KEY_CAPITAL_ITEM_ID);
            ids.add(itemId);
            permItems.put(itemId, map);
        }
        // Sorting needs every map to carry an Index that parses as an integer; sortByField throws
        // when one is missing.
        sortByField(list);
        //从缓存中获取对应权限项的名称
        Map<Object, DynamicObject> loadFromCache = BusinessDataReader.loadFromCache(ids.toArray(), EntityMetadataCache.getDataEntityType(PERM_PERMITEM));
        //索引赋值
        int index = 0;
        // Renumbers in stored order, counting only items found in the cache. Stored Index values
        // 3, 0, 5 with all items found become 1, 0, 2; if the item with Index 0 is missing, the
        // others become 0 and 1.
        for (Map<String, String> map : list) {
            String itemId = map.get(KEY_CAPITAL_ITEM_ID);
            DynamicObject dynamicObject = loadFromCache.get(itemId);
            if (dynamicObject != null) {
                Map<String, String> permItemMap = permItems.get(itemId);
                // For unique ids, map and permItemMap are the same object, so these name and
                // number entries are what afterCreateNewData reads.
                map.put(KEY_LOWERCASE_NAME, dynamicObject.get(KEY_LOWERCASE_NAME).toString());
                map.put(NUMBER, dynamicObject.get(NUMBER).toString());
                permItemMap.put(PERMITEM_INDEX, String.valueOf(index++));
            } else {
                permItems.remove(itemId);
            }
        }
        return permItems;
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Toolbar items reuse the button keys, so they get the same add and delete handling.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case BTN_NEW:
                this.addPermItem();
                break;
            case BTN_DEL:
                //删除
                this.deletePermItem();
                break;
            default:
                break;
        }
    }

    /**
     * 过滤发布应用的可选范围
     *
     * @param evt 事件参数
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (PUBLISHAPP.equals(evt.getProperty().getName())) {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            // Adds a masterid condition to the publish-app list filter before the picker opens.
            QFilter filter = new QFilter("masterid", "=", " ");
            param.getListFilterParameter().getQFilters().add(filter);
        }
    }


    /**
     * 校验选择的发布应用
     *
     * @param evt 事件
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        ListSelectedRowCollection rows = evt.getListSelectedRowCollection();
        // Collects the newly picked app keys; an empty pick gives an empty set, which
        // checkPublishApp compares with the parent's apps.
        Set<String> newAppIds = new HashSet<>(rows.size());
        if (!rows.isEmpty()) {
            for (ListSelectedRow selectRow : rows) {
                newAppIds.add((String) selectRow.getPrimaryKeyValue());
            }
        }
        this.checkPublishApp(newAppIds);
    }

    /**
     * 检查发布应用
     */
    private void checkPublishApp(Set<String> newAppIds) {
        String entityId = this.getEntityMetadata().getRootEntity().getId();
        if (StringUtils.isBlank(entityId)) {
            return;
        }
        // Reads the stored metadata of the edited entity to learn its two lock types.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        if (entityMetadata == null) {
            return;
        }
        // 权限项锁
        ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Field", entityMetadata.getModelType(), entityId, KEY_PERMISSION_ITEMS);
        // 发布应用的锁
        ExtLockTypeEnum publishAppLockType = ExtensibleDao.getExtOtherConfigLockType(entityMetadata, "OtherConfig", entityMetadata.getModelType(), "PermPublishApp");
        // 获取原始数据的权限维度中的发布应用
        if (ExtLockTypeEnum.speciallock.equals(lockType)
                && ExtLockTypeEnum.defaults.equals(publishAppLockType)) {
            // The parent entity's apps are enforced only when permission items are specially
            // locked and the publish-app setting has the default lock; every app stored on the
            // parent must stay selected. For example, parent ["a","b"] with a pick of only "a"
            // resets the field to a and b and shows an error.
            EntityMetadata oriEntityMetadata = (EntityMetadata) MetadataDao.readMeta(entityMetadata.getParentId(), MetaCategory.Entity);
            if (oriEntityMetadata != null) {
                PermissionDimension dimension = oriEntityMetadata.getRootEntity().getPermissionDimension();
                if (dimension != null) {
                    String publishApps = dimension.getPublishApps();
                    if (StringUtils.isNotBlank(publishApps)) {
                        // 每个原有发布应用pk 要在界面中存在
                        List<String> publishAppIds = SerializationUtils.fromJsonString(publishApps, List.class);
                        if (publishAppIds != null && !publishAppIds.isEmpty() && !newAppIds.containsAll(publishAppIds)) {
                            this.getModel().setValue(PUBLISHAPP, publishAppIds.toArray());
                            this.getView().showErrorNotification(ResManager.getKDString("CusDevPermControlPlugin_2", BOS_CUSTOM_DEVPORTAL_PLUGIN));
                        }
                    }
                }
            }
        }
    }


    /**
     * 序列化实体元数据，将权限项和上下文写入页面缓存
     */
    private void getCustomParams() {
        EntityMetadata entityMetadata = this.getEntityMetadata();
        // The element type is the class name of the first item; it is looked up in the domain
        // model to make sure that element declares PermissionItems.
        String elementType = ((EntityItem) entityMetadata.getItems().get(0)).getClass().getSimpleName();
        String modelType = entityMetadata.getModelType();
        DomainModelType type = DomainModelTypeFactory.getDomainModelType(modelType, true);
        List<Property> props = type.getElementType(elementType).getProperties();
        //找到标签为PermissionItems的属性
        Property permission = null;
        for (Property prop : props) {
            if (KEY_PERMISSION_ITEMS.equals(prop.getPropertyName())) {
                permission = prop;
                break;
            }
        }
        //若权限项为空 ，则做非空判断
        if (permission == null) {
            // Stops the page when the first item's type cannot carry permission items.
            throw new RuntimeException(ResManager.getKDString("CusDevPermControlPlugin_3", BOS_CUSTOM_DEVPORTAL_PLUGIN));
        }
        //元数据转换成Map
        MetadataSerializer ser = new MetadataSerializer(modelType);
        DomainModelBinder binder = (DomainModelBinder) ser.getBinder();
        // Serializes with the request language and the inherit flag set, so the maps carry
        // localized text and inherited values.
        binder.setLCId(RequestContext.get().getLang().toString());
        binder.setWriteInheritFlag(true);
        Map<String, Object> data = ser.serializeToMap(entityMetadata);
        List<Map<String, Object>> items = (List<Map<String, Object>>) data.get("Items");
        // LinkedHashMap keeps the serialized item order, so the main entity stays first; a
        // repeated Id keeps its first position but holds the last map.
        Map<String, Map<String, Object>> itemMaps = new LinkedHashMap<>(items.size());
        for (Map<String, Object> it : items) {
            itemMaps.put(it.get(KEY_CAPITAL_ID).toString(), it);
        }
        // The first item is serialized on its own to read its PermissionItems list, which feeds
        // value_cache; when it has none, value_cache is left unset.
        Map<String, Object> item = ser.serializeToMap(entityMetadata.getItems().get(0));
        Object value = item.get(KEY_PERMISSION_ITEMS);
        if (value != null) {
            String valueStr = SerializationUtils.toJsonString(value);
            getPageCache().put("value_cache", valueStr);
        }
        // Both cache entries are JSON, so every reader parses them back into plain lists and maps.
        List<List<Map<String, Object>>> context = new ArrayList<>(2);
        List<Map<String, Object>> contextEntity = new ArrayList<>(itemMaps.values());
        //返回值封装进context里，后面数据合并动作要用
        List<Map<String, Object>> contextForm = new ArrayList<>(1);
        Map<String, Object> map = new LinkedHashMap<>(1);
        // The second context element only names the form appearance type: BasedataFormAp for the
        // BaseFormModel model type, BillFormAp otherwise.
        String apType = "BaseFormModel".equals(modelType) ? "BasedataFormAp" : "BillFormAp";
        map.put(TYPE, apType);
        contextForm.add(map);
        context.add(contextEntity);
        context.add(contextForm);
        String contextStr = SerializationUtils.toJsonString(context);
        getPageCache().put(KEY_CONTEXT_CACHE, contextStr);
    }

    /**
     * 后台的合并元数据
     *
     * @param metadata metadata
     */
    @Override
    public void mergeMetadata(Map<String, Object> metadata) {
        Map<String, Object> entityMeta = (Map<String, Object>) metadata.get("entitymeta");
        if (entityMeta != null) {
            // Writes the page's values in place into the first map of entitymeta's Items; without
            // entitymeta nothing changes.
            this.mergeModel(this.getModel(), ((List<Map<String, Object>>) entityMeta.get("Items")).get(0));
        }
    }

    /**
     * 合并实体
     *
     * @param subModel           model
     * @param mainEntityContext 实体上下文
     * @return Map<String, Object>
     */
    private Map<String, Object> mergeModel(IDataModel subModel, Map<String, Object> mainEntityContext) {
        // Modifies mainEntityContext directly. A PermissionItems list and PermissionControl and
        // PermissionDimension maps are created when absent and then refilled; the returned map
        // holds an "errors" text when validation stops the merge.
        Map<String, Object> result = new HashMap<>(16);

        // --- 权限项组装 ---
        List<Map<String, Object>> permissionItems;

        // step1:从实体上下文中获取名称为PermissionItems的元
        permissionItems = (List<Map<String, Object>>) mainEntityContext.get(KEY_PERMISSION_ITEMS);
        if (permissionItems == null) {
            permissionItems = new ArrayList<>(16);
            mainEntityContext.put(KEY_PERMISSION_ITEMS, permissionItems);
        }

        //控制类型-数据维度（具体的权限类型：角色、操作员）
        String dimFldKey = (String) subModel.getValue(DIMENSIONFIELD);
        //控制类型-当前用户
        String controlType = (String) subModel.getValue(CONTROLTYPEFIELD);
        // 当授权类型为“当前用户”时不需要流经此校验
        if (!"DIM_NULL".equalsIgnoreCase(controlType) && StringUtils.isBlank(dimFldKey)) {
            // Any control type other than DIM_NULL needs a data dimension. This check runs before
            // the item list is cleared, so a failure leaves the stored items untouched.
            result.put("errors", ResManager.getKDString("CusDevPermControlPlugin_4", BOS_CUSTOM_DEVPORTAL_PLUGIN));

            return result;
        }
        // step2:获取权限项分录的行数
        int count = subModel.getEntryRowCount(ENTRY_KEY);
        // 定义权限标签名称的变量
        StringBuilder alias = new StringBuilder();
        int index = 0;
        //先清空permissionItems元素里面的数据
        permissionItems.clear();

        // Rebuilds the items from the grid rows in order: Index is the row number, and both Id and
        // ItemId take the row's itemid. Rows for items P and Q give {Index 0, Id P} and {Index 1,
        // Id Q}.
        for (int i = 0; i < count; i++) {
            Map<String, Object> item = new HashMap<>(16);
            // 每个条目的声明类型PermissionItem
            item.put(TYPE, "PermissionItem");
            // step3：新建对象并插值到permissionItems
            item.put(KEY_CAPITAL_ITEM_ID, subModel.getValue(ITEM_ID, i));
            item.put(PERMITEM_INDEX, i);
            // Item的Id也需要插值进去
            item.put(KEY_CAPITAL_ID, subModel.getValue(ITEM_ID, i));
            String name = (String) subModel.getValue(KEY_LOWERCASE_NAME, i);
            permissionItems.add(item);
            if (!StringUtils.isBlank(name)) {
                if (index != 0) {
                    alias.append(";");
                }
                alias.append(name);
                ++index;
            }
        }
        // 启用权限控制时至少需要一条权限项
        if ((boolean) subModel.getValue(CONTROLFUN) && count < 1) {
            // This check runs after the items were rewritten, so on failure the context already
            // holds the empty list, while the control and dimension maps stay as they were.
            result.put("errors", ResManager.getKDString("CusDevPermControlPlugin_5", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return result;
        }

        // --- 权限控制组装 ---
        Map<String, Object> permissionControl;
        // step1:获取实体元数据中元数据名为PermissionControl的元素对象
        permissionControl = (Map<String, Object>) mainEntityContext.get(PERMISSION_CONTROL);
        String permissionControlId;
        // An existing element keeps its Id and a new one gets a short UUID; clearing the map
        // afterwards drops every old key.
        if (permissionControl == null) {
            permissionControl = new HashMap<>(16);
            permissionControlId = Uuid8.generateShortUuid();
            mainEntityContext.put(PERMISSION_CONTROL, permissionControl);
        } else {
            // The kept Id is re-added right after the clear below.
            permissionControlId = (String) permissionControl.get(KEY_CAPITAL_ID);
        }
        permissionControl.clear();
        permissionControl.put(KEY_CAPITAL_ID, permissionControlId);
        // step2:将页面上的权限控制值写入实体元数据元素
        Boolean controlFunction = (Boolean) subModel.getValue(CONTROLFUN);
        // Only non-default flags are written: ControlFunction and AnonymousUserControl when on,
        // AllowFrontAccess when off. Each checkbox must hold a Boolean, because unboxing needs a
        // non-null value.
        if (controlFunction) {
            permissionControl.put("ControlFunction", Boolean.TRUE);
        }
        Boolean isAnonymousUserControl = (Boolean) subModel.getValue(ANONYMOUSUSERCONTROL);
        if (isAnonymousUserControl) {
            permissionControl.put("AnonymousUserControl", Boolean.TRUE);
        }
        Boolean isAllowFrontAccess = (Boolean) subModel.getValue(ALLOWFRONTACCESS);
        if (!isAllowFrontAccess) {
            permissionControl.put("AllowFrontAccess", Boolean.FALSE);
        }

        // ForbidDataPerm is always written and stores the inverse of the checkbox, matching how
        // afterCreateNewData displays it.
        Boolean isForbidDataPerm = (Boolean) subModel.getValue(FORBIDDATAPERM);
        if (isForbidDataPerm) {
            permissionControl.put("ForbidDataPerm", Boolean.FALSE);
        } else {
            permissionControl.put("ForbidDataPerm", Boolean.TRUE);
        }

        // 最后再将name和key值写入
        permissionControl.put("Key", PERMISSION_CONTROL);
        // Key and Name are set last because the map was cleared above.
        permissionControl.put("Name", ResManager.getKDString("CusDevPermControlPlugin_6", BOS_CUSTOM_DEVPORTAL_PLUGIN));

        // --- 数据维度组装 ---
        Map<String, Object> permissionDimension;
        // step1:获取实体元数据中元数据名为PermissionDimension的元素对象
        permissionDimension = (Map<String, Object>) mainEntityContext.get(PERMISSION_DIMENSION);
        String permissionDimensionId;
        // 已存在时沿用原有的ID
        if (permissionDimension == null) {
            permissionDimension = new HashMap<>(16);
            permissionDimensionId = Uuid8.generateShortUuid();
            mainEntityContext.put(PERMISSION_DIMENSION, permissionDimension);
        } else {
            permissionDimensionId = (String) permissionDimension.get(KEY_CAPITAL_ID);
        }
        permissionDimension.clear();
        permissionDimension.put(KEY_CAPITAL_ID, permissionDimensionId);
        permissionDimension.put(KEY_CAPITAL_KEY, PERMISSION_DIMENSION);
        // As with PermissionControl, the map was cleared, so Id, Key and Name are re-added before
        // the dimension values.
        permissionDimension.put(KEY_CAPITAL_NAME, ResManager.getKDString("CusDevPermControlPlugin_7", BOS_CUSTOM_DEVPORTAL_PLUGIN));

        // 控制类型
        permissionDimension.put("DimensionControl", this.getModel().getValue(CONTROLTYPEFIELD));
        // 数据维度combofield
        String dataDimension = (String) this.getModel().getValue(DIMENSIONFIELD);
        // 数据维度permcontrolassistfield
        String dataAssistDimension = (String) this.getModel().getValue(DIMENSIONASSISTFIELD);

        // 发布应用
        DynamicObjectCollection publishApp = (DynamicObjectCollection) this.getModel().getValue(PUBLISHAPP);
        // Publish apps are saved as a JSON list of their primary keys, the form setPublishApps
        // reads back.
        List<Object> publicAppNumbers = this.getPublishAppIds(publishApp);
        permissionDimension.put("PublishApps", SerializationUtils.toJsonString(publicAppNumbers));


        // 由combox的PK和Key组装为实体元数据添加到实体上下文中
        String[] field = null;
        if (StringUtils.isNotBlank(dataDimension)) {
            field = dataDimension.split(",");
        }
        // The dimension value must split into exactly two parts. "E,orgfield" stores E and
        // orgfield, while a blank or malformed value stores empty strings.
        if (field != null && field.length == 2) {
            permissionDimension.put("DataDimension", field[0]);
            permissionDimension.put("DataDimensionField", field[1]);
        } else {
            permissionDimension.put("DataDimension", "");
            permissionDimension.put("DataDimensionField", "");
        }
        // The assist dimension defaults to blanks and is replaced only by a well-formed
        // "entityId,fieldKey" value.
        permissionDimension.put("DataAssistDimension", "");
        permissionDimension.put("DataAssistDimensionField", "");
        if (StringUtils.isNotBlank(dataAssistDimension)) {
            String[] assistField = dataAssistDimension.split(",");
            if (assistField != null && assistField.length == 2) {
                permissionDimension.put("DataAssistDimension", assistField[0]);
                permissionDimension.put("DataAssistDimensionField", assistField[1]);
            }
        }
        // An empty result means the merge went through.
        return result;
    }

    /**
     * 根据索引进行排序
     *
     * @param list 排序列表
     */
    private void sortByField(List<Map<String, String>> list) {
        if (!CollectionUtils.isEmpty(list)) {
            // Sorts in place by the numeric Index, so "10" follows "9"; a missing Index becomes
            // the text null and fails to parse.
            list.sort(Comparator.comparing(m -> Integer.valueOf(String.valueOf(m.get(PERMITEM_INDEX)))));
        }
    }

    @Override
    public void preReFocusPage() {
        // Reserializes the entity's items into the context before rebuilding the combo items;
        // false keeps the chosen dimension values.
        super.preReFocusPage();
        //刷新缓存
        this.updateEntityContext();
        //刷新页面
        this.initPermissionDIM(false);
    }

    /**
     * 刷新缓存，更新entity的中ITEM信息
     */
    private void updateEntityContext() {
        // Does nothing until getCustomParams has written the context.
        if (this.getPageCache().get(KEY_CONTEXT_CACHE) == null) {
            return;
        }
        String contextCache = this.getPageCache().get(KEY_CONTEXT_CACHE);
        List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) SerializationUtils.fromJsonString(contextCache, List.class);
        // Needs the two-element context written by getCustomParams. Only element 0 is replaced, so
        // the form-type element and value_cache stay as first loaded.
        if (context == null || context.isEmpty() || context.size() != 2) {
            return;
        }
        EntityMetadata entityMetadata = this.getEntityMetadata();
        String elementType = ((EntityItem) entityMetadata.getItems().get(0)).getClass().getSimpleName();
        String modelType = entityMetadata.getModelType();
        DomainModelType type = DomainModelTypeFactory.getDomainModelType(modelType, true);
        List<Property> props = type.getElementType(elementType).getProperties();
        Property permission = null;
        for (Property prop : props) {
            if (KEY_PERMISSION_ITEMS.equals(prop.getPropertyName())) {
                permission = prop;
                break;
            }
        }
        // Applies the same PermissionItems check as getCustomParams, so an element type without
        // that property throws here too.
        if (permission == null) {
            throw new RuntimeException(ResManager.getKDString("CusDevPermControlPlugin_3", BOS_CUSTOM_DEVPORTAL_PLUGIN));
        }
        //元数据转换成Map
        MetadataSerializer ser = new MetadataSerializer(modelType);
        DomainModelBinder binder = (DomainModelBinder) ser.getBinder();
        binder.setLCId(RequestContext.get().getLang().toString());
        binder.setWriteInheritFlag(true);
        Map<String, Object> data = ser.serializeToMap(entityMetadata);
        List<Map<String, Object>> items = (List<Map<String, Object>>) data.get("Items");
        Map<String, Map<String, Object>> itemMaps = new LinkedHashMap<>(items.size());
        for (Map<String, Object> it : items) {
            itemMaps.put(it.get(KEY_CAPITAL_ID).toString(), it);
        }
        List<Map<String, Object>> contextEntity = new ArrayList<>(itemMaps.values());
        // Keeps the main entity first, as initPermissionDIM expects when it reads element 0,0.
        context.set(0, contextEntity);

        String contextStr = SerializationUtils.toJsonString(context);
        getPageCache().put(KEY_CONTEXT_CACHE, contextStr);
    }


    /**
     * 定义元数据是否被改变
     */
    @Override
    public boolean isChanged() {
        // Always reports a change, so the designer treats this page as modified every time it
        // asks.
        return true;
    }

    /**
     * 校验数据
     */
    @Override
    public List<ErrorInfo> checkData() {
        // Repeats the two rules of mergeModel but collects both errors instead of stopping at the
        // first, using its own message keys.
        List<ErrorInfo> errorInfos = new ArrayList<>();
        //控制类型-数据维度（具体的权限类型：角色、操作员）
        String dimFldKey = (String) this.getModel().getValue(DIMENSIONFIELD);
        //控制类型-当前用户
        String controlType = (String) this.getModel().getValue(CONTROLTYPEFIELD);
        // 当授权类型为“当前用户”时不需要流经此校验
        if (!"DIM_NULL".equalsIgnoreCase(controlType) && StringUtils.isBlank(dimFldKey)) {
            ErrorInfo errorInfo;
            errorInfo = new ErrorInfo();
            errorInfo.setError(ResManager.getKDString("CusDevPermControlPlugin_8", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            errorInfos.add(errorInfo);
        }
        // A turned-on control function with an empty grid is an error; casting to boolean requires
        // the checkbox to have a value.
        int count = this.getModel().getEntryRowCount(ENTRY_KEY);
        // 启用权限控制时至少需要一条权限项
        if ((boolean) this.getModel().getValue(CONTROLFUN) && count < 1) {
            ErrorInfo errorInfo;
            errorInfo = new ErrorInfo();
            errorInfo.setError(ResManager.getKDString("CusDevPermControlPlugin_9", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            errorInfos.add(errorInfo);
        }
        return errorInfos;
    }

}
