/*
 * Drives the business-rule designer page. It builds a navigation tree of form, list, mobile form
 * and mobile list nodes from serialized form and entity metadata. It shows the selected node's
 * rules in a rule grid with true and false action sub-grids, and lets the user add, edit, reorder
 * and delete rules and actions through modal editors. All state crosses requests as JSON in the
 * page cache: the tree, the rules edited per node, the original rules per node, lock types and
 * generated-metadata flags. Node switches, menu switches and checkData first flush the grid
 * through saveRulesData. mergeMetadata later writes the per-node cache back into the metadata
 * being saved.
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
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.designer.property.clientrules.RuleTriggerContainer;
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
import kd.bos.form.control.events.ItemClickEvent;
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
import kd.bos.metadata.DesignerMetas;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.rule.BizRule;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryRowAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.rule.FormRule;
import kd.bos.metadata.form.rule.FormRuleActionType;
import kd.bos.metadata.form.rule.FormRuleActionTypeCache;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.newdevportal.form.designer.BillListCDWDesignerPlugin;
import kd.bos.newdevportal.form.designer.MobBillDesignerPlugin;
import kd.bos.newdevportal.util.RuleNavTreeNode;

/**
 * 业务规则-表单插件
 *
 */
public class CusDevFormRulesPlugin extends CusDevDesignMenuPlugin implements RowClickEventListener, TreeNodeClickListener {

	/**
	 * 添加规则按钮标识
	 */
	private static final String RULE_ADD = "add";

	/**
	 * 删除规则按钮标识
	 */
	private static final String RULE_DELETE = "delete";

	/**
	 * 上移规则按钮标识
	 */
	private static final String RULE_UP = "up";

	/**
	 * 下移规则按钮标识
	 */
	private static final String RULE_DOWN = "down";

	/**
	 * 规则名称标识
	 */
	private static final String RULE_PREDESCRIPTION = "predescription";

	/**
	 * 主分录标识
	 */
	private static final String RULE_ENTRY_ENTITY = "entryentity";

	/**
	 * 执行结果为真中添加规则按钮标识
	 */
	private static final String TRUE_ADD = "trueadd";

	/**
	 * 执行结果为真中修改规则按钮标识
	 */
	private static final String TRUE_UPDATE = "trueupdate";

	/**
	 * 执行结果为真删除规则按钮标识
	 */
	private static final String TRUE_DELETE = "truedelete";

	/**
	 * 执行结果为真上移按钮标识
	 */
	private static final String TRUE_UP = "trueup";

	/**
	 * 执行结果为真下移按钮标识
	 */
	private static final String TRUE_DOWN = "truedown";

	/**
	 * 执行结果为真动作标识
	 */
	private static final String TRUE_ACTIONS = "trueactions";

	/**
	 * 规则为假的动作标识
	 */
	private static final String FALSE_ACTIONS = "falseactions";

	/**
	 * 执行结果为真分录中的规则名
	 */
	private static final String TRUE_RULE_NAME = "truerulename";

	/**
	 * 为真的行动规则id
	 */
	private static final String TRUE_RULE_ID = "trueruleid";

	/**
	 * 为真的规则表达式
	 */
	private static final String TRUE_EXPRESSION = "trueexpression";

	/**
	 * 为真规则的事件
	 */
	private static final String TRUE_RAISE_EVENT_TYPE = "trueraiseeventtype";

	/**
	 * 执行结果为假中添加规则按钮标识
	 */
	private static final String FALSE_ADD = "falseadd";

	/**
	 * 执行结果为假中修改规则按钮标识
	 */
	private static final String FALSE_UPDATE = "falseupdate";

	/**
	 * 执行结果为假删除规则按钮标识
	 */
	private static final String FALSE_DELETE = "falsedelete";

	/**
	 * 执行结果为假上移按钮标识
	 */
	private static final String FALSE_UP = "falseup";

	/**
	 * 执行结果为假下移按钮标识
	 */
	private static final String FALSE_DOWN = "falsedown";

	/**
	 * 为假的规则名字
	 */
	private static final String FALSE_RULE_NAME = "falserulename";

	/**
	 * 为假的行动规则id
	 */
	private static final String FALSE_RULE_ID = "falseruleid";

	/**
	 * 为假的规则表达式
	 */
	private static final String FALSE_EXPRESSION = "falseexpression";

	/**
	 * 为假规则的事件
	 */
	private static final String FALSE_RAISE_EVENT_TYPE = "falseraiseeventtype";
	/**
	 * Rule grid column for the trigger field. It is read and written only when the grid's row type
	 * defines it.
	 */
	private static final String PRE_TRIGGERFIELD = "triggerfield";
	/**
	 * Rule grid column for the rule name. It is also the key of the control that customEvent hides
	 * for LIST and MOBLIST nodes.
	 */
	private static final String DESCRIPTION = "description";
	/**
	 * 锁定
	 */
	private static final String LOCK_RULES_CACHE = "lockRules_cache";

	/**
	 * Custom parameter key telling the editors which kind of metadata is edited. META_TYPE_FORM is
	 * its value here, and also the key of the form part in generated and saved metadata maps.
	 */
	private static final String META_TYPE = "metaType";
	private static final String VALUE = "value";
	private static final String META_TYPE_FORM = "formmeta";

	/**
	 * Key in the map returned by saveRulesData that holds the rule maps collected from the grid.
	 */
	private static final String KEY_FORM_RULES = "formRules";
	private static final String CONTEXT = "context";
	/**
	 * Page cache key of the selected tree node id. saveRulesData files the grid's rules under this
	 * id, so it must change only after the old node's rows have been flushed.
	 */
	private static final String KEY_CURR_NODE_ID = "currNodeId";
	private static final String KEY_SUCCESS = "success";
	private static final String ERRORS = "errors";
	/**
	 * Page cache key of a JSON map from node id to the rules edited in this session. Wherever an
	 * entry exists it wins over the original rules kept under all_form_rules_cache.
	 */
	private static final String ENTITY_RULES_CACHEID = "entityRulesCacheId";
	/**
	 * Page cache key of the serialized tree root. Every count update reads it, changes it, writes
	 * it back and resends the whole tree to the client control.
	 */
	private static final String FORM_TREE_NODE_CACHE = "form_treeNode_cache";

	private static final String BOS_CUSTOM_DEVPORTAL_PLUGIN = "bos-custom-devportal-plugin";
	/**
	 * Capitalised constants are property names inside serialized metadata maps. Their lower-case
	 * counterparts are field keys of the designer grids, which is why the same idea appears twice.
	 */
	private static final String EXPRESSION = "Expression";
	private static final String PRE_DESCRIPTION = "predescription";
	private static final String PRECONDITION = "precondition";

	private static final String TRUE_ENTRY_KEY = "trueentryentity";
	private static final String FALSE_ENTRY_KEY = "falseentryentity";
	private static final String META_DESCRIPTION = "Description";
	private static final String META_PRE_DESCRIPTION = "PreDescription";
	private static final String ENABLED = "enabled";
	private static final String META_ENABLED = "Enabled";
	private static final String META_TRUE_ACTIONS = "TrueActions";
	private static final String META_FALSE_ACTIONS = "FalseActions";

	private static final String META_SEQ = "Seq";
	private static final String ID = "id";
	private static final String META_ID = "Id";
	private static final String LOCK = "lock";

	private final static String RAISE_EVENT_TYPE = "RaiseEventType";

	/**
	 * Action and ordering buttons that are disabled together when a locked rule is selected and
	 * re-enabled otherwise. The add button is not here, because lockAddButton controls it from the
	 * form-level lock.
	 */
	private static final String[] ITEM_BUTTON = { RULE_UP, RULE_DOWN, RULE_DELETE, TRUE_ADD, TRUE_UP, TRUE_DOWN,
			TRUE_UPDATE, TRUE_DELETE, FALSE_ADD, FALSE_UPDATE, FALSE_UP, FALSE_DOWN, FALSE_DELETE };

	/**
	 * EntryAp and form root items keep rules under Rules, while list grid, card row panel and card
	 * entry row items keep them under ClientRules.
	 */
	private static final String META_RULES = "Rules";
	private static final String META_CLIENT_RULES = "ClientRules";

	private static final String ITEMS = "Items";
	private static final String CARD_ENTRY_AP = "CardEntryAp";
	private static final String SUB_CARD_ENTRY_AP = "SubCardEntryAp";

	private static final String ENTRY_AP = "EntryAp";
	private static final String SUB_ENTRY_ENTITY = "SubEntryEntity";
	private static final String CARD_ENTRY_ROW_AP = "CardEntryRowAp";
	private static final String LIST_GRID_VIEW_AP = "ListGridViewAp";
	private static final String CARD_ROW_PANEL_AP = "CardRowPanelAp";
	private static final String ENTRY_ID = "EntryId";
	private static final String FIELD_TYPE = "FieldType";
	private static final String PARENT_ENTRY_ID = "ParentEntryId";
	/**
	 * Key of the element type name in every serialized item map. The tree builders filter on it.
	 */
	private static final String TYPE = "_Type_";
	private static final String LIST_META = "ListMeta";
	private static final String PARENT_ID = "ParentId";

	/**
	 * Service types handed to the action editor: 2 for card row nodes and 8 for list grid nodes.
	 * Other nodes carry the serviceType field.
	 */
	private static final int SERVICE_TYPE_CARD = 2;
	private static final int SERVICE_TYPE_LIST = 8;
	/**
	 * Parameters shared with the tree builders and the editor dialogs. buildCustomParams replaces
	 * it wholesale, and the tree builders later add generated list or mobile items to it so that
	 * attachParameter can pass them as editor context.
	 */
	private Map<String, Object> customParams = new LinkedHashMap<>();

	/**
	 * Page cache key of a JSON map whose "new" and "edit" lists hold rule and action ids. Rows get
	 * ext type "1" for new, "2" for edited and "3" for anything else.
	 */
	private static final String RULES_EXT_TYPE_CACHE = "rulesExtType";

	private static final Log log = LogFactory.getLog(CusDevFormRulesPlugin.class);

	/**
	 * Page cache keys of the whole generated metadata maps. generateMetaMapForSave reads them back
	 * so that save reuses what the tree showed.
	 */
	private static final String GENERATED_LIST_META_CACHE = "generatedListMetaCache";
	private static final String GENERATED_MOB_META_CACHE = "generatedMobMetaCache";
	private static final String GENERATED_MOB_LIST_META_CACHE = "generatedMobListMetaCache";
	/**
	 * Set to "true" once a rule is recorded for a node that belongs to generated metadata.
	 * mergeGeneratedMeta then keeps that metadata; without the flag it is removed.
	 */
	private static final String DIRTY_LIST_META = "dirtyListMeta";
	private static final String DIRTY_MOB_META = "dirtyMobMeta";
	private static final String DIRTY_MOB_LIST_META = "dirtyMobListMeta";
	/**
	 * Set to "true" when the form had no such embedded metadata and the tree builder had to
	 * generate it.
	 */
	private static final String ORIGINAL_LIST_META_MISSING = "originalListMetaMissing";
	private static final String ORIGINAL_MOB_META_MISSING = "originalMobMetaMissing";
	private static final String ORIGINAL_MOB_LIST_META_MISSING = "originalMobListMetaMissing";
	/**
	 * JSON lists of node ids built from generated metadata. markDirtyIfHasRules checks them before
	 * it looks at node types.
	 */
	private static final String GENERATED_LIST_NODE_IDS = "generatedListNodeIds";
	private static final String GENERATED_MOB_NODE_IDS = "generatedMobNodeIds";
	private static final String GENERATED_MOB_LIST_NODE_IDS = "generatedMobListNodeIds";

	public int getServiceType() {
		return serviceType;
	}

	public void setServiceType(int serviceType) {
		this.serviceType = serviceType;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	/**
	 * Service type stamped on form, entry, card entry and sub-entry nodes. It defaults to 1 and is
	 * read when the tree is built, so setServiceType must be called before that to take effect.
	 */
	private int serviceType = 1;

	/**
	 * Rebuilds customParams on every initialize, because tree building, the condition dialog and
	 * the action editors all read it.
	 */
	@Override
	public void initialize() {
		super.initialize();
		buildCustomParams();
	}

	/**
	 * Sends button clicks to click and rule-grid and action-grid row clicks to entryRowClick and
	 * entryRowDoubleClick. Trigger-field clicks are registered but fall through to the default
	 * branch of click.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(RULE_ADD, RULE_DELETE, RULE_UP, RULE_DOWN, TRUE_ADD, TRUE_DELETE, TRUE_UPDATE, TRUE_UP,
				TRUE_DOWN, FALSE_ADD, FALSE_DELETE, FALSE_UPDATE, FALSE_UP, FALSE_DOWN, PRE_DESCRIPTION,
				PRE_TRIGGERFIELD);
		EntryGrid ruleEntryGrid = this.getControl(RULE_ENTRY_ENTITY);
		ruleEntryGrid.addRowClickListener(this);
		EntryGrid trueEntryGrid = this.getControl(TRUE_ENTRY_KEY);
		trueEntryGrid.addRowClickListener(this);
		EntryGrid falseEntryGrid = this.getControl(FALSE_ENTRY_KEY);
		falseEntryGrid.addRowClickListener(this);

	}

	/**
	 * 构造要传递的各类数据集合
	 *
	 */
	@SuppressWarnings("unchecked")
	protected void buildCustomParams() {
		Map<String, Object> params = new LinkedHashMap<>();
		// Serialized entity items and form items are both needed. Entity items give entry field
		// types for the tree, and form items carry the controls and their rules.
		FormMetadata formMetadata = (FormMetadata) this.getFormMetadata();
		// 获取字段实体Meta
		EntityMetadata entityMetadata = this.getEntityMetadata();
		// 新增状态且基于标准表单开发的序列化entity为空
		if (entityMetadata == null) {
			// When no entity metadata is loaded and the form is not its own entity (its id differs
			// from its entity id), the entity is read from the store. When the ids are equal it
			// stays null.
			if (!StringUtils.equals(formMetadata.getId(), formMetadata.getEntityId())) {
				String entityId = formMetadata.getEntityId();
				entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
			}
		}
		// The first form item is the root control. Its class simple name, for example BillFormAp,
		// selects the domain model element whose properties are searched.
		String elementType = formMetadata.getItems().get(0).getClass().getSimpleName();

		String modelType = formMetadata.getModelType();
		DomainModelType type = DomainModelTypeFactory.getDomainModelType(modelType, true);
		List<Property> props = type.getElementType(elementType).getProperties();
		Property rules = null;
		for (Property prop : props) {
			if ("Rules".equals(prop.getPropertyName())) {
				rules = prop;
				break;
			}
		}
		// Without a Rules property on the root element the page has no rules to maintain, so
		// initialization stops with a localized exception.
		if (rules == null) {
			// 没有配置可维护规则区的情况，不应该进入此插件
			throw new RuntimeException(
					ResManager.getKDString("CusDevBizRulesPlugin_4", "bos-custom-devportal-plugin", new Object[0]));
		}
		// The serializer binds the request language and sets the write-inherit flag before the
		// entity is turned into a map of Items.
		MetadataSerializer ser = new MetadataSerializer(formMetadata.getModelType());
		DomainModelBinder binder = (DomainModelBinder) ser.getBinder();
		binder .setLCId(RequestContext.get().getLang().toString());
		binder .setWriteInheritFlag(true);
		Map<String, Object> data = ser.serializeToMap(entityMetadata);

		List<Map<String, Object>> items = (List<Map<String, Object>>) data.get(ITEMS);
		// Indexes entity items by Id in serialization order. A repeated Id replaces the earlier
		// map's value but keeps the earlier position.
		Map<String, Map<String, Object>> itemMaps = new LinkedHashMap<>(items.size());
		for (Map<String, Object> item : items) {
			itemMaps.put(item.get(META_ID).toString(), item);
		}

		// The form gets its own serializer with the same settings. Its Items list supplies the
		// form nodes and the embedded list and mobile metadata.
		MetadataSerializer serF = new MetadataSerializer(formMetadata.getModelType());
		DomainModelBinder binderF = (DomainModelBinder) serF.getBinder();
		binderF .setLCId(RequestContext.get().getLang().toString());
		binderF .setWriteInheritFlag(true);
		Map<String, Object> formData = serF.serializeToMap(formMetadata);
		List<Map<String, Object>> formItems = (List<Map<String, Object>>) formData.get(ITEMS);
		// The root form item embeds ListMeta, MobMeta and MobListMeta. Each is published only when
		// its Items list is non-empty. A missing key later makes the tree builders generate that
		// metadata.
		Map<String, Object> mobListMeta = (Map<String, Object>) formItems.get(0).get("MobListMeta");
		Map<String, Object> listMeta = (Map<String, Object>) formItems.get(0).get(LIST_META);
		Map<String, Object> mobMeta = (Map<String, Object>) formItems.get(0).get("MobMeta");

		if (mobListMeta != null) {
			List<Map<String, Object>> mobListItems = (List<Map<String, Object>>) mobListMeta.get(ITEMS);
			if (mobListItems != null && !mobListItems.isEmpty()) {
				params.put("mobListItems", mobListItems);
			}
		}
		if (listMeta != null) {
			List<Map<String, Object>> listItems = (List<Map<String, Object>>) listMeta.get(ITEMS);
			if (listItems != null && !listItems.isEmpty()) {
				params.put("listItems", listItems);
			}
		}
		if (mobMeta != null) {
			List<Map<String, Object>> mobItems = (List<Map<String, Object>>) mobMeta.get(ITEMS);
			if (mobItems != null && !mobItems.isEmpty()) {
				params.put("mobItems", mobItems);
			}
		}

		// Order matters: index 0 holds form items, 1 entity items and 2 a single map naming the
		// root control type. attachParameter passes index 0 as context for FORM nodes.
		List<List<Map<String, Object>>> context = new ArrayList<>(2);
		List<Map<String, Object>> contextEntity = new ArrayList<>(itemMaps.values());
		List<Map<String, Object>> contextFormMeta = new ArrayList<>(formItems);
		List<Map<String, Object>> contextForm = new ArrayList<>(1);
		Map<String, Object> map = new LinkedHashMap<>(1);
		// Picks the root control type: BaseFormModel gives BasedataFormAp, MobileBillFormModel
		// gives MobileBillFormAp, and every other model gives BillFormAp.
		String apType = "BaseFormModel".equals(modelType) ? "BasedataFormAp" : "BillFormAp";
		if ("MobileBillFormModel".equals(modelType)) {
			apType = "MobileBillFormAp";
		}
		map.put(TYPE, apType);
		contextForm.add(map);
		context.add(contextFormMeta);
		context.add(contextEntity);
		context.add(contextForm);
		params.put("context", context);
		params.put("entityMeta", contextEntity);
		params.put("formMeta", contextFormMeta);
		Map<String, Object> formParams = new LinkedHashMap<>(3);
		formParams.put("formId", this.getView().getFormShowParameter().getFormId());
		params.put("form", formParams);

		params.put(this.META_TYPE, this.META_TYPE_FORM);
		params.put("isCustomDesign", "true");
		params.put("formName", formMetadata.getName().toString());
		this.customParams = params;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Order matters. initExtensible stores the bill ISV and lock types, and markEditFormRules
		// stores the new and edited ids. buildFormTree then renders the first node, and
		// renderRuleEntry reads both caches.
		super.afterCreateNewData(e);
		initExtensible();
		markEditFormRules();
		buildFormTree();

		// 初始化时全都不显示
		setVisibleFlexPanel(false, true);

		// Stores the current ISV id in the model field currentisv.
		this.getModel().setValue("currentisv", ISVService.getISVInfo().getId());
	}

	/**
	 * 标记编辑表单规则
	 * 如果表单设计状态是编辑，则把表单开发和二开的业务规则标识出来，标识在页面缓存数据中
	 */
	private void markEditFormRules() {
		// Only forms with dev type "2" are marked. For other forms the ext-type cache stays empty
		// and every row gets ext type "3".
		FormMetadata metadata = (FormMetadata) this.getFormMetadata();

		if (metadata != null && "2".equals(metadata.getDevType())) {
			Map<String, Set<String>> editRules = new HashMap<String, Set<String>>(3);
			String entityId = metadata.getId();
			if (entityId != null) {
				// Loads the designer metadata of this form in the current language. The loop keeps
				// the DataXml of the last DesignFormMeta found, and that XML is parsed for
				// FormRule ids.
				Map<String, Object> designerMetadata = kd.bos.metadata.dao.MetadataDao.loadDesignerMetadata(entityId,
						Lang.get().toString());
				if (designerMetadata != null) {
					DesignerMetas metas = new DesignerMetas();
					DesignerData designerData = new DesignerData();
					metas.setItems(designerData.getDesignerMeatadata(designerMetadata));
					String formMeta = "";
					for (AbstractDesignMeta m : metas.getItems()) {
						if (m instanceof DesignFormMeta) {
							formMeta = m.getDataXml();
						}
					}
					editRules = RulesMetadataParser.parseRuleIds(formMeta, "FormRule");
				}
			}
			// Nothing is cached when parsing yields no ids or no designer metadata exists. Readers
			// then fall back to empty id lists.
			if (editRules != null && !editRules.isEmpty()) {
				this.getPageCache().put(RULES_EXT_TYPE_CACHE, SerializationUtils.toJsonString(editRules));
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// Runs after binding: lock locked rule rows, grey out add when the form-level rule
		// extension is locked, then push the cached tree to the client control.
		this.initEntry();
		this.lockAddButton();
		this.sendTreeSelectData();

	}

	private void sendTreeSelectData() {
		// Nothing is sent before buildFormTree has cached a tree.
		String s = this.getPageCache().get(FORM_TREE_NODE_CACHE);
		if (StringUtils.isNotBlank(s)) {
			TreeNode root = (TreeNode) SerializationUtils.fromJsonString(s, TreeNode.class);
			IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
			clientViewProxy.invokeControlMethod("customcontrolap", "sendTreeData", new Object[] { root });
		}
	}

	private void selectTreeNode(String nodeId) {
		IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod("customcontrolap", "selectTreeNode", new Object[] { nodeId });
	}

	@SuppressWarnings("unchecked")
	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		String key = e.getKey();
		String name = e.getEventName();

		// Handles tree node clicks sent by the custom control as JSON carrying the node's id and
		// type.
		if ("customcontrolap".equals(key) && "click".equals(name)) {
			String data = e.getEventArgs();

			Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
			String nodeId = (String) dataMap.get(ID);
			String oldNodeId = this.getPageCache().get(KEY_CURR_NODE_ID);
			// 旧节点ID为空，新节点ID和旧节点ID一样的时候不执行
			if (StringUtils.isBlank(oldNodeId) || nodeId.equals(oldNodeId)) {
				return;
			}
			// The current grid is flushed before switching. If a row lacks required text, the
			// error is shown and the client is not told to select the new node, so the user stays
			// on the old one.
			Map<String, Object> result = this.saveRulesData();
			if (!(boolean) result.get(KEY_SUCCESS)) {
				String errorInfo = (String) result.get(ERRORS);
				this.getView().showErrorNotification(errorInfo);
				return;
			}

			this.selectTreeNode(nodeId);

			String treeNodeType = (String) dataMap.get("type");

			// List and mobile list nodes hide the description control. The type is also cached for
			// entryRowClick, which hides a panel for those nodes.
			if (StringUtils.isNotBlank(treeNodeType)
					&& ("LIST".equals(treeNodeType) || "MOBLIST".equals(treeNodeType))) {
				this.getView().setVisible(false, DESCRIPTION);
			} else {
				this.getView().setVisible(true, DESCRIPTION);
			}
			this.getPageCache().put("treeNodeType", treeNodeType);

			// 切换节点时，如果有选中的规则行，需把收缩动作、触发事件、满足条件重置
			setVisibleFlexPanel(false, true);

			// The flushed rules are filed under the old node even when the list is empty.
			// saveRulesData has already written the same list, and this step writes it again.
			List<Map<String, Object>> formRules = (List<Map<String, Object>>) result.get(KEY_FORM_RULES);
			String rulesString = this.getPageCache().get(ENTITY_RULES_CACHEID);
			Map<String, List<Map<String, Object>>> rulesCache = new HashMap<>();
			if (StringUtils.isNotBlank(rulesString)) {
				rulesCache = (Map) SerializationUtils.fromJsonString(rulesString, Map.class);
			}
			rulesCache.put(oldNodeId, formRules);
			this.getPageCache().put(ENTITY_RULES_CACHEID, SerializationUtils.toJsonString(rulesCache));
			markDirtyIfHasRules(oldNodeId, formRules);
			updateTreeNodeCount(oldNodeId, formRules.size());
			// renderRules treats a missing cached list like no entry and falls back to the node's
			// original rules.
			renderRules(rulesCache.get(nodeId), nodeId);

			initEntry();

			// The new node becomes current only after the old node's rules are cached and the new
			// ones rendered. Later saves then file rows under the right id.
			this.getPageCache().put(KEY_CURR_NODE_ID, nodeId);
			ensureVirtualNodeMetaItems(nodeId);
			updateFocusNode();

		}
	}
	/**
	 * 更新树节点上的规则数量
	 */
	@SuppressWarnings("unchecked")
	private void updateTreeNodeCount(String nodeId,int count) {
		// Finds the node in the cached tree, sets its data "count", then stores and resends the
		// whole tree. An unknown id or a missing tree changes nothing.
		String s = this.getPageCache().get(FORM_TREE_NODE_CACHE);
		if (StringUtils.isNotBlank(s)) {
			TreeNode root = (TreeNode) SerializationUtils.fromJsonString(s, TreeNode.class);
			TreeNode targetNode = root.getTreeNode(nodeId, 10);
			if(targetNode!=null) {
				Map<String, Object> nodeDataMap = (Map<String, Object>) targetNode.getData();
				nodeDataMap.put("count",count);
				targetNode.setData(nodeDataMap);
				this.getPageCache().put(FORM_TREE_NODE_CACHE, SerializationUtils.toJsonString(root));
				IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
				clientViewProxy.invokeControlMethod("customcontrolap", "sendTreeData", new Object[] { root });
			}
		}
	}

	/**
	 * 初始化业务规则 把锁定行的字段置为不可编辑
	 */
	@SuppressWarnings("unchecked")
	private void initEntry() {
		// The lock cache maps rule id to a lock type string. Only rows whose type is "lock" get
		// their name, type, enabled and condition cells disabled.
		String lockRules = this.getPageCache().get(LOCK_RULES_CACHE);
		if (StringUtils.isNotBlank(lockRules)) {
			List<Integer> lockRows = new ArrayList<Integer>(10);
			Map<String, Object> lockRuleIds = (Map<String, Object>) SerializationUtils.fromJsonString(lockRules,
					Map.class);
			DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(RULE_ENTRY_ENTITY);
			for (DynamicObject dynamicObject : dynamicObjects) {
				String ruleId = dynamicObject.getString(ID);
				Integer row = (Integer) dynamicObject.get("seq");
				for (String lockRuleId : lockRuleIds.keySet()) {
					if (lockRuleId.equals(ruleId) && LOCK.equals(lockRuleIds.get(ruleId))) {
						// The stored seq is 1-based and setEnable takes a 0-based row, so seq 3
						// disables row 2.
						lockRows.add(row - 1);
					}
				}
			}

			if (!lockRows.isEmpty()) {
				Integer[] integers = lockRows.toArray(new Integer[lockRows.size()]);
				int[] rows = Arrays.stream(integers).mapToInt(Integer::valueOf).toArray();
				for (int row : rows) {
					this.getView().setEnable(Boolean.FALSE, row,
							new String[] { DESCRIPTION, "rule_type", ENABLED, PRECONDITION });
				}
				// 动态设置动作列字段不可拖拽
				setEntryFieldSX(RULE_ENTRY_ENTITY, RULE_PREDESCRIPTION);
			}
		}

	}

	private void setEntryFieldSX(String entryKey, String fldKey) {
		IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod(entryKey, "setColEditorProp", new Object[] { fldKey, "sx", false });
	}

	/**
	 * 表单规则的扩展被锁定时，新增规则按钮置灰
	 */
	private void lockAddButton() {
		// Reads the form-level FormRule extension lock for the root entity's primary key. A "lock"
		// result disables the add button. Without entity metadata nothing is checked.
		FormMetadata formMetadata = (FormMetadata) this.getFormMetadata();
		EntityMetadata entityMetadata = this.getEntityMetadata();
		if (entityMetadata == null) {
			return;
		}
		String pkId = entityMetadata.getRootEntity().getPkId();
		String addLockType = ExtensibleDao.getExtLockType(formMetadata, "FormRule", formMetadata.getModelType(), pkId,
				"").toString();
		if (LOCK.equals(addLockType)) {
			this.getView().setEnable(Boolean.FALSE, RULE_ADD);
		}
	}

	/**
	 * 保存单据的isv，加载锁定的规则数据，用一个map加载规则id和是否锁定，存到页面缓存中
	 */
	@SuppressWarnings("unchecked")
	private void initExtensible() {
		FormMetadata metadata = (FormMetadata) this.getFormMetadata();

		if (metadata == null) {
			return;
		}
		// Stores the bill ISV for every form. addRule and new action rows stamp it on what they
		// create, so it is needed even when lock checking is skipped.
		this.getPageCache().put("billIsv", metadata.getIsv());
		if (!"2".equals(metadata.getDevType())) {
			return;
		}
		// Lock checking applies only to forms with dev type "2". oirIsv comes from the master form
		// and stays empty when that form cannot be read.
		List<String> isvList = DesignerUtils.ISV_LIST;
		String oirIsv = "";
		FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(metadata.getMasterId(), MetaCategory.Form);
		if (formMetadata != null) {
			oirIsv = formMetadata.getIsv();
		}
		// Rules are gathered from the base metadata of the parent form: entry and client rules of
		// its controls plus the root rules. List metadata rules are kept separately because they
		// use a different element id.
		FormMetadata oriFormMetadata = (FormMetadata) ExtensibleDao.getBaseMetadata(getFormMetadata().getParentId(),
				MetaCategory.Form);
		List<BizRule> rules = new ArrayList<BizRule>(10);
		List<ControlAp<?>> formItems = oriFormMetadata.getItems();
		getRules(formItems, rules);
		List<FormRule> rootFormRules = oriFormMetadata.getRootAp().getRules();
		rules.addAll(rootFormRules);
		List<BizRule> listRules = new ArrayList<BizRule>(10);
		FormMetadata listMeta = getListMeta(oriFormMetadata);
		if (listMeta != null) {
			getRules(listMeta.getItems(), listRules);
			listRules.addAll(listMeta.getRootAp().getRules());
		}
		Map<String, Object> rulesLockType = new HashMap<String, Object>(rules.size());
		String elementId = getElementId(metadata, false);
		getRulesCache(rulesLockType, rules, metadata, isvList, oirIsv, elementId);
		elementId = getElementId(metadata, true);
		if (elementId != null && !listRules.isEmpty()) {
			// Before the list rules are checked, the current metadata takes the extension elements
			// of the base list metadata. List rules are checked only when a list element id
			// exists.
			metadata.setExtElements(listMeta.getExtElements());
			getRulesCache(rulesLockType, listRules, metadata, isvList, oirIsv, elementId);
		}
		// Writes the cache only when at least one rule was recorded. initEntry, renderId and
		// lockEntryRowAndDeleteBtn treat a missing cache as "nothing locked".
		if (!rulesLockType.isEmpty()) {
			this.getPageCache().put(LOCK_RULES_CACHE, SerializationUtils.toJsonString(rulesLockType));
		}
	}

	private String getElementId(FormMetadata metadata, boolean isList) {
		String elementId = null;
		// A form whose id equals its entity id is keyed by its own root control pkId, or by the
		// list root pkId when isList is set. Any other form uses its parent id for both.
		if (metadata.getId().equals(metadata.getEntityId())) {// 基于标准表单新开发的表单就是基于实体开发的
			if (isList) {
				FormMetadata listMeta = getListMeta(metadata);
				if (listMeta != null) {
					elementId = listMeta.getRootAp().getPkId();
				}
			} else {
				elementId = metadata.getRootAp().getPkId();
			}
		} else {
			elementId = metadata.getParentId();
		}
		return elementId;
	}

	private void getRulesCache(Map<String, Object> rulesLockType, List<BizRule> rules, FormMetadata metadata,
			List<String> isvList, String oirIsv, String elementId) {
		// A rule is recorded only when its ISV is in ISV_LIST and differs from the current form's
		// ISV. Rules owned by the form's own ISV never enter the map and stay editable. The value
		// is the lock type as text.
		for (BizRule ruleValue : rules) {
			String ruleId = ruleValue.getId();
			ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(metadata, "FormRule", metadata.getModelType(),
					elementId, ruleId, oirIsv);
			if (isvList.contains(ruleValue.getIsv()) && !StringUtils.equals(metadata.getIsv(), ruleValue.getIsv())) {
				rulesLockType.put(ruleId, lockType.toString());
			}
		}
	}

	private void getRules(List<ControlAp<?>> formItems, List<BizRule> rules) {
		for (ControlAp<?> formItem : formItems) {
			// EntryAp items supply Rules. List grid views, card entry rows and card row panels
			// supply ClientRules. All other controls are ignored.
			if (formItem instanceof EntryAp) {
				rules.addAll(((EntryAp) formItem).getRules());
			} else if (formItem instanceof ListGridViewAp) {
				rules.addAll(((ListGridViewAp) formItem).getClientRules());
			} else if (formItem instanceof CardEntryRowAp) {
				rules.addAll(((CardEntryRowAp) formItem).getClientRules());
			} else if (formItem instanceof CardRowPanelAp) {
				rules.addAll(((CardRowPanelAp) formItem).getClientRules());
			}
		}
	}

	private FormMetadata getListMeta(FormMetadata metadata) {
		FormAp rootAp = metadata.getRootAp();
		// Only bill forms embed list metadata, so every other root control gives null.
		if (rootAp instanceof BillFormAp) {
			return ((BillFormAp) rootAp).getListMeta();
		}
		return null;
	}

	private static List<String> getEntityKeys() {
		// Entity item types accepted when resolving an entry's field type and parent entry.
		// buildFormRulesTree drops all other entity items.
		List<String> entityKeys = new ArrayList<>(3);
		entityKeys.add("MainEntity");
		entityKeys.add("BaseEntity");
		entityKeys.add("EntryEntity");
		entityKeys.add("TreeEntryEntity");
		entityKeys.add("BillEntity");
		entityKeys.add(SUB_ENTRY_ENTITY);
		return entityKeys;
	}

	private TreeNode buildMobListRulesTree(Map<String, List<Map<String, Object>>> allRules,
			Map<String, List<Map<String, Object>>> entityRules) {
		// Builds the disabled mobile list container. When the form had no MobListMeta items, the
		// metadata is generated, flagged as originally missing, and its node ids are recorded so
		// edits on them mark it dirty.
		TreeNode mobListNode = new TreeNode("root", "mobListNode",
				ResManager.getKDString("CusDevFormRulesPlugin_3", "bos-custom-devportal-plugin", new Object[0]));
		mobListNode.setDisabled(true);

		Map<String, Object> customParams = this.getCustomParams();
		List<Map<String, Object>> mobListItems = (List<Map<String, Object>>) customParams.get("mobListItems");

		// 如果没有pluginMobListMeta，从formMetadata生成
		if (mobListItems == null) {
			// 标记原始 MobListMeta 不存在
			this.getPageCache().put(ORIGINAL_MOB_LIST_META_MISSING, "true");
			mobListItems = generateListMetaItems("MobListMeta");
			if (mobListItems != null && !mobListItems.isEmpty()) {
				customParams.put("mobListItems", mobListItems);
				List<String> generatedNodeIds = new ArrayList<>();
				buildListChildNodes(mobListNode, mobListItems, allRules, entityRules, "MOBLIST", generatedNodeIds);
				this.getPageCache().put(GENERATED_MOB_LIST_NODE_IDS, SerializationUtils.toJsonString(generatedNodeIds));
				return mobListNode;
			}
			// If generation fails the container is returned with no children, but the missing flag
			// stays set.
			return mobListNode;
		}

		// Nodes built from existing metadata pass null, so their ids are never recorded as
		// generated.
		buildListChildNodes(mobListNode, mobListItems, allRules, entityRules, "MOBLIST", null);
		return mobListNode;
	}

	private TreeNode buildFormRulesTree(Map<String, List<Map<String, Object>>> allRules,
			Map<String, List<Map<String, Object>>> entityRules) {
		Map<String, Object> customParams = this.getCustomParams();
		// Keeps only entity items whose type is an entity kind. getEntryFieldType and
		// getParentEntityId search only these.
		List<Map<String, Object>> entityContext = (List<Map<String, Object>>) customParams.get("entityMeta");
		List<String> entityKeys = getEntityKeys();
		List<Map<String, Object>> entityItems = entityContext.stream()
				.filter(c -> entityKeys.contains((String) c.get(TYPE))).collect(Collectors.toList());
		List<Map<String, Object>> formItems = (List<Map<String, Object>>) customParams.get("formMeta");

		TreeNode pcFormNode = new TreeNode("root", "pcFormNode",
				ResManager.getKDString("CusDevFormRulesPlugin_0", "bos-custom-devportal-plugin", new Object[0]));

		TreeNode pcFormChildNode = buildFormChildNode(entityItems, formItems, null, allRules, entityRules);
		if (pcFormChildNode != null) {
			// The id of the form root node is cached as formId. The editor openers compare the
			// current node against it to decide whether to pass a control id.
			this.getPageCache().put("formId", pcFormChildNode.getId());
			pcFormChildNode.setParentid(pcFormNode.getId());
			pcFormNode.addChild(pcFormChildNode);
			pcFormNode.setIsOpened(true);
		}
		pcFormNode.setDisabled(true);
		return pcFormNode;
	}

	@SuppressWarnings("unchecked")
	private TreeNode buildFormChildNode(List<Map<String, Object>> entityItems,
			List<Map<String, Object>> formItems, TreeNode parentNode,
			Map<String, List<Map<String, Object>>> allRules, Map<String, List<Map<String, Object>>> entityRules) {

		List<Map<String, Object>> childItems = formItems;
		if (parentNode != null) {
			String parentId = parentNode.getId();
			String parentEntryId = parentNode.getLongNumber();
			String parentNodeType = parentNode.getType();
			// A FormAp parent gets grid entries, card entries, sub card entries and list grid
			// views as children. Entry nodes keep their EntryId in longNumber so sub-entries can
			// match it.
			if ("FormAp".equalsIgnoreCase(parentNodeType)) {
				// 处理EntryAp节点
				childItems = formItems.stream()
						.filter(i -> ENTRY_AP.equalsIgnoreCase((String) i.get(TYPE)) && ("TreeEntryEntity"
								.equalsIgnoreCase(getEntryFieldType(i, entityItems))
								|| "EntryEntity".equalsIgnoreCase(getEntryFieldType(i, entityItems))))
						.collect(Collectors.toList());
				for (Map<String, Object> entityItem : childItems) {
					String id = (String) entityItem.get(META_ID);
					if (id.equalsIgnoreCase(parentId)) {
						continue;
					}
					RuleNavTreeNode theNode = new RuleNavTreeNode();
					theNode.setLongNumber((String) entityItem.get(ENTRY_ID));
					theNode.setId(id);
					theNode.setType(ENTRY_AP);
					theNode.setServiceType(serviceType);

					List<Map<String, Object>> rules = (List<Map<String, Object>>) entityItem.get(META_RULES);
					if (rules != null) {
						allRules.put(entityItem.get(META_ID).toString(), rules);
					}
					int ruleCount = 0;
					// The edited cache wins for the count. If it holds 2 rules for this id while
					// the metadata has 5, the node shows 2. When the cache lacks the id, the
					// metadata count is used.
					if (!entityRules.isEmpty() && entityRules.get(id) != null) {
						ruleCount = entityRules.get(id).size();
					} else {
						ruleCount = (rules == null) ? 0 : rules.size();
					}
					theNode.setText((String) entityItem.get("Name"));
					theNode.setLongText(theNode.getText());
					Map<String, Object> nodeDataMap = new HashMap<>(3);
					nodeDataMap.put("type", "FORM");
					nodeDataMap.put("key", (String) entityItem.get("Key"));
					nodeDataMap.put("count", ruleCount);
					theNode.setData(nodeDataMap);
					theNode.setParentid(parentId);
					parentNode.addChild(theNode);
					theNode.setIsOpened(true);
					// Recursing with the entry node as parent attaches its sub-entries.
					buildFormChildNode(entityItems, formItems, theNode, allRules, entityRules);
				}
				childItems = formItems.stream().filter(i -> CARD_ENTRY_AP.equalsIgnoreCase((String) i.get(TYPE)))
						.collect(Collectors.toList());
				for (Map<String, Object> entityItem : childItems) {
					RuleNavTreeNode theNode = new RuleNavTreeNode();
					theNode.setId((String) entityItem.get(META_ID));
					theNode.setLongNumber((String) entityItem.get(ENTRY_ID));
					theNode.setType((String) entityItem.get(TYPE));
					theNode.setServiceType(serviceType);

					List<Map<String, Object>> rules = (List<Map<String, Object>>) entityItem.get(META_RULES);
					if (rules != null) {
						allRules.put(entityItem.get(META_ID).toString(), rules);
					}
					int ruleCount = 0;
					if (!entityRules.isEmpty() && entityRules.get(entityItem.get(META_ID).toString()) != null) {
						ruleCount = entityRules.get(entityItem.get(META_ID).toString()).size();
					} else {
						ruleCount = (rules == null) ? 0 : rules.size();
					}
					theNode.setText((String) entityItem.get("Name"));
					theNode.setLongText(theNode.getText());
					Map<String, Object> nodeDataMap = new HashMap<>(3);
					nodeDataMap.put("type", "FORM");
					nodeDataMap.put("key", (String) entityItem.get("Key"));
					nodeDataMap.put("count", ruleCount);
					theNode.setData(nodeDataMap);
					theNode.setParentid(parentId);
					parentNode.addChild(theNode);
					theNode.setIsOpened(true);
					// Recursing with the card entry node attaches its card entry rows.
					buildFormChildNode(entityItems, formItems, theNode, allRules, entityRules);
				}
				childItems = formItems.stream().filter(i -> SUB_CARD_ENTRY_AP.equalsIgnoreCase((String) i.get(TYPE)))
						.collect(Collectors.toList());
				for (Map<String, Object> entityItem : childItems) {
					RuleNavTreeNode theNode = new RuleNavTreeNode();
					theNode.setId((String) entityItem.get(META_ID));
					theNode.setLongNumber((String) entityItem.get(ENTRY_ID));
					theNode.setType((String) entityItem.get(TYPE));
					theNode.setServiceType(serviceType);

					List<Map<String, Object>> rules = (List<Map<String, Object>>) entityItem.get(META_RULES);
					if (rules != null) {
						allRules.put(entityItem.get(META_ID).toString(), rules);
					}
					int ruleCount = 0;
					if (!entityRules.isEmpty() && entityRules.get(entityItem.get(META_ID).toString()) != null) {
						ruleCount = entityRules.get(entityItem.get(META_ID).toString()).size();
					} else {
						ruleCount = (rules == null) ? 0 : rules.size();
					}
					theNode.setText((String) entityItem.get("Name"));
					theNode.setLongText(theNode.getText());
					Map<String, Object> nodeDataMap = new HashMap<>(3);
					nodeDataMap.put("type", "FORM");
					nodeDataMap.put("key", (String) entityItem.get("Key"));
					nodeDataMap.put("count", ruleCount);
					theNode.setData(nodeDataMap);
					theNode.setParentid(parentId);
					parentNode.addChild(theNode);
					theNode.setIsOpened(true);
					buildFormChildNode(entityItems, formItems, theNode, allRules, entityRules);
				}
				childItems = formItems.stream().filter(i -> LIST_GRID_VIEW_AP.equalsIgnoreCase((String) i.get(TYPE)))
						.collect(Collectors.toList());
				// List grid views get service type 8 and no children.
				for (Map<String, Object> entityItem : childItems) {
					RuleNavTreeNode theNode = new RuleNavTreeNode();
					theNode.setId(entityItem.get(META_ID).toString());
					theNode.setType(LIST_GRID_VIEW_AP);
					theNode.setServiceType(SERVICE_TYPE_LIST);

					List<Map<String, Object>> rules = (List<Map<String, Object>>) entityItem.get(META_CLIENT_RULES);
					if (rules != null) {
						allRules.put(entityItem.get(META_ID).toString(), rules);
					}
					int ruleCount = 0;
					if (!entityRules.isEmpty() && entityRules.get(entityItem.get(META_ID).toString()) != null) {
						ruleCount = entityRules.get(entityItem.get(META_ID).toString()).size();
					} else {
						ruleCount = (rules == null) ? 0 : rules.size();
					}
					theNode.setText((String) entityItem.get("Name"));
					theNode.setLongText(theNode.getText());
					Map<String, Object> nodeDataMap = new HashMap<>(3);
					nodeDataMap.put("type", "FORM");
					nodeDataMap.put("key", (String) entityItem.get("Key"));
					nodeDataMap.put("count", ruleCount);
					theNode.setData(nodeDataMap);
					theNode.setParentid(parentId);
					parentNode.addChild(theNode);
					theNode.setIsOpened(true);
				}

			} else if (ENTRY_AP.equalsIgnoreCase(parentNodeType)) {
				// An EntryAp parent takes EntryAp items of field type SubEntryEntity whose
				// entity's ParentEntryId equals the parent's longNumber. A sub-entry with EntryId
				// sub1 whose entity has ParentEntryId e1 goes under the node whose longNumber is
				// e1.
				childItems = formItems.stream().filter(i -> ENTRY_AP.equalsIgnoreCase((String) i.get(TYPE))
						&& SUB_ENTRY_ENTITY.equalsIgnoreCase(getEntryFieldType(i, entityItems)))
						.collect(Collectors.toList());

				for (Map<String, Object> entityItem : childItems) {
					String id = (String) entityItem.get(META_ID);
					String entityId = (String) entityItem.get(ENTRY_ID);
					if (!StringUtils.equalsIgnoreCase(parentEntryId, getParentEntityId(entityId, entityItems))) {
						continue;
					}
					RuleNavTreeNode theNode = new RuleNavTreeNode();
					theNode.setId(id);
					theNode.setLongNumber(entityId);
					theNode.setType(SUB_ENTRY_ENTITY);
					theNode.setServiceType(serviceType);

					List<Map<String, Object>> rules = (List<Map<String, Object>>) entityItem.get(META_RULES);
					if (rules != null) {
						allRules.put(entityItem.get(META_ID).toString(), rules);
					}
					int ruleCount = 0;
					if (!entityRules.isEmpty() && entityRules.get(id) != null) {
						ruleCount = entityRules.get(id).size();
					} else {
						ruleCount = (rules == null) ? 0 : rules.size();
					}
					theNode.setText((String) entityItem.get("Name"));
					theNode.setLongText(theNode.getText());
					Map<String, Object> nodeDataMap = new HashMap<>(3);
					nodeDataMap.put("type", "FORM");
					nodeDataMap.put("key", (String) entityItem.get("Key"));
					nodeDataMap.put("count", ruleCount);
					theNode.setData(nodeDataMap);
					theNode.setParentid(parentId);
					parentNode.addChild(theNode);
					theNode.setIsOpened(true);
				}

			} else if (CARD_ENTRY_AP.equalsIgnoreCase(parentNodeType)) {
				// A card entry parent takes card entry rows whose nearest enclosing CardEntryAp or
				// SubCardEntryAp, found by walking ParentId links, has the parent's id.
				childItems = formItems.stream().filter(i -> CARD_ENTRY_ROW_AP.equalsIgnoreCase((String) i.get(TYPE))
						&& parentId.equalsIgnoreCase(getCardEntryApId(i, formItems))).collect(Collectors.toList());

				for (Map<String, Object> entityItem : childItems) {
					String entityId = (String) entityItem.get(META_ID);
					RuleNavTreeNode theNode = new RuleNavTreeNode();
					theNode.setId(entityId);
					// A row node's longNumber is the EntryId of its enclosing card entry, not its
					// own.
					theNode.setLongNumber(getCardEntryApEntityId(entityItem, formItems));
					theNode.setType(CARD_ENTRY_ROW_AP);
					theNode.setServiceType(SERVICE_TYPE_CARD);

					List<Map<String, Object>> rules = (List<Map<String, Object>>) entityItem.get(META_CLIENT_RULES);
					if (rules != null) {
						allRules.put(entityItem.get(META_ID).toString(), rules);
					}
					int ruleCount = 0;
					if (!entityRules.isEmpty() && entityRules.get(entityId) != null) {
						ruleCount = entityRules.get(entityId).size();
					} else {
						ruleCount = (rules == null) ? 0 : rules.size();
					}
					theNode.setText((String) entityItem.get("Name"));
					theNode.setLongText(theNode.getText());
					Map<String, Object> nodeDataMap = new HashMap<>(3);
					nodeDataMap.put("type", "FORM");
					nodeDataMap.put("key", (String) entityItem.get("Key"));
					nodeDataMap.put("count", ruleCount);
					theNode.setData(nodeDataMap);
					theNode.setParentid(parentId);
					parentNode.addChild(theNode);
					theNode.setIsOpened(true);
					buildFormChildNode(entityItems, formItems, theNode, allRules, entityRules);
				}

			} else if (SUB_CARD_ENTRY_AP.equalsIgnoreCase(parentNodeType)) {
				childItems = formItems.stream().filter(i -> CARD_ENTRY_ROW_AP.equalsIgnoreCase((String) i.get(TYPE))
						&& parentId.equalsIgnoreCase(getCardEntryApId(i, formItems))).collect(Collectors.toList());

				for (Map<String, Object> entityItem : childItems) {
					String entityId = (String) entityItem.get(META_ID);
					RuleNavTreeNode theNode = new RuleNavTreeNode();
					theNode.setId(entityId);
					theNode.setLongNumber(getCardEntryApEntityId(entityItem, formItems));
					theNode.setType(CARD_ENTRY_ROW_AP);
					theNode.setServiceType(SERVICE_TYPE_CARD);

					List<Map<String, Object>> rules = (List<Map<String, Object>>) entityItem.get(META_CLIENT_RULES);
					if (rules != null) {
						allRules.put(entityItem.get(META_ID).toString(), rules);
					}
					int ruleCount = 0;
					if (!entityRules.isEmpty() && entityRules.get(entityId) != null) {
						ruleCount = entityRules.get(entityId).size();
					} else {
						ruleCount = (rules == null) ? 0 : rules.size();
					}
					theNode.setText((String) entityItem.get("Name"));
					theNode.setLongText(theNode.getText());
					Map<String, Object> nodeDataMap = new HashMap<>(3);
					nodeDataMap.put("type", "FORM");
					nodeDataMap.put("key", (String) entityItem.get("Key"));
					nodeDataMap.put("count", ruleCount);
					theNode.setData(nodeDataMap);
					theNode.setParentid(parentId);
					parentNode.addChild(theNode);
					theNode.setIsOpened(true);
					buildFormChildNode(entityItems, formItems, theNode, allRules, entityRules);
				}

			}

			// Child calls only mutate parentNode, so they return null.
			return null;
		} else {
			if (childItems != null && childItems.size() != 0) {
				// The first form item is treated as the form root and typed FormAp whatever its
				// class. An empty item list yields null and an empty form container.
				Map<String, Object> headEntry = childItems.get(0);
				RuleNavTreeNode rootNode = new RuleNavTreeNode();

				rootNode.setId(headEntry.get(META_ID).toString());
				rootNode.setType("FormAp");
				rootNode.setServiceType(serviceType);

				List<Map<String, Object>> rules = (List<Map<String, Object>>) headEntry.get(META_RULES);
				if (rules != null) {
					allRules.put(headEntry.get(META_ID).toString(), rules);
				}
				int ruleCount = 0;
				if (!entityRules.isEmpty() && entityRules.get(headEntry.get(META_ID).toString()) != null) {
					ruleCount = entityRules.get(headEntry.get(META_ID).toString()).size();
				} else {
					ruleCount = (rules == null) ? 0 : rules.size();
				}
				rootNode.setText((String) headEntry.get("Name"));
				rootNode.setLongText(rootNode.getText());

				Map<String, Object> nodeDataMap = new HashMap<>(3);
				nodeDataMap.put("type", "FORM");
				nodeDataMap.put("key", (String) headEntry.get("Key"));
				nodeDataMap.put("count", ruleCount);
				rootNode.setData(nodeDataMap);
				rootNode.setIsOpened(true);
				buildFormChildNode(entityItems, formItems, rootNode, allRules, entityRules);
				return rootNode;
			}
		}
		return null;
	}

	private TreeNode buildMobFormRulesTree(Map<String, List<Map<String, Object>>> allRules,
			Map<String, List<Map<String, Object>>> entityRules) {
		Map<String, Object> customParams = this.getCustomParams();
		List<Map<String, Object>> mobItems = (List<Map<String, Object>>) customParams.get("mobItems");
		TreeNode mobFormNode = new TreeNode("root", "mobFormNode",
				ResManager.getKDString("CusDevFormRulesPlugin_2", "bos-custom-devportal-plugin", new Object[0]));
		mobFormNode.setDisabled(true);
		// 如果没有pluginMobMeta，从formMetadata生成
		if (mobItems == null) {
			// 标记原始 MobMeta 不存在
			this.getPageCache().put(ORIGINAL_MOB_META_MISSING, "true");
			mobItems = generateMobFormMetaItems();
			if (mobItems != null && !mobItems.isEmpty()) {
				customParams.put("mobItems", mobItems);
				// 使用mobItems构建树节点
				List<String> generatedNodeIds = new ArrayList<>();
				buildMobFormChildNodesFromItems(mobFormNode, mobItems, allRules, entityRules, customParams,
						generatedNodeIds);
				// 记录生成的mob节点ID
				this.getPageCache().put(GENERATED_MOB_NODE_IDS, SerializationUtils.toJsonString(generatedNodeIds));
				return mobFormNode;
			}
			return mobFormNode;
		}

		// 从pluginMobMeta使用mobItems构建树节点
		buildMobFormChildNodesFromItems(mobFormNode, mobItems, allRules, entityRules, customParams, null);
		return mobFormNode;
	}

	@SuppressWarnings("unchecked")
	private void buildMobFormChildNodesFromItems(TreeNode mobFormNode, List<Map<String, Object>> mobItems,
			Map<String, List<Map<String, Object>>> allRules, Map<String, List<Map<String, Object>>> entityRules,
			Map<String, Object> customParams, List<String> generatedNodeIds) {
		List<Map<String, Object>> childItems = new ArrayList<>(mobItems);

		// 第一个节点应该是MobileBillFormAp类型
		Map<String, Object> headEntry = childItems.get(0);

		String id = (String) headEntry.get("Id");
		String name = (String) headEntry.get("Name");
		// For one fixed item id with a blank name, the form name is used as the node text instead.
		if ("00305e8b000006ac".equals(id) && StringUtils.isBlank(name)) {
			name = (String) customParams.get("formName");
		}
		RuleNavTreeNode mobBillNode = new RuleNavTreeNode();
		mobBillNode.setId((String) headEntry.get("Key").toString());
		this.getPageCache().put("mobFormKey", headEntry.get("Key").toString());
		this.getPageCache().put("mobFormId", id);
		mobBillNode.setParentid("mobFormNode");
		mobBillNode.setType("MobileBillFormAp");

		List<Map<String, Object>> billRules = (List<Map<String, Object>>) headEntry.get(META_RULES);
		// The head's original rules are filed under its Key even when null. Its count always comes
		// from these metadata rules, not from the edited cache.
		allRules.put(headEntry.get("Key").toString(), billRules);
		int billRuleCount = billRules == null ? 0 : billRules.size();
		mobBillNode.setText(name);
		mobBillNode.setLongText(mobBillNode.getText());
		Map<String, Object> nodeDataMap = new HashMap<>(3);
		nodeDataMap.put("type", "MOBFORM");
		nodeDataMap.put("key", (String) headEntry.get("Key"));
		nodeDataMap.put("count", billRuleCount);
		mobBillNode.setData(nodeDataMap);
		mobBillNode.setIsOpened(true);
		mobFormNode.addChild(mobBillNode);
		if (generatedNodeIds != null) {
			// 记录根节点ID（使用Key而不是Id，因为Key是节点的实际ID）
			generatedNodeIds.add((String) headEntry.get("Key").toString());
		}

		buildMobChildNode(mobBillNode, mobItems, allRules, entityRules);
	}

	@SuppressWarnings("unchecked")
	private void buildMobChildNode(TreeNode parentNode, List<Map<String, Object>> mobItems,
			Map<String, List<Map<String, Object>>> allRules, Map<String, List<Map<String, Object>>> entityRules) {
		if (parentNode == null) {
			return;
		}

		String parentNodeType = parentNode.getType();
		String parentId = parentNode.getId();
		List<Map<String, Object>> childItems = mobItems;

		if ("MobileBillFormAp".equalsIgnoreCase(parentNodeType)) {
			childItems = mobItems.stream().filter(i -> CARD_ENTRY_AP.equalsIgnoreCase((String) i.get(TYPE)))
					.collect(Collectors.toList());
			for (Map<String, Object> mobItem : childItems) {
				RuleNavTreeNode theNode = new RuleNavTreeNode();
				theNode.setParentid(parentId);
				theNode.setId((String) mobItem.get(META_ID));
				theNode.setLongNumber((String) mobItem.get(ENTRY_ID));
				theNode.setType((String) mobItem.get(TYPE));

				List<Map<String, Object>> rules = (List<Map<String, Object>>) mobItem.get(META_RULES);
				if (rules != null) {
					allRules.put(mobItem.get(META_ID).toString(), rules);
				}
				int ruleCount = 0;
				if (!entityRules.isEmpty() && entityRules.get(mobItem.get(META_ID).toString()) != null) {
					ruleCount = entityRules.get(mobItem.get(META_ID).toString()).size();
				} else {
					ruleCount = (rules == null) ? 0 : rules.size();
				}
				theNode.setText((String) mobItem.get("Name"));
				theNode.setLongText(theNode.getText());
				Map<String, Object> nodeDataMap = new HashMap<>(3);
				nodeDataMap.put("type", "MOBFORM");
				nodeDataMap.put("key", (String) mobItem.get("Key"));
				nodeDataMap.put("count", ruleCount);
				theNode.setData(nodeDataMap);
				parentNode.addChild(theNode);
				theNode.setIsOpened(true);

				// 递归处理子节点
				buildMobChildNode(theNode, mobItems, allRules, entityRules);
			}
		} else if (CARD_ENTRY_AP.equalsIgnoreCase(parentNodeType)) {
			childItems = mobItems.stream().filter(i -> CARD_ENTRY_ROW_AP.equalsIgnoreCase((String) i.get(TYPE))
					&& parentId.equalsIgnoreCase(getCardEntryApId(i, mobItems))).collect(Collectors.toList());

			for (Map<String, Object> entityItem : childItems) {
				String entityId = (String) entityItem.get(META_ID);
				RuleNavTreeNode theNode = new RuleNavTreeNode();
				theNode.setParentid("");
				theNode.setId(entityId);
				theNode.setLongNumber(getCardEntryApEntityId(entityItem, mobItems));
				theNode.setType(CARD_ENTRY_ROW_AP);
				theNode.setServiceType(SERVICE_TYPE_CARD);

				List<Map<String, Object>> rules = (List<Map<String, Object>>) entityItem.get(META_CLIENT_RULES);
				if (rules != null) {
					allRules.put(entityItem.get(META_ID).toString(), rules);
				}
				int ruleCount = 0;
				if (!entityRules.isEmpty() && entityRules.get(entityId) != null) {
					ruleCount = entityRules.get(entityId).size();
				} else {
					ruleCount = (rules == null) ? 0 : rules.size();
				}
				theNode.setText((String) entityItem.get("Name"));
				theNode.setLongText(theNode.getText());
				Map<String, Object> nodeDataMap = new HashMap<>(3);
				nodeDataMap.put("type", "MOBFORM");
				nodeDataMap.put("key", (String) entityItem.get("Key"));
				nodeDataMap.put("count", ruleCount);
				theNode.setData(nodeDataMap);
				theNode.setParentid(parentId);
				parentNode.addChild(theNode);
				theNode.setIsOpened(true);
				buildMobChildNode(theNode, mobItems, allRules, entityRules);
			}
		}
	}

	private void renderRules(List<Map<String, Object>> value, String nodeId) {
		// A missing list falls back to the node's original rules from all_form_rules_cache, while
		// an empty edited list stays empty. The grids are cleared even when neither source has rules.
		if (value == null) {
			String allRules = this.getPageCache().get("all_form_rules_cache");
			if (StringUtils.isNotBlank(allRules)) {
				@SuppressWarnings("unchecked")
				Map<String, List<Map<String, Object>>> values = (Map<String, List<Map<String, Object>>>) SerializationUtils
						.fromJsonString(allRules, Map.class);
				List<Map<String, Object>> rule = values.get(nodeId);
				if (rule != null && rule.size() > 0) {
					value = rule;
				}
			}
		}
		clearRules();
		// 加载规则
		loadRules(value);
	}

	private void clearRules() {
		// Empties the rule grid and both action grids, first through their row collections and
		// then through the model.
		DynamicObjectCollection rows = this.getModel().getEntryEntity(RULE_ENTRY_ENTITY);
		rows.clear();
		DynamicObjectCollection trueRows = this.getModel().getEntryEntity(TRUE_ENTRY_KEY);
		trueRows.clear();
		DynamicObjectCollection falseRows = this.getModel().getEntryEntity(FALSE_ENTRY_KEY);
		falseRows.clear();
		this.getModel().deleteEntryData(RULE_ENTRY_ENTITY);
		this.getModel().deleteEntryData(TRUE_ENTRY_KEY);
		this.getModel().deleteEntryData(FALSE_ENTRY_KEY);
	}

	private TreeNode getTreeNode(String nodeId) {
		// Returns a new empty node when no tree is cached, so its type and data read as null.
		// Otherwise it returns whatever the search of the cached tree finds.
		TreeNode node = new TreeNode();
		String nodeStr = this.getPageCache().get(FORM_TREE_NODE_CACHE);
		if (StringUtils.isNotBlank(nodeStr)) {
			TreeNode treeNode = (TreeNode) SerializationUtils.fromJsonString(nodeStr, TreeNode.class);
			node = treeNode.getTreeNode(nodeId, 10);
		}
		return node;
	}

	private TreeNode buildListRulesTree(Map<String, List<Map<String, Object>>> allRules,
			Map<String, List<Map<String, Object>>> entityRules) {
		Map<String, Object> customParams = this.getCustomParams();
		List<Map<String, Object>> listItems = (List<Map<String, Object>>) customParams.get("listItems");

		TreeNode pcListNode = new TreeNode("root", "pcLisNode",
				ResManager.getKDString("CusDevFormRulesPlugin_1", "bos-custom-devportal-plugin", new Object[0]));
		pcListNode.setType(LIST_META);
		pcListNode.setDisabled(true);

		// 如果没有pluginListMeta，从formMetadata生成
		if (listItems == null) {
			// 标记原始 ListMeta 不存在
			this.getPageCache().put(ORIGINAL_LIST_META_MISSING, "true");
			listItems = generateListMetaItems(LIST_META);
			if (listItems != null && !listItems.isEmpty()) {
				customParams.put("listItems", listItems);
				// 使用listItems构建树节点
				List<String> generatedNodeIds = new ArrayList<>();
				buildListChildNodes(pcListNode, listItems, allRules, entityRules, "LIST", generatedNodeIds);
				// 记录生成的list节点ID
				this.getPageCache().put(GENERATED_LIST_NODE_IDS, SerializationUtils.toJsonString(generatedNodeIds));
				return pcListNode;
			}
			return pcListNode;
		}

		// 从pluginListMeta使用listItems构建树节点
		buildListChildNodes(pcListNode, listItems, allRules, entityRules, "LIST", null);
		return pcListNode;
	}

	@SuppressWarnings("unchecked")
	private void buildListChildNodes(TreeNode parentNode, List<Map<String, Object>> listItems,
			Map<String, List<Map<String, Object>>> allRules, Map<String, List<Map<String, Object>>> entityRules,
			String nodeType, List<String> generatedNodeIds) {
		// ListGridViewAp
		List<Map<String, Object>> listGridItems = listItems.stream()
				.filter(i -> LIST_GRID_VIEW_AP.equalsIgnoreCase((String) i.get(TYPE))).collect(Collectors.toList());
		for (Map<String, Object> item : listGridItems) {
			RuleNavTreeNode listGridNode = new RuleNavTreeNode();
			String listGridViewApId = (String) item.get(META_ID);
			listGridNode.setId(listGridViewApId);
			listGridNode.setType(LIST_GRID_VIEW_AP);
			List<Map<String, Object>> rules = (List<Map<String, Object>>) item.get(META_CLIENT_RULES);
			if (rules != null) {
				allRules.put(item.get(META_ID).toString(), rules);
			}
			int ruleCount = 0;
			if (!entityRules.isEmpty() && entityRules.get(listGridViewApId) != null) {
				ruleCount = entityRules.get(listGridViewApId).size();
			} else {
				ruleCount = (rules == null) ? 0 : rules.size();
			}
			listGridNode.setText((String) item.get("Name"));
			Map<String, Object> nodeDataMap = new HashMap<>(3);
			nodeDataMap.put("type", nodeType);
			nodeDataMap.put("key", (String) item.get("Key"));
			nodeDataMap.put("count", ruleCount);
			listGridNode.setData(nodeDataMap);
			parentNode.addChild(listGridNode);
			if (generatedNodeIds != null) {
				generatedNodeIds.add(listGridViewApId);
			}
		}

		// CardRowPanelAp
		List<Map<String, Object>> cardRowPanelItems = listItems.stream()
				.filter(i -> CARD_ROW_PANEL_AP.equalsIgnoreCase((String) i.get(TYPE))).collect(Collectors.toList());
		for (Map<String, Object> item : cardRowPanelItems) {
			RuleNavTreeNode listCardNode = new RuleNavTreeNode();
			String listCardViewApId = (String) item.get(META_ID);
			listCardNode.setId(listCardViewApId);
			listCardNode.setType(CARD_ROW_PANEL_AP);
			List<Map<String, Object>> rules = (List<Map<String, Object>>) item.get(META_CLIENT_RULES);
			if (rules != null) {
				allRules.put(item.get(META_ID).toString(), rules);
			}
			int ruleCount = 0;
			if (!entityRules.isEmpty() && entityRules.get(listCardViewApId) != null) {
				ruleCount = entityRules.get(listCardViewApId).size();
			} else {
				ruleCount = (rules == null) ? 0 : rules.size();
			}
			listCardNode.setText((String) item.get("Name"));
			Map<String, Object> nodeDataMap = new HashMap<>(3);
			nodeDataMap.put("type", nodeType);
			nodeDataMap.put("key", (String) item.get("Key"));
			nodeDataMap.put("count", ruleCount);
			listCardNode.setData(nodeDataMap);
			parentNode.addChild(listCardNode);
			if (generatedNodeIds != null) {
				generatedNodeIds.add(listCardViewApId);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static String getCardEntryApId(Map cardEntryRowApMap, List<Map<String, Object>> formItems) {
		Map<String, Object> map = getCardEntryApMap(cardEntryRowApMap, formItems);
		if (map != null) {
			return (String) map.get(META_ID);
		}
		return null;
	}

	/**
	 * Returns the ParentEntryId of the entity item whose Id matches case-insensitively. Returns
	 * null for a blank id or when no item matches.
	 */
	private static String getParentEntityId(String entityId, List<Map<String, Object>> entityItems) {
		if (StringUtils.isNotBlank(entityId)) {
			Optional<Map<String, Object>> first = entityItems.stream()
					.filter(i -> entityId.equalsIgnoreCase((String) i.get(META_ID))).findFirst();
			if (first.isPresent()) {
				Map<String, Object> parentEntityMap = first.get();
				return (String) parentEntityMap.get(PARENT_ENTRY_ID);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static String getCardEntryApEntityId(Map cardEntryRowApMap, List<Map<String, Object>> formItems) {
		Map<String, Object> map = getCardEntryApMap(cardEntryRowApMap, formItems);
		if (map != null) {
			return (String) map.get(ENTRY_ID);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> getCardEntryApMap(Map cardEntryRowApMap, List<Map<String, Object>> formItems) {
		if (cardEntryRowApMap == null) {
			return null;
		}
		String type = (String) cardEntryRowApMap.get(TYPE);
		if (!CARD_ENTRY_AP.equalsIgnoreCase(type) && !SUB_CARD_ENTRY_AP.equalsIgnoreCase(type)) {
			String parentId = (String) cardEntryRowApMap.get(PARENT_ID);
			if (StringUtils.isBlank(parentId)) {
				return null;
			}
			Optional<Map<String, Object>> first = formItems.stream()
					.filter(i -> parentId.equalsIgnoreCase((String) i.get(META_ID))).findFirst();
			if (first.isPresent()) {
				Map<String, Object> parentObjectMap = first.get();
				return getCardEntryApMap(parentObjectMap, formItems);
			} else {
				return null;
			}
		} else {
			return cardEntryRowApMap;
		}
	}

	private static String getEntryFieldType(Map itemMap, List<Map<String, Object>> entityItems) {
		// An explicit FieldType wins. Otherwise the entity item matching EntryId, or Id when
		// EntryId is blank, supplies its type. An EntryAp with EntryId e1 and an entity item e1 of
		// type EntryEntity gives EntryEntity.
		if (itemMap.containsKey(FIELD_TYPE)) {
			return (String) itemMap.get(FIELD_TYPE);
		}
		String entryId = (String) itemMap.get(ENTRY_ID);
		if (StringUtils.isBlank(entryId)) {
			entryId = (String) itemMap.get(META_ID);
		}
		String finalEntryId = entryId;
		Optional<Map<String, Object>> first = entityItems.stream()
				.filter(i -> finalEntryId.equalsIgnoreCase((String) i.get(META_ID))).findFirst();
		if (first.isPresent()) {
			Map<String, Object> map = first.get();
			return (String) map.get(TYPE);
		}
		return null;
	}

	private void initEntity(List<Map<String, Object>> trueList, String entityName, String ruleId, String ruleName,
			String expName, String retName) {
		if (!isEntryGridExist(entityName)) {
			return;
		}
		for (Map<String, Object> stringObjectMap : trueList) {
			int rowKey = this.getModel().createNewEntryRow(entityName);
			// Action maps may use either capitalised or lower-case keys. Each lookup tries the
			// capitalised form first.
			Object actionType = stringObjectMap.get("ActionType");
			if (actionType == null) {
				actionType = stringObjectMap.get("actionType");
			}
			FormRuleActionType tempMetaData = FormRuleActionTypeCache
					.geFormRuleActionType(actionType.toString());
			if (tempMetaData != null) {
				this.getModel().setValue(ruleId, tempMetaData.getId(), rowKey);
				Object description = stringObjectMap.get(META_DESCRIPTION);
				if (description == null) {
					description = stringObjectMap.get(DESCRIPTION);
				}
				this.getModel().setValue(ruleName, description == null ? "" : String.valueOf(description), rowKey);
				Object ret = stringObjectMap.get("RET");
				if (ret == null) {
					ret = stringObjectMap.get("ret");
				}
				this.getModel().setValue(retName, ret == null ? "" : String.valueOf(ret), rowKey);

			}
			this.getModel().setValue(expName, SerializationUtils.toJsonString(stringObjectMap), rowKey);

			String actionId = (String) stringObjectMap.get("Id");
			String extType = "";
			String cache = this.getPageCache().get(RULES_EXT_TYPE_CACHE);
			List<String> newActionIds = new ArrayList<>(10);
			List<String> editActionIds = new ArrayList<>(10);
			if (StringUtils.isNotBlank(cache)) {
				Map<String, List<String>> ruleExtTypeMap = (Map<String, List<String>>) SerializationUtils
						.fromJsonString(cache, Map.class);
				newActionIds = (List<String>) ruleExtTypeMap.get("new");
				editActionIds = (List<String>) ruleExtTypeMap.get("edit");
			}
			// Action ids are classified like rules: "1" if listed as new, "2" if listed as edited,
			// otherwise "3".
			if (newActionIds.contains(actionId)) {
				extType = "1";
			} else if (editActionIds.contains(actionId)) {
				extType = "2";
			} else {
				extType = "3";
			}
			// The column names depend on whether the true or the false grid is being filled.
			this.getModel().setValue(TRUE_ENTRY_KEY.equals(entityName) ? "trueexttype" : "falseexttype", extType,
					rowKey);
			this.getModel().setValue(TRUE_ENTRY_KEY.equals(entityName) ? "trueisv" : "falseisv",
					(String) stringObjectMap.get("IsvFlag"), rowKey);
		}
	}

	private boolean isEntryGridExist(String entryKey) {

		EntryGrid falseEntryGrid = this.getControl(entryKey);
		return falseEntryGrid != null;
	}

	private void buildTreeNode(TreeNode parent, List<TreeNode> allNodes) {

		for (TreeNode node : allNodes) {
			if (node.getParentid().equals(parent.getId())) {
				parent.addChild(node);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void buildFormTree() {
		List<TreeNode> allNodes = new ArrayList<>(10);
		TreeNode root = new TreeNode("", "root", "");
		root.setIsOpened(true);
		allNodes.add(root);
		String entityRulesCache = this.getPageCache().get(ENTITY_RULES_CACHEID);
		Map<String, List<Map<String, Object>>> entityRules = new HashMap<>(1);
		if (StringUtils.isNotBlank(entityRulesCache)) {
			entityRules = (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(entityRulesCache,
					Map.class);
		}
		Map<String, List<Map<String, Object>>> allRules = new HashMap<>();
		// The form subtree is always built first, because every model type shows it and the list
		// and mobile builders reuse the allRules map it fills.
		TreeNode pcFormNode = buildFormRulesTree(allRules, entityRules);
		FormMetadata formMetadata = (FormMetadata) this.getFormMetadata();
		String modelType = formMetadata.getModelType();

		// Bill and basedata forms show all four containers. KM, balance and log bill models show
		// form and list. Mobile bills show form and mobile list. Any other model uses the form
		// container alone as the root.
		switch (modelType) {
		case "BillFormModel":
		case "BaseFormModel":
			allNodes.add(pcFormNode);
			allNodes.add(buildListRulesTree(allRules, entityRules));
			allNodes.add(buildMobFormRulesTree(allRules, entityRules));
			allNodes.add(buildMobListRulesTree(allRules, entityRules));
			buildTreeNode(root, allNodes);
			break;

		case "KMModel":
		case "BalanceModel":
		case "LogBillFormModel":
			allNodes.add(pcFormNode);
			allNodes.add(buildListRulesTree(allRules, entityRules));
			buildTreeNode(root, allNodes);
			break;

		case "MobileBillFormModel":
			allNodes.add(pcFormNode);
			allNodes.add(buildMobListRulesTree(allRules, entityRules));
			buildTreeNode(root, allNodes);
			break;
		default:
			pcFormNode.setParentid("");
			root = pcFormNode;
			break;
		}

		String valueStr = SerializationUtils.toJsonString(allRules);
		this.getPageCache().put("all_form_rules_cache", valueStr);

		// Falls back to the form container itself when it has no child.
		TreeNode focusNode = pcFormNode;
		if (pcFormNode.getChildren() != null && pcFormNode.getChildren().size() > 0) {
			focusNode = (TreeNode) pcFormNode.getChildren().get(0);
		}

		this.getPageCache().put(KEY_CURR_NODE_ID, focusNode.getId());
		this.getPageCache().put(FORM_TREE_NODE_CACHE, SerializationUtils.toJsonString(root));

		List<Map<String, Object>> rule = allRules.get(focusNode.getId());
		if (entityRules.get(focusNode.getId()) != null) {
			rule = entityRules.get(focusNode.getId());
		}

		// An edited list for the focus node replaces its original rules, even an empty one, which
		// then loads nothing.
		loadRules(rule);
	}

	/**
	 * 加载业务规则
	 *
	 * @param rules 业务规则的Map类型列表
	 */
	private void loadRules(List<Map<String, Object>> rules) {
		// Returns without clearing on empty input, so callers clear the grids first. The list is
		// sorted in place.
		if (rules == null || rules.isEmpty()) {
			return;
		}
		orderRules(rules);
		renderRuleEntry(rules);
	}

	private void renderRuleEntry(List<Map<String, Object>> allRules) {
		// Row properties are read before clearing. Optional columns such as description, trigger
		// field and enabled are written only when the grid defines them.
		DataEntityPropertyCollection props = this.getModel().getEntryEntity(RULE_ENTRY_ENTITY).getDynamicObjectType().getProperties();
		// 将锁定的加载到锁定规则主分录中
		Map<String, Object> lockRuleIds = getLockRuleIds();
		this.clearRules();
		String cache = this.getPageCache().get(RULES_EXT_TYPE_CACHE);
		List<String> newRuleIds = new ArrayList<>(10);
        List<String> editRuleIds = new ArrayList<>(10);
		if (StringUtils.isNotBlank(cache)) {
			@SuppressWarnings("unchecked")
			Map<String, List<String>> ruleExtTypeMap = (Map<String, List<String>>) SerializationUtils
					.fromJsonString(cache, Map.class);
			newRuleIds = (List<String>) ruleExtTypeMap.get("new");
			editRuleIds = (List<String>) ruleExtTypeMap.get("edit");
		}
		String extType="";

		for (Map<String, Object> rule : allRules) {
			int rowKey = this.getModel().createNewEntryRow(RULE_ENTRY_ENTITY);
			// The id column and lock flag are written only when the model has an id property.
			if(this.getModel().getProperty(ID)!=null) {
				renderId(rule, rowKey, lockRuleIds);
			}
			String ruleId = (String) rule.get(META_ID);

			if (newRuleIds.contains(ruleId)) {
				extType = "1";
			} else if(editRuleIds.contains(ruleId)) {
				extType = "2";
			}else {
				extType = "3";
			}
			this.getModel().setValue("exttype", extType, rowKey);
			if (props.get(DESCRIPTION) != null) {
				this.getModel().setValue(DESCRIPTION, rule.get(META_DESCRIPTION), rowKey);
			}
			this.getModel().setValue(RULE_PREDESCRIPTION, rule.get(META_PRE_DESCRIPTION), rowKey);
			if (props.get(PRE_TRIGGERFIELD)!=null) {
				this.getModel().setValue(PRE_TRIGGERFIELD, rule.get("TriggerField"), rowKey);
			}
			if (props.get(ENABLED) != null) {
				// A rule with no Enabled value is shown as enabled.
				this.getModel().setValue(ENABLED, rule.get(META_ENABLED) == null ? true : rule.get(META_ENABLED), rowKey);
			}
			this.getModel().setValue("isv", rule.get("IsvFlag"), rowKey);
			renderFormRule(rule, rowKey);
		}
	}

	private void renderFormRule(Map<String, Object> rule, int rowKey) {
		this.getModel().setValue(PRECONDITION, rule.get("PreCondition"), rowKey);
		// Action lists are kept as JSON strings in hidden columns of the rule row. Absent lists
		// become "[]", so selectRule can always parse them.
		this.getModel().setValue(TRUE_ACTIONS, rule.get(META_TRUE_ACTIONS) == null ? "[]" : SerializationUtils.toJsonString(rule.get(META_TRUE_ACTIONS)), rowKey);
		if(this.getModel().getDataEntityType().getProperties().get(FALSE_ENTRY_KEY)!=null) {
			this.getModel().setValue(FALSE_ACTIONS, rule.get(META_FALSE_ACTIONS) == null ? "[]" : SerializationUtils.toJsonString(rule.get(META_FALSE_ACTIONS)), rowKey);
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getLockRuleIds() {
		String lockRules = this.getPageCache().get(LOCK_RULES_CACHE);
		// Gives an empty map when nothing is locked, so callers need no null check.
		Map<String, Object> lockRuleIds = new HashMap<String, Object>(16);
		if (StringUtils.isNotBlank(lockRules)) {
			lockRuleIds = (Map<String, Object>) SerializationUtils.fromJsonString(lockRules, Map.class);
		}
		return lockRuleIds;
	}

	private void renderId(Map<String, Object> rule, int rowKey, Map<String, Object> lockRuleIds) {
		String ruleId = (String) rule.get(META_ID);
		this.getModel().setValue(ID, ruleId, rowKey);
		// Only rules present in the lock map get the lock column set: true for type "lock" and
		// false for any other recorded type. Rules not in the map keep the column default.
		if (lockRuleIds.containsKey(ruleId)) {
			DynamicObjectCollection doc = this.getModel().getEntryEntity(RULE_ENTRY_ENTITY);
			boolean hasIsLockProp = doc.getDynamicObjectType().getProperties().containsKey(LOCK);
			if (hasIsLockProp) {
				if (LOCK.equals(lockRuleIds.get(ruleId))) {
					this.getModel().setValue(LOCK, Boolean.TRUE, rowKey);
				} else {
					this.getModel().setValue(LOCK, Boolean.FALSE, rowKey);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void orderRules(List<Map<String, Object>> allRules) {
		// Sorts by Seq only when both maps have it, and treats all other pairs as equal.
		// Collections.sort is stable, so rules without Seq keep their relative order. Seq values 2
		// and 1 come out as 1, 2.
		Collections.sort(allRules, (o1, o2) -> {
			if (o1.containsKey(META_SEQ) && o2.containsKey(META_SEQ)) {
				Integer s1 = (Integer) o1.get(META_SEQ);
				Integer s2 = (Integer) o2.get(META_SEQ);
				return Integer.compare(s1, s2);
			}
			return 0;
		});
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		// Opening the condition dialog needs no prior check. Every other button except add needs
		// at least one rule row and a focused row.
		if (key.equals(RULE_PREDESCRIPTION)) {
			ruleCondition();
			return;
		}
		EntryGrid entryGrid = this.getControl(RULE_ENTRY_ENTITY);
		int index = entryGrid.getEntryState().getFocusRow();
		int count = this.getModel().getEntryRowCount(RULE_ENTRY_ENTITY);
		if (!"add".equals(key)) {
			if (count < 1 || index < 0) {
				this.getView().showTipNotification(ResManager.getKDString("CusDevBizRulesPlugin_0",
						"bos-custom-devportal-plugin", new Object[0]));
				return;
			}
		}
		switch (key) {
		case RULE_ADD:
			this.addRule();
			break;
		case TRUE_ADD:
		case FALSE_ADD:
			this.ruleAdd(key);
			break;

		case RULE_DELETE:
			this.delete();
			break;
		case TRUE_DELETE:
			this.delete(TRUE_ENTRY_KEY);
			// After any change to an action grid, the whole grid is re-serialized into the focused
			// rule's action column. The key carries no row index, so every row is read from the
			// grid.
			this.saveActions(key, TRUE_ENTRY_KEY, new HashMap<>(), TRUE_ACTIONS, TRUE_RULE_NAME,
					TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE);
			break;
		case FALSE_DELETE:
			this.delete(FALSE_ENTRY_KEY);
			this.saveActions(key, FALSE_ENTRY_KEY, new HashMap<>(), FALSE_ACTIONS, FALSE_RULE_NAME,
					FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE);
			break;
		case TRUE_UPDATE:
		case FALSE_UPDATE:
			this.handleUpdate(key);
			break;
		case RULE_UP:
			this.handleUp(RULE_ENTRY_ENTITY);
			break;
		case TRUE_UP:
			this.handleUp(TRUE_ENTRY_KEY);
			this.saveActions(key, TRUE_ENTRY_KEY, new HashMap<>(), TRUE_ACTIONS, TRUE_RULE_NAME,
					TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE);
			break;
		case FALSE_UP:
			this.handleUp(FALSE_ENTRY_KEY);
			this.saveActions(key, FALSE_ENTRY_KEY, new HashMap<>(), FALSE_ACTIONS, FALSE_RULE_NAME,
					FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE);
			break;
		case RULE_DOWN:
			this.handleDown(RULE_ENTRY_ENTITY);
			break;
		case TRUE_DOWN:
			this.handleDown(TRUE_ENTRY_KEY);
			this.saveActions(key, TRUE_ENTRY_KEY, new HashMap<>(), TRUE_ACTIONS, TRUE_RULE_NAME,
					TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE);
			break;
		case FALSE_DOWN:
			this.handleDown(FALSE_ENTRY_KEY);
			this.saveActions(key, FALSE_ENTRY_KEY, new HashMap<>(), FALSE_ACTIONS, FALSE_RULE_NAME,
					FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE);
			break;
		default:
			break;
		}
	}

	/**
	 * 处理更新操作
	 *
	 * @param key 操作键
	 */
	private void handleUpdate(String key) {
		// Maps the true or false update button onto its grid and columns. Passing "false" means
		// the editor never receives the isLock parameter from this path.
		String ruleName = key.equals(TRUE_UPDATE) ? TRUE_RULE_NAME : FALSE_RULE_NAME;
		String ruleId = key.equals(TRUE_UPDATE) ? TRUE_RULE_ID : FALSE_RULE_ID;
		String expression = key.equals(TRUE_UPDATE) ? TRUE_EXPRESSION : FALSE_EXPRESSION;
		String raiseEventType = key.equals(TRUE_UPDATE) ? TRUE_RAISE_EVENT_TYPE : FALSE_RAISE_EVENT_TYPE;
		String entryKey = key.equals(TRUE_UPDATE) ? TRUE_ENTRY_KEY : FALSE_ENTRY_KEY;
		this.ruleUpdate(key, entryKey, ruleName, ruleId, expression, raiseEventType, "false");
	}

	/**
	 * 处理向上操作
	 *
	 * @param entryKey 分录键
	 */
	private void handleUp(String entryKey) {
		this.up(entryKey);
		// After a rule move, the action grids are reloaded for the rule row that is now first in
		// the selection.
		AbstractGrid grid = this.getView().getControl(entryKey);
		int[] rowsIndex = grid.getEntryState().getSelectedRows();
		if (RULE_ENTRY_ENTITY.equals(entryKey) && rowsIndex.length > 0) {
			selectRowEvent(rowsIndex[0]);
		}
	}

	/**
	 * 处理向下操作
	 *
	 * @param entryKey 分录键
	 */
	private void handleDown(String entryKey) {
		this.down(entryKey);
		AbstractGrid grid = this.getView().getControl(entryKey);
		int[] rowsIndex = grid.getEntryState().getSelectedRows();
		if (RULE_ENTRY_ENTITY.equals(entryKey) && rowsIndex.length > 0) {
			selectRowEvent(rowsIndex[0]);
		}
	}

	/**
	 * 保存所有数据
	 *
	 * @return 保存结果（是否成功、错误信息、当前节点规则）
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> saveRulesData() {
		// Converts every rule grid row into a metadata-shaped rule map. It stops at the first row
		// lacking required text and returns success false with that row's seq. Otherwise it files
		// the list under the current node and returns it under formRules.
		List<Map<String, Object>> ruleMapList = new ArrayList<>();
		DynamicObjectCollection collection = this.getModel().getEntryEntity(RULE_ENTRY_ENTITY);
		int mustInput = -1;
		Map<String, Object> result = new HashMap<String, Object>(16);
		result.put(KEY_SUCCESS, true);
		String mustContext = ResManager.getKDString("CusDevBizRulesPlugin_1", "bos-custom-devportal-plugin",
				new Object[0]);
		for (DynamicObject obj : collection) {

			Map<String, Object> map = new HashMap<String, Object>();
			Object trueactions = obj.get(TRUE_ACTIONS);
			if (!StringUtils.isBlank(trueactions)) {
				// The action JSON column is parsed back into a list so the saved rule carries
				// structured actions.
				map.put(META_TRUE_ACTIONS, SerializationUtils.fromJsonString(obj.get(TRUE_ACTIONS).toString(), List.class));
			}
			if(obj.getDataEntityType().getProperties().get(FALSE_ACTIONS)!=null) {
				Object falseactions = obj.get(FALSE_ACTIONS);
				if (!StringUtils.isBlank(falseactions)) {
					map.put(META_FALSE_ACTIONS, SerializationUtils.fromJsonString(obj.get(FALSE_ACTIONS).toString(), List.class));
				}
			}
			String oldNodeId = this.getPageCache().get(KEY_CURR_NODE_ID);
			TreeNode treeNode = getTreeNode(oldNodeId);
			String type = treeNode.getType();
			// For list grid, card row panel and card entry row nodes only the condition
			// description is required. Other nodes also need a name, when the grid has that
			// column.
			if(StringUtils.isNotBlank(type)&&(type.equals(CARD_ROW_PANEL_AP)||type.equals(LIST_GRID_VIEW_AP)||type.equals(CARD_ENTRY_ROW_AP))) {
				if(StringUtils.isBlank((Object) obj.get(RULE_PREDESCRIPTION))) {
					mustContext = ResManager.getKDString("CusDevBizRulesPlugin_2", "bos-custom-devportal-plugin",
							new Object[0]);
					// The stored seq is 1-based, so the message shows the row number the user
					// sees.
					mustInput = obj.getInt("seq");
					break;
				}
			}else {
				if ((obj.getDataEntityType().getProperties().get(DESCRIPTION) != null && StringUtils.isBlank((Object) obj.get(DESCRIPTION)))
						|| StringUtils.isBlank((Object) obj.get(RULE_PREDESCRIPTION))) {
					// The message names the missing field. A row with name A but a blank condition
					// switches to the second message. A blank name keeps the default one.
					if (obj.getDataEntityType().getProperties().get(DESCRIPTION) != null && !StringUtils.isBlank((Object) obj.get(DESCRIPTION))) {
						mustContext = ResManager.getKDString("CusDevBizRulesPlugin_2", "bos-custom-devportal-plugin",
								new Object[0]);
					}
					mustInput = obj.getInt("seq");
					break;
				}
			}

			if(obj.getDataEntityType().getProperties().get(DESCRIPTION)!=null) {
				map.put(META_DESCRIPTION, obj.get(DESCRIPTION));
			}
			if (this.getModel().getProperty(ID) != null) {
				String id = (String) obj.get(ID);
				// Rows without an id receive a fresh 16-character id in the saved map.
				if (StringUtils.isEmpty(id)) {
					id = Uuid16.create().toString();
				}
				map.put(META_ID, id);
			}
			map.put("PreCondition", obj.get(PRECONDITION));
			map.put(META_PRE_DESCRIPTION, obj.get(RULE_PREDESCRIPTION));
			if(obj.getDataEntityType().getProperties().get(ENABLED)!=null) {
				map.put(META_ENABLED, obj.get(ENABLED) == null ? true : obj.get(ENABLED));
			}else {
				map.put(META_ENABLED, true);
			}
			map.put("IsvFlag", obj.get("isv"));

			ruleMapList.add(map);
		}
		if (mustInput > -1) {
			result.put(KEY_SUCCESS, false);
			// The localized template receives the failing seq and the message naming the missing
			// field.
			result.put(ERRORS, String.format(ResManager.getKDString("CusDevBizRulesPlugin_3", "bos-custom-devportal-plugin",
					new Object[0]), mustInput, mustContext));
			return result;
		}
		result.put(KEY_FORM_RULES, ruleMapList);
		String rulesString = this.getPageCache().get(ENTITY_RULES_CACHEID);
		Map<String, List<Map<String, Object>>> rulesCache = new HashMap<>();
		String currNodeId = this.getPageCache().get(KEY_CURR_NODE_ID);
		if (StringUtils.isNotBlank(rulesString)) {
			rulesCache = (Map) SerializationUtils.fromJsonString(rulesString, Map.class);
		}
		rulesCache.put(currNodeId, ruleMapList);
		// An empty list is written too, so an emptied node is recorded.
		this.getPageCache().put(ENTITY_RULES_CACHEID, SerializationUtils.toJsonString(rulesCache));
		return result;
	}

	protected void ruleCondition() {
		// Opens the condition designer for the focused rule row. The callback id
		// "predescription&row" tells closedCallBack which row receives the result.
		FormShowParameter showParameter = getFormShowParameter(PRE_DESCRIPTION);
		this.getView().showForm(showParameter);
	}

	protected FormShowParameter getFormShowParameter(String condition) {
		AbstractGrid entryGrid = this.getView().getControl(RULE_ENTRY_ENTITY);// 主界面区域
		int entrySelRow = entryGrid.getEntryState().getFocusRow();
		Map<String, Object> clientParams = this.getCustomParams();
		Map<String, Object> para = new HashMap<>();
		Map<String, Object> currentPreDate = new HashMap<>();
		currentPreDate.put("RuleDescription", this.getModel().getValue(PRE_DESCRIPTION, entrySelRow));
		currentPreDate.put("RuleCondition", this.getModel().getValue(PRECONDITION, entrySelRow));
		para.put("formId", "ide_preconditiondesign");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, condition + "&" + entrySelRow));
		showParameter.setCustomParam(VALUE, currentPreDate);
		List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) clientParams.get(CONTEXT);
		showParameter.setCustomParam(CONTEXT, clientParams.get(CONTEXT));
		showParameter.setCustomParam(META_TYPE, META_TYPE_FORM);
		// itemId defaults to the form root id. The current node's id replaces it, and is also sent
		// as controlId, unless the node is the form root or the mobile head.
		showParameter.setCustomParam("itemId", this.getPageCache().get("formId"));
		String focusNodeId = getPageCache().get(KEY_CURR_NODE_ID);
		String actualItemId = resolveVirtualNodeItemId(focusNodeId);
		if (actualItemId != null && !actualItemId.equals(this.getPageCache().get("formId"))
				&& !actualItemId.equals(this.getPageCache().get("mobFormKey"))) {
			showParameter.setCustomParam("itemId", actualItemId);
			showParameter.setCustomParam("controlId", actualItemId);
		}
		showParameter.setCustomParam("isCustomDesign", "true");
		showParameter.setCustomParam("entityMeta", clientParams.get("entityMeta"));
		String isLockEntryRowDoubleClick = this.getPageCache().get("isLockEntryRowDoubleClick");
		// Passes the lock state of the last selected rule, so the dialog can be opened with a
		// lock.
		showParameter.setCustomParam("isLock", isLockEntryRowDoubleClick);

		return showParameter;
	}

	/***
	 * title:响应工具栏按钮单击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
	}

	/***
	 * 上移
	 */
	private void up(String entryKey) {

		// The first row cannot move up. In the rule grid, a row also cannot move above a locked
		// row. With row 2 selected and row 1 locked, a tip is shown and nothing moves.
		AbstractGrid grid = this.getView().getControl(entryKey);
		if (grid == null) {
			return;
		}
		int[] rowsIndex = grid.getEntryState().getSelectedRows();
		if (rowsIndex.length >= 1 && rowsIndex[0] >= 0) {
			if (rowsIndex.length > 0) {
				if (rowsIndex[0] == 0) {
					this.getView().showTipNotification(
							ResManager.getKDString("CusDevBizRulesPlugin_5", "bos-custom-devportal-plugin", new Object[0]),
							1000);
					return;
				}
			}
			if (RULE_ENTRY_ENTITY.equals(entryKey)) {
				DynamicObjectCollection doc = this.getModel().getEntryEntity(entryKey);
				boolean hasIsLockProp = doc.getDynamicObjectType().getProperties().containsKey(LOCK);
				if (hasIsLockProp) {
					boolean canUp = (Boolean) this.getModel().getValue(LOCK, rowsIndex[0] - 1);
					if (canUp) {
						this.getView().showTipNotification(ResManager.getKDString("CusDevBizRulesPlugin_6",
								"bos-custom-devportal-plugin", new Object[0]), 1000);
						return;
					}
				}
			}
			this.getModel().moveEntryRowsUp(entryKey, rowsIndex);
		} else {
			this.getView().showTipNotification(
					ResManager.getKDString("CusDevBizRulesPlugin_0", "bos-custom-devportal-plugin", new Object[0]));
		}
	}

	/***
	 * 下移
	 */
	private void down(String entryKey) {

		// Mirror of up: the last row cannot move down, and no rule row can move below a locked
		// row.
		AbstractGrid grid = this.getView().getControl(entryKey);
		if (grid == null) {
			return;
		}
		int[] rowsIndex = grid.getEntryState().getSelectedRows();
		int rowLength = this.getModel().getEntryRowCount(entryKey);
		if (rowsIndex.length >= 1 && rowLength > 0) {
			if (rowsIndex.length > 0) {
				if (rowsIndex[0] == rowLength - 1) {
					this.getView().showTipNotification(
							ResManager.getKDString("CusDevBizRulesPlugin_7", "bos-custom-devportal-plugin", new Object[0]),
							1000);
					return;
				}
			}
			if (RULE_ENTRY_ENTITY.equals(entryKey)) {
				DynamicObjectCollection doc = this.getModel().getEntryEntity(entryKey);
				boolean hasIsLockProp = doc.getDynamicObjectType().getProperties().containsKey(LOCK);
				if (hasIsLockProp) {
					boolean canUp = (Boolean) this.getModel().getValue(LOCK, rowsIndex[0] + 1);
					if (canUp) {
						this.getView().showTipNotification(ResManager.getKDString("CusDevBizRulesPlugin_8",
								"bos-custom-devportal-plugin", new Object[0]), 1000);
						return;
					}
				}
			}
			this.getModel().moveEntryRowsDown(entryKey, rowsIndex);
		} else {
			this.getView().showTipNotification(
					ResManager.getKDString("CusDevBizRulesPlugin_0", "bos-custom-devportal-plugin", new Object[0]),
					1000);
		}
	}

	/**
	 * 更新
	 *
	 * @param update
	 * @param entryKey
	 * @param ruleName
	 * @param ruleId
	 * @param expression
	 * @param ret
	 */
	@SuppressWarnings("unchecked")
	protected void ruleUpdate(String update, String entryKey, String ruleName, String ruleId, String expression,
			String ret, String isLock) {// 查看
		// Opens the action editor for the focused action row with its name, id, expression and
		// event type. The callback id "trueupdate&row" or "falseupdate&row" tells closedCallBack
		// which row to overwrite.
		Map<String, Object> currentRow = new HashMap<String, Object>();
		AbstractGrid grid = this.getView().getControl(entryKey);// 主界面区域
		if (grid == null) {
			return;
		}
		int selectRows = grid.getEntryState().getFocusRow();
		int count = this.getModel().getEntryRowCount(entryKey);
		if (selectRows > -1 && count > 0) {
			IDataModel rowData = this.getModel();
			if (rowData != null) {
				currentRow.put("RuleName", rowData.getValue(ruleName, selectRows));
				currentRow.put("RuleId", rowData.getValue(ruleId, selectRows));
				currentRow.put(EXPRESSION, rowData.getValue(expression, selectRows));
				currentRow.put("RET", rowData.getValue(ret, selectRows));
				FormShowParameter parameter = new FormShowParameter();
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setFormId("ide_serviceedit");
				parameter.setCustomParam(VALUE, currentRow);
				parameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
				parameter.setCloseCallBack(new CloseCallBack(this, update + "&" + selectRows));
				attachParameter(parameter);
				parameter.setCustomParam(META_TYPE, META_TYPE_FORM);
				setFromTag(parameter);
				// The isLock parameter is set only when the caller passes "true".
				if ("true".equals(isLock)) {
					parameter.setCustomParam("isLock", isLock);
				}
				this.getView().showForm(parameter);
			} else {
				this.getView().showTipNotification(ResManager.getKDString("CusDevBizRulesPlugin_0",
						"bos-custom-devportal-plugin", new Object[0]));
			}
		} else {
			this.getView().showTipNotification(
					ResManager.getKDString("CusDevBizRulesPlugin_0", "bos-custom-devportal-plugin", new Object[0]));
		}
	}

	/**
	 * 保存动作列表
	 *
	 * @param key            Operate
	 * @param actionEntryKey Entry
	 * @param ruleMap        动作
	 * @param actionKey      动作列表字段
	 * @param ruleName       动作名称
	 * @param expression     表达式
	 * @param ret            事件类型
	 */
	@SuppressWarnings({ "unchecked" })
	void saveActions(String key, String actionEntryKey, Map<String, Object> ruleMap, String actionKey,
			String ruleName, String expression, String ret) {
		// Rebuilds the focused rule's action list from an action grid. When key is "...&n", row n
		// comes from ruleMap instead of the grid. With key "trueupdate&1" and three rows, rows 0
		// and 2 come from the grid and row 1 from the editor result.
		List<Map<String, Object>> actionList = new ArrayList<>();
		EntryGrid entryGrid = this.getControl(RULE_ENTRY_ENTITY);
		if (entryGrid == null) {
			return;
		}
		// 按行号排序动作
		boolean order = supportSortActionBySeq();
		int entryIndex = entryGrid.getEntryState().getFocusRow();
		// Without a focused rule row the list is written to row 0.
		if (entryIndex < 0) {
			entryIndex = 0;
		}
		int rowCount = this.getModel().getEntryRowCount(actionEntryKey);
		for (int i = 0; i < rowCount; i++) {

			DynamicObject trueObj = this.getModel().getEntryRowEntity(actionEntryKey, i);
			if (key.split("&").length > 1) {// 为了区分动作的修改和删除，修改时[key]为trueupdate&0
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
			// Rows with a blank expression are skipped. Name, event type and ISV from the grid
			// columns overwrite the values inside the parsed map.
			Object trueactions = trueObj.get(expression);
			if (!StringUtils.isBlank(trueactions)) {
				Map<String, Object> trueMap = (Map<String, Object>) SerializationUtils
						.fromJsonString(trueactions.toString(), Map.class);
				if (!StringUtils.isBlank(trueObj.get(ruleName))) {
					trueMap.put(META_DESCRIPTION, trueObj.get(ruleName));
				}
				if (!StringUtils.isBlank(trueObj.get(ret))) {
					trueMap.put("RET", trueObj.get(ret));
				}
				if ("trueactions".equals(actionKey)) {// 为真
					trueMap.put("IsvFlag", this.getModel().getValue("trueisv", i));
				} else if ("falseactions".equals(actionKey)) {// 不为真
					trueMap.put("IsvFlag", this.getModel().getValue("falseisv", i));
				}
				// Only on the ide_rules form do formula actions get Seq set to their 1-based grid
				// row, so a moved formula action takes its new position.
				if (order && isFormulaAction(trueMap)) {// 移动动作后，格式化的动作应为其生效行号
					trueMap.put(META_SEQ, i + 1);
				}
				actionList.add(trueMap);
			}
		}
		this.getModel().setValue(actionKey, SerializationUtils.toJsonString(actionList), entryIndex);
	}

	/**
	 * 判断是否是公式动作
	 *
	 * @param ruleMap
	 * @return
	 */
	private boolean isFormulaAction(Map<String, Object> ruleMap) {
		if (ruleMap == null) {
			return false;
		}
		return "FormulaAction".equals(ruleMap.getOrDefault(TYPE, "").toString());
	}

	/**
	 * 保存数据
	 *
	 * @param ruleMap
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> saveColumnData(Map<String, Object> ruleMap) {
		// Parses the returned Expression JSON and overlays Description and the event type, stored
		// under RET. Returns null when Expression is blank.
		Object actions = ruleMap.get(EXPRESSION);
		Map<String, Object> actionMap = null;
		if (!StringUtils.isBlank(actions)) {
			actionMap = (Map<String, Object>) SerializationUtils.fromJsonString(actions.toString(), Map.class);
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
	 * 是否支持按行号排序
	 *
	 * @return
	 */
	protected boolean supportSortActionBySeq() {
		return "ide_rules".equals(this.getView().getFormShowParameter().getFormId());
	}

	/**
	 * 删除动作
	 *
	 * @param entryKey
	 */
	protected void delete(String entryKey) {
		// Deletes the selected action rows. The caller then re-serializes the grid into the rule's
		// action column.
		AbstractGrid grid = this.getView().getControl(entryKey);// 主界面区域
		int[] selectRows = grid.getEntryState().getSelectedRows();// 选中的行数
		if (selectRows != null && selectRows.length > 0) {
			this.getModel().deleteEntryRows(entryKey, selectRows);
		} else {
			this.getView().showTipNotification(
					ResManager.getKDString("CusDevBizRulesPlugin_0", "bos-custom-devportal-plugin", new Object[0]));
		}
	}

	/**
	 * 删除业务规则
	 */
	protected void delete() {
		// Deleting rules first empties both action grids, because they show the actions of the
		// selected rule.
		EntryGrid grid = this.getControl(RULE_ENTRY_ENTITY);
		int[] selectRows = grid.getEntryState().getSelectedRows();
		if (selectRows != null && selectRows.length > 0) {
			this.getModel().deleteEntryData(TRUE_ENTRY_KEY);
			if (isEntryGridExist(FALSE_ENTRY_KEY)) {
				this.getModel().deleteEntryData(FALSE_ENTRY_KEY);
			}
			this.getModel().deleteEntryRows(RULE_ENTRY_ENTITY, selectRows);
		} else {
			this.getView().showTipNotification(
					ResManager.getKDString("CusDevBizRulesPlugin_0", "bos-custom-devportal-plugin", new Object[0]));
		}
		// 选中最后一行数据
		int count = this.getModel().getEntryRowCount(RULE_ENTRY_ENTITY);
		// After a delete, the actions of the last remaining row are loaded and lock state is
		// applied to the grid's selected row. The node count is then updated from the remaining
		// rows.
		if (count > 0) {
			count = count - 1;
			this.selectRowEvent(count);
			// 需要为上面对应的数据行加锁或者解锁
			int[] newSelectRows = grid.getEntryState().getSelectedRows();
			if (newSelectRows != null && newSelectRows.length != 0) {
				int index = newSelectRows[0];
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(RULE_ENTRY_ENTITY);
				DynamicObject dynamicObject = (DynamicObject) entryEntity.get(index);
				String currentRuleId = (String) dynamicObject.get("id");

				// 设置当前行是否是锁定的
				lockEntryRowAndDeleteBtn(currentRuleId, grid, index);

			}
		}

		updateFocusNode();
	}

	private void selectRowEvent(int rowIndex) {
		if (rowIndex < 0) {
			return;
		}
		selectRule(rowIndex);
	}

	@SuppressWarnings("unchecked")
	private void selectRule(int rowIndex) {
		// Rebuilds the action grids from the JSON columns of the given rule row, false actions
		// first when that grid exists. A blank column is read as "[]".
		IDataModel rowData = this.getModel();
		this.getModel().deleteEntryData(TRUE_ENTRY_KEY);
		if (isEntryGridExist(FALSE_ENTRY_KEY)) {
			this.getModel().deleteEntryData(FALSE_ENTRY_KEY);
			Object falseactions = rowData.getValue(FALSE_ACTIONS, rowIndex);
			if (falseactions == null || StringUtils.isBlank(falseactions)) {
				falseactions = "[]";
			}
			List<Map<String, Object>> falseList = (List<Map<String, Object>>) SerializationUtils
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
		List<Map<String, Object>> trueList = (List<Map<String, Object>>) SerializationUtils
				.fromJsonString(trueactions.toString(), List.class);
		if (trueList != null && trueList.size() > 0) {
			initEntity(trueList, TRUE_ENTRY_KEY, TRUE_RULE_ID, TRUE_RULE_NAME, TRUE_EXPRESSION,
					TRUE_RAISE_EVENT_TYPE);
		}
	}

	/***
	 * 动作新增
	 *
	 * @param key
	 */
	protected void ruleAdd(String key) {// 查看
		// Opens the action editor. The callback id is the bare button key, trueadd or falseadd,
		// and closedCallBack uses it to pick the grid.
		Map<String, Object> para = new HashMap<>();
		para.put("formId", "ide_serviceedit");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, key));
		showParameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
		attachParameter(showParameter);
		showParameter.setCustomParam(META_TYPE, getCustomParams().get(META_TYPE));
		setFromTag(showParameter);
		this.getView().showForm(showParameter);
	}

	/**
	 * 属性绑定
	 *
	 * @param showParameter
	 */
	@SuppressWarnings("unchecked")
	private void attachParameter(FormShowParameter showParameter) {
		Map<String, Object> customParams = this.getCustomParams();

		// Non-root nodes send their id as controlId and itemId. The form root and the mobile head
		// send neither.
		String focusNodeId = getPageCache().get(KEY_CURR_NODE_ID);
		String actualItemId = resolveVirtualNodeItemId(focusNodeId);
		if (actualItemId != null && !actualItemId.equals(this.getPageCache().get("formId"))
				&& !actualItemId.equals(this.getPageCache().get("mobFormKey"))) {
			showParameter.setCustomParam("controlId", actualItemId);
			showParameter.setCustomParam("itemId", actualItemId);
		}
		TreeNode treeNode = getTreeNode(focusNodeId);
		String type = treeNode.getType();

		showParameter.setCustomParam("controlAp", type);
		showParameter.setCustomParam("serviceType", 1);
		// List grid, card row panel and card entry row nodes switch to the list client-rule
		// editor, with service type 2 for card rows and 8 for list grids and the list items as
		// context.
		if (StringUtils.isNotBlank(type) && ("CardRowPanelAp".equals(type) || "CardEntryRowAp".equals(type)
				|| "ListGridViewAp".equals(type))) {
			showParameter.setCustomParam("ruleFormId", "ide_billlistclientrules");
			showParameter.setCustomParam("triggerContainer", RuleTriggerContainer.BillList.toString());
			showParameter.setCustomParam("fromTag", "List");
			if ("CardRowPanelAp".equals(type) || "CardEntryRowAp".equals(type)) {
				showParameter.setCustomParam("serviceType", SERVICE_TYPE_CARD);
			} else if ("ListGridViewAp".equals(type)) {
				showParameter.setCustomParam("serviceType", SERVICE_TYPE_LIST);
			}
			showParameter.setCustomParam(CONTEXT, customParams.get("listItems"));
		}
		// The node data type is applied afterwards and overrides the context set above. For
		// example, a list grid view under the form subtree has type FORM and ends up with the form
		// items, context index 0.
		Object data = treeNode.getData();
		if (data != null) {
			Map<String, Object> dataMap = (Map<String, Object>) data;
			String nodeType = dataMap.get("type").toString();
			List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) customParams.get(CONTEXT);
			if ("FORM".equals(nodeType)) {
				showParameter.setCustomParam(CONTEXT, context.get(0));
			}
			if ("LIST".equals(nodeType)) {
				showParameter.setCustomParam(CONTEXT, customParams.get("listItems"));
			}
			if ("MOBFORM".equals(nodeType)) {
				showParameter.setCustomParam(CONTEXT, customParams.get("mobItems"));
			}
			if ("MOBLIST".equals(nodeType)) {
				showParameter.setCustomParam(CONTEXT, customParams.get("mobListItems"));
			}
		}
		showParameter.setCustomParam("entityMeta", customParams.get("entityMeta"));
		showParameter.setCustomParam("isCustomDesign", "true");
	}

	/**
	 * Hook called before an action editor opens. It does nothing here.
	 */
	protected void setFromTag(FormShowParameter formShowParameter) {

	}

	/**
	 * 新增规则
	 */
	private void addRule() {
		// New rows take the bill ISV. The blank rule id passed to lockEntryRowAndDeleteBtn
		// re-enables every item button, because a new rule is never locked.
		int rowKey = this.getModel().createNewEntryRow(RULE_ENTRY_ENTITY);
		this.getModel().setValue("isv", this.getPageCache().get("billIsv"), rowKey);
		EntryGrid grid = this.getControl(RULE_ENTRY_ENTITY);// 新增行选中
		grid.getEntryState().selectRow(rowKey);
		grid.selectRows(rowKey);
		setVisibleFlexPanel(true, false);// 显示收缩和触发，这时收缩和触发数据还未加载进来。用户新增一条之后没写完就离开，重新渲染是没有数据的
		this.getModel().deleteEntryData(TRUE_ENTRY_KEY);
		if (isEntryGridExist(FALSE_ENTRY_KEY)) {
			this.getModel().deleteEntryData(FALSE_ENTRY_KEY);
		}
		lockEntryRowAndDeleteBtn("", grid, rowKey);

		updateFocusNode();
	}

	private void lockEntryRowAndDeleteBtn(String ruleId, EntryGrid entryGrid, int row) {
		// A blank rule id counts as unlocked. With no lock cache, buttons and cells are left
		// unchanged.
		if (StringUtils.isBlank(ruleId)) {
			this.getView().setEnable(Boolean.TRUE, ITEM_BUTTON);
			this.getPageCache().put("isLockEntryRowDoubleClick", "false");
			return;
		}
		String lockRules = this.getPageCache().get(LOCK_RULES_CACHE);
		if (StringUtils.isNotBlank(lockRules)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> lockRuleIds = (Map<String, Object>) SerializationUtils.fromJsonString(lockRules,
					Map.class);
			int[] rows = { row };
			// Only a lock type of "lock" disables the item buttons and the row's name, type and
			// enabled cells. The flag stored here is later passed as isLock to the double-click
			// editor and the condition dialog.
			if (lockRuleIds.containsKey(ruleId) && LOCK.equals(lockRuleIds.get(ruleId))) {
				this.getView().setEnable(Boolean.FALSE, ITEM_BUTTON);
				this.getView().setEnable(Boolean.FALSE, row, new String[] { DESCRIPTION, "rule_type", ENABLED });
				this.getPageCache().put("isLockEntryRowDoubleClick", "true");
			} else {
				this.getView().setEnable(Boolean.TRUE, ITEM_BUTTON);
				this.getView().setEnable(Boolean.TRUE, row, new String[] { DESCRIPTION, "rule_type", ENABLED });
				this.getPageCache().put("isLockEntryRowDoubleClick", "false");
			}
		}

	}

	/**
	 * 关闭页面回调
	 *
	 * @param e
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Null return data means the dialog was closed without a result.
		if (e.getReturnData() == null) {
			return;
		}
		Map<String, Object> ruleMap = (Map<String, Object>) e.getReturnData();
		int rowKey = 0;
		if (this.getView().getControl(TRUE_ENTRY_KEY) != null) {
			this.getView().updateView(TRUE_ENTRY_KEY);
		}
		if (this.getView().getControl(FALSE_ENTRY_KEY) != null) {
			this.getView().updateView(FALSE_ENTRY_KEY);
		}
		// "predescription&row" is checked first and only writes the row's condition text and
		// expression.
		if (e.getActionId().startsWith(PRE_DESCRIPTION)) {
			rowKey = Integer.parseInt(e.getActionId().split("&")[1]);
			this.getModel().setValue(RULE_PREDESCRIPTION, ruleMap.get("RuleDescription"), rowKey);
			this.getModel().setValue(PRECONDITION, ruleMap.get("RuleCondition"), rowKey);
			return;
		}
		if (TRUE_ADD.equalsIgnoreCase(e.getActionId())) {
			// A new action row is written to the grid first. saveActions then runs without a row
			// index, so the new row is read back from the grid like the others.
			rowKey = this.getModel().createNewEntryRow(TRUE_ENTRY_KEY);
			this.getModel().setValue(TRUE_RULE_NAME, ruleMap.get(META_DESCRIPTION), rowKey);
			this.getModel().setValue(TRUE_RULE_ID, ruleMap.get(META_ID), rowKey);
			this.getModel().setValue(TRUE_RAISE_EVENT_TYPE, ruleMap.get(RAISE_EVENT_TYPE), rowKey);
			this.getModel().setValue(TRUE_EXPRESSION, ruleMap.get(EXPRESSION), rowKey);
			this.getModel().setValue("trueisv", this.getPageCache().get("billIsv"), rowKey);
			saveColumnData(ruleMap);
			saveActions(e.getActionId(), TRUE_ENTRY_KEY, ruleMap, TRUE_ACTIONS, TRUE_RULE_NAME,
					TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE);
		} else if (FALSE_ADD.equalsIgnoreCase(e.getActionId())) {
			rowKey = this.getModel().createNewEntryRow(FALSE_ENTRY_KEY);
			this.getModel().setValue(FALSE_RULE_NAME, ruleMap.get(META_DESCRIPTION), rowKey);
			this.getModel().setValue(FALSE_RULE_ID, ruleMap.get(META_ID), rowKey);
			this.getModel().setValue(FALSE_RAISE_EVENT_TYPE, ruleMap.get(RAISE_EVENT_TYPE), rowKey);
			this.getModel().setValue(FALSE_EXPRESSION, ruleMap.get(EXPRESSION), rowKey);
			this.getModel().setValue("falseisv", this.getPageCache().get("billIsv"), rowKey);
			saveColumnData(ruleMap);
			saveActions(e.getActionId(), FALSE_ENTRY_KEY, ruleMap, FALSE_ACTIONS, FALSE_RULE_NAME,
					FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE);
		} else if (e.getActionId().startsWith(TRUE_UPDATE)) {
			// Updates parse the target row from the callback id. They write the row and then pass
			// the same id to saveActions, which takes that row from the returned map.
			rowKey = Integer.parseInt(e.getActionId().split("&")[1]);
			this.getModel().setValue(TRUE_RULE_NAME, ruleMap.get(META_DESCRIPTION), rowKey);
			this.getModel().setValue(TRUE_RULE_ID, ruleMap.get(META_ID), rowKey);
			this.getModel().setValue(TRUE_RAISE_EVENT_TYPE, ruleMap.get(RAISE_EVENT_TYPE), rowKey);
			this.getModel().setValue(TRUE_EXPRESSION, ruleMap.get(EXPRESSION).toString(), rowKey);
			saveActions(e.getActionId(), TRUE_ENTRY_KEY, ruleMap, TRUE_ACTIONS, TRUE_RULE_NAME,
					TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE);
		} else if (e.getActionId().startsWith(FALSE_UPDATE)) {
			rowKey = Integer.parseInt(e.getActionId().split("&")[1]);
			this.getModel().setValue(FALSE_RULE_NAME, ruleMap.get(META_DESCRIPTION), rowKey);
			this.getModel().setValue(FALSE_RULE_ID, ruleMap.get(META_ID), rowKey);
			this.getModel().setValue(FALSE_RAISE_EVENT_TYPE, ruleMap.get(RAISE_EVENT_TYPE), rowKey);
			this.getModel().setValue(FALSE_EXPRESSION, ruleMap.get(EXPRESSION).toString(), rowKey);
			saveActions(e.getActionId(), FALSE_ENTRY_KEY, ruleMap, FALSE_ACTIONS, FALSE_RULE_NAME,
					FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE);
		}
	}

	@Override
	public void entryRowClick(RowClickEvent e) {
		if (e.getSource() != null) {
			EntryGrid entryGrid = (EntryGrid) e.getSource();
			// Only the rule grid reacts. A click outside any row, row -1, hides the detail panels
			// and shows the tip panel.
			if (RULE_ENTRY_ENTITY.equals(entryGrid.getKey())) {
				int rowIndex = e.getRow();
				if (rowIndex == -1) {
					setVisibleFlexPanel(false, true);
					return;
				}
				setVisibleFlexPanel(true, false);
				selectRowEvent(rowIndex);
				String ruleId = (String) this.getModel().getValue(ID, rowIndex);
				// 设置当前行是否是锁定的
				lockEntryRowAndDeleteBtn(ruleId, entryGrid, rowIndex);
				// For list and mobile list nodes one detail panel stays hidden after the row's
				// actions load.
				String treeNodeType = this.getPageCache().get("treeNodeType");
				if (StringUtils.isNotBlank(treeNodeType)
						&& ("LIST".equals(treeNodeType) || "MOBLIST".equals(treeNodeType))) {
					this.getView().setVisible(false, new String[] { "flexpanelap2111" });
				}
			}
		}
	}

	@Override
	public void entryRowDoubleClick(RowClickEvent e) {
		// Double-clicking an action row opens the editor with the lock flag of the selected rule.
		String isLockEntryRowDoubleClick = this.getPageCache().get("isLockEntryRowDoubleClick");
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
		// Reports the page as changed unconditionally.
		return true;
	}

	@Override
	public void preReFocusPage() {
		super.preReFocusPage();
		// buildFormTree makes the first node current, so the previous node id is saved and
		// restored afterwards.
		String previousNodeId = this.getPageCache().get(KEY_CURR_NODE_ID);
		buildFormTree();

		// 恢复选中的节点为执行操作前选中的节点（buildFormTree内部会把第一个节点设为当前节点）
		if (StringUtils.isNotBlank(previousNodeId)) {
			this.getPageCache().put(KEY_CURR_NODE_ID, previousNodeId);
		}

		String currNodeId = this.getPageCache().get(KEY_CURR_NODE_ID);
		if (StringUtils.isNotBlank(currNodeId)) {
			String rulesString = this.getPageCache().get(ENTITY_RULES_CACHEID);
			// Rules are reloaded for the restored node only when an edited cache exists. The
			// edited list is used if present, otherwise the original rules.
			if (StringUtils.isNotBlank(rulesString)) {
				Map<String, List<Map<String, Object>>> rulesCache = (Map) SerializationUtils.fromJsonString(rulesString,
						Map.class);
				List<Map<String, Object>> rulesForCurrentNode = rulesCache.get(currNodeId);
				if (rulesForCurrentNode != null) {
					clearRules();
					loadRules(rulesForCurrentNode);
					initEntry();
				} else {
					clearRules();
					// 从all_form_rules_cache读取
					String allRules = this.getPageCache().get("all_form_rules_cache");
					if (StringUtils.isNotBlank(allRules)) {
						Map<String, List<Map<String, Object>>> allRulesMap = (Map) SerializationUtils
								.fromJsonString(allRules, Map.class);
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

		updateAllNodeCounts();
	}

	/**
	 * 更新所有节点的数量
	 */
	@SuppressWarnings("unchecked")
	private void updateAllNodeCounts() {
		// Sets every node's count from the edited cache and resends the tree. Nodes absent from
		// the cache get 0. Nothing happens without a cached tree or edited rules.
		String rulesString = this.getPageCache().get(ENTITY_RULES_CACHEID);
		if (StringUtils.isBlank(rulesString)) {
			return;
		}
		Map<String, List<Map<String, Object>>> rulesCache = (Map<String, List<Map<String, Object>>>) SerializationUtils
				.fromJsonString(rulesString, Map.class);

		String treeString = this.getPageCache().get(FORM_TREE_NODE_CACHE);
		if (StringUtils.isBlank(treeString)) {
			return;
		}
		TreeNode root = (TreeNode) SerializationUtils.fromJsonString(treeString, TreeNode.class);
		if (root == null) {
			return;
		}

		updateNodeCountsRecursively(root, rulesCache);

		this.getPageCache().put(FORM_TREE_NODE_CACHE, SerializationUtils.toJsonString(root));
		IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod("customcontrolap", "sendTreeData", new Object[] { root });
	}

	/**
	 * 递归更新节点数量
	 *
	 * @param node       要更新的节点
	 * @param rulesCache 规则缓存
	 */
	@SuppressWarnings("unchecked")
	private void updateNodeCountsRecursively(TreeNode node, Map<String, List<Map<String, Object>>> rulesCache) {
		// Visits every node depth-first. Nodes without a data map keep no count, but their
		// children are still visited.
		if (node == null) {
			return;
		}

		List<Map<String, Object>> rules = rulesCache.get(node.getId());
		int count = (rules != null) ? rules.size() : 0;

		Map<String, Object> nodeDataMap = (Map<String, Object>) node.getData();
		if (nodeDataMap != null) {
			nodeDataMap.put("count", count);
			node.setData(nodeDataMap);
		}

		if (node.getChildren() != null) {
			for (TreeNode child : node.getChildren()) {
				updateNodeCountsRecursively(child, rulesCache);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ErrorInfo> checkData() {
		// Flushes the grid first. On failure it returns one error and skips the base checks. On
		// success it marks dirty every node with rules so mergeGeneratedMeta knows which generated
		// metadata to keep.
		Map<String, Object> result = this.saveRulesData();
		if (!(boolean) result.get(KEY_SUCCESS)) {
			ErrorInfo errorInfo = new ErrorInfo(result.get(ERRORS).toString());
			List<ErrorInfo> errorInfos = new ArrayList<>(1);
			errorInfos.add(errorInfo);
			return errorInfos;
		}
		String currNodeId = this.getPageCache().get(KEY_CURR_NODE_ID);
		List<Map<String, Object>> currRules = (List<Map<String, Object>>) result.get(KEY_FORM_RULES);
		markDirtyIfHasRules(currNodeId, currRules);
		markDirtyFromAllCachedRules();
		updateFocusNode();
		return super.checkData();
	}

	private void updateFocusNode() {
		String currentNodeId = this.getPageCache().get(KEY_CURR_NODE_ID);
		// The count shown is the number of rows currently in the rule grid.
		int count = this.getModel().getEntryRowCount(RULE_ENTRY_ENTITY);
		if (StringUtils.isNotBlank(currentNodeId)) {

			updateTreeNodeCount(currentNodeId,count);
		}
	}

	private void setVisibleFlexPanel(boolean setPage, boolean tipPage) {
		// setPage toggles the panels for actions and trigger events, and tipPage the tip panel.
		// Callers pass opposite values.
		this.getView().setVisible(setPage, "flexpanelap211", "flexpanelap2111");
		this.getView().setVisible(tipPage, "flexpanelap8");
	}

	@Override
	public void beforeSwitchMenu(DesignerMenuSwitchEvent event) {
		// Flushes the grid. A row missing required text cancels the menu switch and shows the
		// message.
		Map<String, Object> result = this.saveRulesData();
		if (!(boolean) result.get(KEY_SUCCESS)) {
			String errorInfo = (String) result.get(ERRORS);
			this.getView().showErrorNotification(errorInfo);
			event.setCancelMsg(errorInfo);
			event.setCancel(true);
		}
	}

	/**
	 * 标记有规则的节点为已改动（脏数据）
	 *
	 * @param nodeId 节点ID
	 * @param rules  规则列表
	 */
	@SuppressWarnings("unchecked")
	private void markDirtyIfHasRules(String nodeId, List<Map<String, Object>> rules) {
		// Nodes with no rules never mark anything. Generated-node id lists are checked first.
		// After that, a LIST, MOBFORM or MOBLIST node marks its metadata only when the original
		// was missing.
		if (StringUtils.isBlank(nodeId) || rules == null || rules.isEmpty()) {
			return;
		}

		// 检查是否是自动生成的节点，如果是则标记为已改动
		if (isGeneratedNode(nodeId, GENERATED_LIST_NODE_IDS)) {
			this.getPageCache().put(DIRTY_LIST_META, "true");
			return;
		}
		if (isGeneratedNode(nodeId, GENERATED_MOB_NODE_IDS)) {
			this.getPageCache().put(DIRTY_MOB_META, "true");
			return;
		}
		if (isGeneratedNode(nodeId, GENERATED_MOB_LIST_NODE_IDS)) {
			this.getPageCache().put(DIRTY_MOB_LIST_META, "true");
			return;
		}

		// 根据节点类型判断应该标记哪个原始元数据缺失标记为脏数据
		TreeNode node = getTreeNode(nodeId);
		if (node == null || node.getData() == null) {
			return;
		}

		Map<String, Object> nodeData = (Map<String, Object>) node.getData();
		String nodeType = (String) nodeData.get("type");
		if (StringUtils.isBlank(nodeType)) {
			return;
		}

		// 根据节点类型判断
		switch (nodeType) {
		case "LIST": // ListMeta节点
			if ("true".equals(this.getPageCache().get(ORIGINAL_LIST_META_MISSING))) {
				this.getPageCache().put(DIRTY_LIST_META, "true");
			}
			break;
		case "MOBFORM": // MobMeta节点
			if ("true".equals(this.getPageCache().get(ORIGINAL_MOB_META_MISSING))) {
				this.getPageCache().put(DIRTY_MOB_META, "true");
			}
			break;
		case "MOBLIST": // MobListMeta节点
			if ("true".equals(this.getPageCache().get(ORIGINAL_MOB_LIST_META_MISSING))) {
				this.getPageCache().put(DIRTY_MOB_LIST_META, "true");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 检查节点是否在已生成的节点ID列表中
	 */
	private boolean isGeneratedNode(String nodeId, String cacheKey) {
		// A missing or blank id list means no node of that kind was generated.
		String idsStr = this.getPageCache().get(cacheKey);
		if (StringUtils.isBlank(idsStr)) {
			return false;
		}
		@SuppressWarnings("unchecked")
		List<String> ids = (List<String>) SerializationUtils.fromJsonString(idsStr, List.class);
		return ids != null && ids.contains(nodeId);
	}

	/**
	 * 从所有缓存的规则中检查并标记脏数据（用于保存前检查）
	 */
	@SuppressWarnings("unchecked")
	private void markDirtyFromAllCachedRules() {
		// Marks dirty every node with cached non-empty rules, not only the current one, so rules
		// left on another generated node still keep its metadata.
		String rulesStr = this.getPageCache().get(ENTITY_RULES_CACHEID);
		if (StringUtils.isBlank(rulesStr)) {
			return;
		}
		Map<String, List<Map<String, Object>>> rulesCache = (Map<String, List<Map<String, Object>>>) SerializationUtils
				.fromJsonString(rulesStr, Map.class);
		if (rulesCache == null || rulesCache.isEmpty()) {
			return;
		}

		// 遍历所有缓存的规则，标记有规则的脏节点
		for (Map.Entry<String, List<Map<String, Object>>> entry : rulesCache.entrySet()) {
			List<Map<String, Object>> rules = entry.getValue();
			if (rules != null && !rules.isEmpty()) {
				markDirtyIfHasRules(entry.getKey(), rules);
			}
		}
	}

	/**
	 * 切换到虚拟节点时补齐对应meta item的扩展点，当前为空实现
	 * 
	 * @param nodeId 节点ID
	 */
	private void ensureVirtualNodeMetaItems(String nodeId) {
		
	}

	/**
	 * 解析虚拟节点的ItemId，当前直接返回节点ID
	 * 
	 * @param nodeId 节点ID
	 * @return 实际的ItemId
	 */
	private String resolveVirtualNodeItemId(String nodeId) {
		return nodeId;
	}

	/**
	 * 生成ListMeta items的通用方法
	 * @param propertyName 属性名：ListMeta 或 MobListMeta
	 * @return 生成的items列表，如果生成失败返回null
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> generateListMetaItems(String propertyName) {
		try {
			// Resolves the entity metadata the same way buildCustomParams does and gives up with
			// null when none exists.
			FormMetadata formMetadata = (FormMetadata) this.getFormMetadata();
			EntityMetadata entityMetadata = this.getEntityMetadata();

			if (entityMetadata == null) {
				if (!StringUtils.equals(formMetadata.getId(), formMetadata.getEntityId())) {
					String entityId = formMetadata.getEntityId();
					entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
				}
			}
			if (entityMetadata == null) {
				return null;
			}

			// 准备formMeta
			MetadataSerializer serF = new MetadataSerializer(formMetadata.getModelType());
			DomainModelBinder binderF = (DomainModelBinder) serF.getBinder();
			binderF.setLCId(RequestContext.get().getLang().toString());
			binderF.setWriteInheritFlag(true);
			Map<String, Object> formData = serF.serializeToMap(formMetadata);
			List<Map<String, Object>> formItems = (List<Map<String, Object>>) formData.get(ITEMS);

			// 准备entityMeta
			MetadataSerializer serE = new MetadataSerializer(formMetadata.getModelType());
			DomainModelBinder binderE = (DomainModelBinder) serE.getBinder();
			binderE.setLCId(RequestContext.get().getLang().toString());
			binderE.setWriteInheritFlag(true);
			Map<String, Object> entityData = serE.serializeToMap(entityMetadata);
			List<Map<String, Object>> entityItems = (List<Map<String, Object>>) entityData.get(ITEMS);

			// 调用列表设计器插件生成
			BillListCDWDesignerPlugin plugin = new BillListCDWDesignerPlugin();
			// The list designer plugin works against this view without its plugins, and builds
			// list metadata of the given kind from the entity items.
			plugin.setViewNoModelListener(this.getView().getViewNoPlugin(this.getView().getPageId()));
			Map<String, Object> tMap = plugin.loadData(null, entityItems, propertyName, null,
					RequestContext.get().getLang().toString());

			// 返回结果
			if (tMap != null && tMap.get(META_TYPE_FORM) != null) {
				Map<String, Object> generatedFormMeta = (Map<String, Object>) tMap.get(META_TYPE_FORM);
				List<Map<String, Object>> generatedItems = (List<Map<String, Object>>) generatedFormMeta.get(ITEMS);
				if (generatedItems != null && !generatedItems.isEmpty()) {
					// 保存生成的列表元数据，用于在保存时合并到完整的formmeta中
					String cacheKey = "ListMeta".equals(propertyName) ? GENERATED_LIST_META_CACHE
							: GENERATED_MOB_LIST_META_CACHE;
					this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(generatedFormMeta));
					return generatedItems;
				}
			}
		} catch (Exception e) {
			// Any failure is logged and yields null. The caller then leaves its container without
			// children.
			log.error("Failed to generate metadata for " + propertyName, e);
		}
		return null;
	}

	/**
	 * 生成MobMeta items的通用方法
	 * @return 生成的items列表，如果生成失败返回null
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> generateMobFormMetaItems() {
		try {
			FormMetadata formMetadata = (FormMetadata) this.getFormMetadata();
			EntityMetadata entityMetadata = this.getEntityMetadata();

			// 新增状态且基于标准表单开发的序列化entity为空
			if (entityMetadata == null) {
				if (!StringUtils.equals(formMetadata.getId(), formMetadata.getEntityId())) {
					String entityId = formMetadata.getEntityId();
					entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
				}
			}
			if (entityMetadata == null) {
				return null;
			}

			// 准备formMeta
			MetadataSerializer serF = new MetadataSerializer(formMetadata.getModelType());
			DomainModelBinder binderF = (DomainModelBinder) serF.getBinder();
			binderF.setLCId(RequestContext.get().getLang().toString());
			binderF.setWriteInheritFlag(true);
			Map<String, Object> formData = serF.serializeToMap(formMetadata);
			List<Map<String, Object>> formItems = (List<Map<String, Object>>) formData.get(ITEMS);

			// 准备entityMeta
			MetadataSerializer serE = new MetadataSerializer(formMetadata.getModelType());
			DomainModelBinder binderE = (DomainModelBinder) serE.getBinder();
			binderE.setLCId(RequestContext.get().getLang().toString());
			binderE.setWriteInheritFlag(true);
			Map<String, Object> entityData = serE.serializeToMap(entityMetadata);
			List<Map<String, Object>> entityItems = (List<Map<String, Object>>) entityData.get(ITEMS);

			// 构建context: [formItems, entityItems]
			List<Object> context = new ArrayList<>(2);
			context.add(formItems);
			context.add(entityItems);

			// 调用MobBillDesignerPlugin生成
			MobBillDesignerPlugin plugin = new MobBillDesignerPlugin();
			plugin.setViewNoModelListener(this.getView().getViewNoPlugin(this.getView().getPageId()));
			Map<String, Object> tMap = plugin.loadData(null, context, "MobMeta", null,
					RequestContext.get().getLang().toString());

			// 返回结果
			if (tMap != null && tMap.get(META_TYPE_FORM) != null) {
				Map<String, Object> generatedFormMeta = (Map<String, Object>) tMap.get(META_TYPE_FORM);
				List<Map<String, Object>> generatedItems = (List<Map<String, Object>>) generatedFormMeta.get(ITEMS);
				if (generatedItems != null && !generatedItems.isEmpty()) {
					// 保存生成的移动端表单元数据，用于在保存时合并到完整的formmeta中
					this.getPageCache().put(GENERATED_MOB_META_CACHE,
							SerializationUtils.toJsonString(generatedFormMeta));
					return generatedItems;
				}
			}
		} catch (Exception e) {
			log.error("Failed to generate mobile form metadata", e);
		}
		return null;
	}

	/**
	 * 重写mergeMetadata方法，在保存时将生成的ListMeta、MobMeta和MobListMeta合并到完整的formmeta中
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	protected void mergeMetadata(Map<String, Object> metadata) {
		// 合并生成的列表元数据到完整的formmeta中
		mergeGeneratedMeta(metadata);

		// Runs after mergeGeneratedMeta, so any generated ListMeta, MobMeta or MobListMeta already
		// sits on the root item and receives its rules below. Every cached node id is matched
		// against form, list, mobile and mobile list items.
		String rulesStr = this.getPageCache().get(ENTITY_RULES_CACHEID);
		if (StringUtils.isNotBlank(rulesStr)) {
			Map<String, List<Map<String, Object>>> rulesCache = (Map<String, List<Map<String, Object>>>) SerializationUtils
					.fromJsonString(rulesStr, Map.class);
			if (rulesCache == null || rulesCache.isEmpty()) {
				return;
			}
			Set<String> itemIds = rulesCache.keySet();
			// Form items keep rules under whichever property they already use. An item that has
			// ClientRules gets the new list there, and any other item gets Rules.
			String key = "Rules";
			Map<String, Object> formmeta = (Map<String, Object>) metadata.get(META_TYPE_FORM);
			if (formmeta != null) {
				List<Map<String, Object>> items = (List<Map<String, Object>>) formmeta.get("Items");
				if (items == null || items.isEmpty()) {
					return;
				}
				Map<String, Object> mobListMeta = (Map<String, Object>) items.get(0).get("MobListMeta");
				Map<String, Object> listMeta = (Map<String, Object>) items.get(0).get("ListMeta");
				Map<String, Object> mobMeta = (Map<String, Object>) items.get(0).get("MobMeta");

				// 更新items列表中的规则数据
				for (Map<String, Object> item : items) {
					String itemId = item.get(META_ID).toString();
					if (itemIds.contains(itemId)) {
						List<Map<String, Object>> newRules = rulesCache.get(itemId);
						if (newRules != null) {
							key = "Rules";
							if (item.get(META_CLIENT_RULES) != null) {
								key = META_CLIENT_RULES;
							}
							item.put(key, newRules);
						}
					}
				}

				// 更新ListMeta中的规则数据
				if (listMeta != null) {
					List<Map<String, Object>> listItems = (List<Map<String, Object>>) listMeta.get(ITEMS);
					if (listItems != null && !listItems.isEmpty()) {
						for (Map<String, Object> listItem : listItems) {
							String itemId = listItem.get(META_ID).toString();
							if (itemIds.contains(itemId)) {
								List<Map<String, Object>> newRules = rulesCache.get(itemId);
								if (newRules != null) {
									listItem.put(META_CLIENT_RULES, newRules);
								}
							}
						}
						// 更新metadata中的listmeta对象
						Map<String, Object> listmetaRoot = (Map<String, Object>) metadata.get("listmeta");
						if (listmetaRoot != null) {
							listmetaRoot.put(ITEMS, listItems);
						}
					}
				}

				// 更新MobMeta中的规则数据
				if (mobMeta != null) {
					List<Map<String, Object>> mobItems = (List<Map<String, Object>>) mobMeta.get(ITEMS);
					if (mobItems != null && !mobItems.isEmpty()) {
						for (Map<String, Object> mobItem : mobItems) {
							String itemId = mobItem.get(META_ID).toString();
							// The mobile head's rules are filed under its Key, so they are looked
							// up by mobFormKey and applied to the item whose Id equals mobFormId.
							if (itemId.equals(this.getPageCache().get("mobFormId"))) {
								List<Map<String, Object>> newRules = rulesCache
										.get(this.getPageCache().get("mobFormKey"));
								if (newRules != null) {
									mobItem.put(META_RULES, newRules);
								}
							} else if (itemIds.contains(itemId)) {
								List<Map<String, Object>> newRules = rulesCache.get(itemId);
								if (newRules != null) {
									key = "Rules";
									if (mobItem.get(META_CLIENT_RULES) != null) {
										key = META_CLIENT_RULES;
									}
									mobItem.put(key, newRules);
								}
							}
						}
					}
				}

				// 更新MobListMeta中的规则数据
				if (mobListMeta != null) {
					List<Map<String, Object>> mobListItems = (List<Map<String, Object>>) mobListMeta.get(ITEMS);
					if (mobListItems != null && !mobListItems.isEmpty()) {
						for (Map<String, Object> mobListItem : mobListItems) {
							String itemId = mobListItem.get(META_ID).toString();
							if (itemIds.contains(itemId)) {
								List<Map<String, Object>> newRules = rulesCache.get(itemId);
								if (newRules != null) {
									mobListItem.put(META_CLIENT_RULES, newRules);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 将生成的ListMeta、MobMeta和MobListMeta合并到完整的formmeta中
	 * 只有在原始元数据缺失且用户确实在虚拟节点上进行了操作（产生了脏数据）时，才保存生成的元数据
	 */
	@SuppressWarnings("unchecked")
	private void mergeGeneratedMeta(Map<String, Object> metadata) {
		// Generated metadata that received rules is written into the root item and the matching
		// lower-case top-level key. Generated but untouched metadata is removed from both.
		// Metadata that existed originally is left alone.
		Map<String, Object> formmeta = (Map<String, Object>) metadata.get(META_TYPE_FORM);
		if (formmeta == null) {
			return;
		}

		List<Map<String, Object>> items = (List<Map<String, Object>>) formmeta.get("Items");
		if (items == null || items.isEmpty()) {
			return;
		}

		Map<String, Object> rootItem = items.get(0);

		// 处理ListMeta
		boolean listMetaMissing = "true".equals(this.getPageCache().get(ORIGINAL_LIST_META_MISSING));
		if (listMetaMissing) {
			if ("true".equals(this.getPageCache().get(DIRTY_LIST_META))) {
				Map<String, Object> listMetaMap = generateMetaMapForSave("ListMeta");
				if (listMetaMap != null) {
					rootItem.put(LIST_META, listMetaMap);
					metadata.put("listmeta", listMetaMap);
				}
			} else {
				rootItem.remove(LIST_META);
				metadata.remove("listmeta");
			}
		}

		// 处理MobMeta
		boolean mobMetaMissing = "true".equals(this.getPageCache().get(ORIGINAL_MOB_META_MISSING));
		if (mobMetaMissing) {
			if ("true".equals(this.getPageCache().get(DIRTY_MOB_META))) {
				Map<String, Object> mobMetaMap = generateMetaMapForSave("MobMeta");
				if (mobMetaMap != null) {
					rootItem.put("MobMeta", mobMetaMap);
					metadata.put("mobmeta", mobMetaMap);
				}
			} else {
				rootItem.remove("MobMeta");
				metadata.remove("mobmeta");
			}
		}

		// 处理MobListMeta
		boolean mobListMetaMissing = "true".equals(this.getPageCache().get(ORIGINAL_MOB_LIST_META_MISSING));
		if (mobListMetaMissing) {
			if ("true".equals(this.getPageCache().get(DIRTY_MOB_LIST_META))) {
				Map<String, Object> mobListMetaMap = generateMetaMapForSave("MobListMeta");
				if (mobListMetaMap != null) {
					rootItem.put("MobListMeta", mobListMetaMap);
					metadata.put("moblistmeta", mobListMetaMap);
				}
			} else {
				rootItem.remove("MobListMeta");
				metadata.remove("moblistmeta");
			}
		}
	}

	/**
	 * 生成用于保存的元数据Map
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> generateMetaMapForSave(String propertyName) {
		// Prefers the generated map cached while the tree was built. Only when that is gone does
		// it regenerate, and it then reads the result back from the cache. Unknown names yield
		// null.
		String cacheKey;
		switch (propertyName) {
		case LIST_META:
			cacheKey = GENERATED_LIST_META_CACHE;
			break;
		case "MobMeta":
			cacheKey = GENERATED_MOB_META_CACHE;
			break;
		case "MobListMeta":
			cacheKey = GENERATED_MOB_LIST_META_CACHE;
			break;
		default:
			return null;
		}

		String cached = this.getPageCache().get(cacheKey);
		if (StringUtils.isNotBlank(cached)) {
			return (Map<String, Object>) SerializationUtils.fromJsonString(cached, Map.class);
		}

		// 如果缓存中没有，需要先生成
		if ("MobMeta".equals(propertyName)) {
			List<Map<String, Object>> mobItems = generateMobFormMetaItems();
			if (mobItems != null) {
				String mobCached = this.getPageCache().get(GENERATED_MOB_META_CACHE);
				if (StringUtils.isNotBlank(mobCached)) {
					return (Map<String, Object>) SerializationUtils.fromJsonString(mobCached, Map.class);
				}
			}
		} else {
			List<Map<String, Object>> listItems = generateListMetaItems(propertyName);
			if (listItems != null) {
				String listCached = this.getPageCache().get(cacheKey);
				if (StringUtils.isNotBlank(listCached)) {
					return (Map<String, Object>) SerializationUtils.fromJsonString(listCached, Map.class);
				}
			}
		}

		return null;
	}
}
