/*
 * Builds and maintains a grid of the layout forms that hang off the current entity, and launches
 * work on those rows. On new data, refresh, search or a child dialog closing,
 * initLayoutEntryEntity gets candidate form ids from getExtFormIds, drops the current form, and
 * queries their details with the cached search text. refreshEntryGrid then rewrites the tree grid
 * and links child rows to parent rows. Grid operations, hyperlinks and the new/extend buttons open
 * preview, hierarchy, designer or guide forms, and each edit path first passes checkOperateEnable.
 * The page cache carries the search text and the ids that the enable/forbid confirm callback
 * needs.
 */
package kd.bos.custom.designer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.custom.devportal.util.CustDevportalModelTypes;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.devportal.business.page.PageRebuild;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.common.util.LightExtUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.domainmodel.PageType;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Style;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;

/**
 * @Description: 页面布局标签页界面插件
 */
public class CusDevPageLayoutPlugin extends AbstractFormPlugin
	implements HyperLinkClickListener, SearchEnterListener {

	private static final Log log = LogFactory.getLog(CusDevPageLayoutPlugin.class);
	/**
	 * Keys shared by the result maps built in initLayoutEntryEntity and the grid row properties;
	 * refreshEntryGrid copies each map value into the row property of the same name, so both sides
	 * must keep matching keys.
	 */
	private static final String NAME = "name";
	private static final String FORMID = "formid";
	private static final String TERMINAL = "terminal";
	private static final String ISV = "isv";
	private static final String ENABLE_STATUS = "enablestatus";
	private static final String ENTITYID = "entityid";
	private static final String TYPE = "type";
	private static final String PID = "pid";
	private static final String MASTERID = "masterid";
	private static final String BIZAPPID = "bizappid";
	private static final String APPNAME = "appname";
	private static final String APPNUMBER = "appnumber";
	private static final String PAGE_NUMBER = "pagenumber";

	private static final String BTN_REFRESH = "refresh";
	private static final String OP_VIEWINHERITTREE = "viewinherittree";
	private static final String OP_PREVIEW = "previewlayout";
	private static final String NEW_LAYOUT = "newlayout";
	private static final String EXT_LAYOUT = "extlayout";
	private static final String ENTRY_ENTITY = "treeentryentity";
	private static final String SEARCHAP = "searchap";
	/**
	 * Page cache key for the last search text, so refreshes and dialog callbacks keep the same
	 * filter until a new search replaces it; a blank search removes the filter.
	 */
	private static final String CACHE_SEARCHVALUE = "cache_searchvalue";

	private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
	/**
	 * Page cache keys that the enable/forbid confirm handler reads and then removes once the
	 * change is saved.
	 */
	private static final String KEY_BIZUNITID = "bizunitid";
	private static final String KEY_BIZFORMID = "bizformid";
	private static final String KEY_MASTERID = "masterid";
	private static final String KEY_BIZENTITYID = "bizentityid";
	private static final String FORBIDDEN_FORM_CALLBACK = "forbiddenFormCallBack";
	private static final String ENABLEFORMCALLBACK = "enableFormCallBack";
	private static final String BOS_CUSTOM_DEVPORTAL_PLUGIN = "bos-custom-devportal-plugin";
	private static final String BOS_DEVPORTAL_BIZPAGELIST = "bos_devportal_bizpagelist";


	/**
	 * Operation keys that checkOperateEnable refuses in the production environment.
	 */
	private static List<String> editOp = new ArrayList<>(10);
	/**
	 * Operation keys that checkOperateEnable refuses when the light-extension rule applies; they
	 * are the same keys as editOp, but under a different environment condition.
	 */
	private static final Set<String> lightExt = new HashSet<>(15);

	static {
		editOp.add(NEW_LAYOUT);
		editOp.add(EXT_LAYOUT);
		lightExt.add(NEW_LAYOUT);
		lightExt.add(EXT_LAYOUT);
	}

	@Override
	public void initialize() {
		super.initialize();
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
		entryGrid.addPackageDataListener(pkEvent ->{
		});
	}

	@Override
	public void registerListener(EventObject e) {
		// Routes grid hyperlink clicks to hyperLinkClick, the three buttons to click, and Enter in
		// the search box to search.
		EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
		entryGrid.addHyperClickListener(this);
		this.addClickListeners(new String[]{NEW_LAYOUT, EXT_LAYOUT, BTN_REFRESH});

		Search search = this.getControl(SEARCHAP);
		search.addEnterListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Both custom params must be supplied by whoever opens this page; if either is blank the
		// grid stays empty and only an error notification is shown.
		String formId = getCurrentFormId();
		String entityId = getCurrentEntityId();
		if (StringUtils.isBlank(formId) || StringUtils.isBlank(entityId)) {
			this.getView().showErrorNotification(ResManager.loadKDString("参数异常。",
				"CusDevPageLayoutPlugin_0", BOS_CUSTOM_DEVPORTAL_PLUGIN));
			return;
		}
		// 把布局扩展表单添加到列表中
		initLayoutEntryEntity(formId);
	}

	private String getCurrentFormId() {
		return (String)this.getView().getFormShowParameter().getCustomParam("formId");
	}

	private String getCurrentEntityId() {
		return (String)this.getView().getFormShowParameter().getCustomParam("entityId");
	}

	/**
	 * Returns the entity this page derives from: when the current entity's design row has ftype
	 * "2" the result is its fmasterid, otherwise, including when no row is found, it is the
	 * current id. Example: entity E with ftype "2" and master M gives M; with ftype "1" it gives
	 * E.
	 */
	private String getOriginEntityId() {
		String currentEntityId = getCurrentEntityId();
		SqlBuilder sqlBuilder = new SqlBuilder();
		String sql = "select ftype,fmasterid from t_meta_entitydesign where fid = ?";
		sqlBuilder.append(sql, new Object[] { new SqlParameter(":fid", 12 ,currentEntityId) });
		return  DB.query(DBRoute.meta, sqlBuilder, rs -> {
			String originEntityId = currentEntityId;
			if (rs.next()) {
				String pageType = rs.getString("ftype");
				String masterId = rs.getString("fmasterid");
				if("2".equals(pageType)) {
					originEntityId = masterId;
				}
			}
			return originEntityId ;
		});
	}

	/**
	 * Reloads the grid: it collects the related layout form ids, removes the page's own form,
	 * fetches number, model type, ISV, status, parent and app for the rest in the current
	 * language, and hands the rows to refreshEntryGrid.
	 */
	private void initLayoutEntryEntity(String currentFormId) {
		// 获取实体对应的扩展表单
		String entityId = getCurrentEntityId();
		List<String> formIds = getExtFormIds(entityId);

		// 去掉当前表单
		formIds.remove(currentFormId);
		List<Map<String, Object>> list = null;
		// With no other forms left the query is skipped, and the empty list still clears the old
		// rows in refreshEntryGrid.
		if(formIds.isEmpty()) {
			list = Collections.emptyList();
		}else{
			// 根据搜索框查询表单
			String searchValue = this.getPageCache().get(CACHE_SEARCHVALUE);
			SqlBuilder builder = new SqlBuilder();
			// The left join on the language table keeps forms that have no translation for the
			// current locale; their null name becomes "" further down.
			builder.append(
				"select t1.fnumber as number,t1.fmodeltype as modeltype,t1.fid as formid,t1.fentityid as entityid,t1.ftype as type,"
					+ "t1.fisv as isv,t1.fenabled as enablestatus,t2.fname as name,t1.fparentid as pid,t1.fmasterid as masterid,t1.fbizappid as bizappid "
					+ "from t_meta_formdesign t1 " + "left join t_meta_formdesign_l t2 "
					+ "on t1.fid=t2.fid and t2.flocaleid = ? where ", new Object[] {
					 new SqlParameter(":flocaleid", 12, Lang.get().toString()) })
				.appendIn("t1.fid", formIds.toArray());
			// The parentheses keep the OR inside the search condition, so the fid IN filter still
			// applies to both matches. Example: searching "abc" matches any number or localized
			// name that contains "abc".
			if (StringUtils.isNotBlank(searchValue)) {
				builder.append(" and (t1.fnumber like ? ", new Object[] {
						new SqlParameter(":fnumber", 12, "%" + searchValue + "%") })
					.append(" or t2.fname like ?) ", new Object[] { new SqlParameter(":fname", 12, "%" + searchValue + "%") });
			}
			// Most recently modified first; this order becomes the grid row order, so a parent row
			// can come after its children.
			builder.append(" ORDER BY t1.fmodifydate desc");
			list = DB.query(DBRoute.meta, builder, rs -> {
				List<Map<String, Object>> temp = new ArrayList<>(10);
				while (rs.next()) {
					Map<String, Object> map = new HashMap<>(20);
					map.put(PAGE_NUMBER, rs.getString("number"));
					map.put(TERMINAL, getTerminalByModelType(rs.getString("modeltype")));
					String formId = rs.getString("formid");
					map.put(FORMID, formId);
					map.put(ISV, rs.getString("isv"));
					map.put(ENTITYID, rs.getString("entityid"));
					map.put(TYPE, rs.getString("type"));
					map.put(ENABLE_STATUS, rs.getString("enablestatus"));
					String name = rs.getString("name");
					if (StringUtils.isBlank(name))
						name = "";
					map.put(NAME, name);
					map.put(PID, rs.getString("pid"));
					map.put(MASTERID, rs.getString("masterid"));
					map.put(BIZAPPID, rs.getString("bizappid"));
					temp.add(map);
				}
				return temp;
			});
		}
		refreshEntryGrid(list);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Only the enable and forbid confirmations are handled; other callback ids are ignored.
		if (ENABLEFORMCALLBACK.equals(messageBoxClosedEvent.getCallBackId())
			|| FORBIDDEN_FORM_CALLBACK.equals(messageBoxClosedEvent.getCallBackId())) {
			handleEnableOrForbiddenFormConfirmCallBack(messageBoxClosedEvent);
		}

	}

	/**
	 * Acts only on Yes. It loads the form and entity metadata by the cached ids, sets the same
	 * enabled flag on both, saves them, rebuilds runtime metadata for the cached master id, logs
	 * the change, clears the cache keys, shows the result and reloads the grid.
	 */
	private void handleEnableOrForbiddenFormConfirmCallBack(MessageBoxClosedEvent event){
		if (MessageBoxResult.Yes.equals(event.getResult())) {
			String bizFormId = this.getPageCache().get(KEY_BIZFORMID);
			String bizMasterId = this.getPageCache().get(KEY_MASTERID);
			String bizEntityId = this.getPageCache().get(KEY_BIZENTITYID);
			DynamicObject formObject = BusinessDataServiceHelper.loadSingle(bizFormId, "bos_formmeta");
			DynamicObject entityObject = BusinessDataServiceHelper.loadSingle(bizEntityId, "bos_entitymeta");
			// The current time in milliseconds makes the version value change on every save.
			formObject.set("version", System.currentTimeMillis());
			if (ENABLEFORMCALLBACK.equals(event.getCallBackId())) {
				formObject.set("enabled", true);
				entityObject.set("enabled", true);

			}else if(FORBIDDEN_FORM_CALLBACK.equals(event.getCallBackId())){
				formObject.set("enabled", false);
				entityObject.set("enabled", false);
			}
			SaveServiceHelper.update(formObject);
			SaveServiceHelper.update(entityObject);

			// rebuild meta data
			clearAndRebuildSubMetadata(bizMasterId);

			// write log
			String formNumber = formObject.getString("number");
			this.writeLog(bizFormId, formNumber, MetaLogType.PageEnable.getValue());
			// Clearing the keys stops a later confirmation from acting on ids left over from this
			// one.
			this.getPageCache().remove(KEY_BIZFORMID);
			this.getPageCache().remove(KEY_MASTERID);
			this.getPageCache().remove(KEY_BIZENTITYID);
			// 提示文案
			if (ENABLEFORMCALLBACK.equals(event.getCallBackId())) {
				this.getView().showMessage(ResManager.loadKDString("表单已启用成功。", "CusDevPageLayoutPlugin_3",
					BOS_CUSTOM_DEVPORTAL_PLUGIN));
			} else if (FORBIDDEN_FORM_CALLBACK.equals(event.getCallBackId())) {
				this.getView().showMessage(ResManager.loadKDString("表单禁用成功。", "CusDevPageLayoutPlugin_4",
					BOS_CUSTOM_DEVPORTAL_PLUGIN));
			}
			// Reloading lets the grid show the new enable status.
			initLayoutEntryEntity(this.getCurrentFormId());
		}
	}

	/**
	 * A blank id does nothing. A failed synchronous rebuild is logged and shown, but the
	 * asynchronous page rebuild is still queued afterwards.
	 */
	private void clearAndRebuildSubMetadata(String formId) {
		if (StringUtils.isBlank(formId)) {
			return;
		}
		try {
			MetadataDao.rebuildRuntimeMetaById(formId);
		} catch (Exception e) {
			log.error(String.format("rebuild formId:%s error", formId), e);
			this.getView().showErrorNotification(e.getMessage());
		}
		// The RequestContext is captured here and passed into the task, because the task runs on
		// PageRebuild's executor rather than on the request thread.
		PageRebuild.es.execute(new PageRebuild(RequestContext.get(), Collections.singletonList(formId)));
	}

	/**
	 * Each log entry gets a new global id. A failure is only logged, so an enable or forbid that
	 * has already been saved stays in place.
	 */
	private void writeLog(String formId, String formNumber, int type) {
		try {
			long fid = DB.genGlobalLongId();
			MetadataLogService logService =
				(MetadataLogService)ServiceFactory.getService(MetadataLogService.class);
			logService.addMetaLog(formId, formNumber, type, fid, MetaType.Form.getValue());
		} catch (Exception e) {
			log.error(
				"保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only Donothing operations are inspected; every other operation passes through unchanged.
		if (args.getSource() instanceof Donothing) {
			Donothing op = (Donothing)args.getSource();
			String key = op.getOperateKey();
			EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
			int[] rows = entryGrid.getEntryState().getSelectedRows();
			// With no selected row the operation is left to run as it is, neither cancelled nor
			// handled here.
			if (rows == null || rows.length <= 0) {
				return;
			}
			// When several rows are selected only the first one is used.
			int row = rows[0];
			DynamicObject data = (DynamicObject)this.getModel().getEntryRowEntity(ENTRY_ENTITY, row);

			// 生产环境不允许编辑布局
			boolean enableOperate = checkOperateEnable(key, data.getString(FORMID));
			if (!enableOperate) {
				args.setCancel(true);
				return;
			}

			// Only preview and inheritance-tree view are handled here; other allowed keys continue
			// as normal.
			switch (key) {
				case OP_PREVIEW:
					preview(data);
					break;
				case OP_VIEWINHERITTREE:
					ViewInheritTree(data);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * True when the row's isv value equals the id of the current developer from ISVService.
	 */
	private boolean checkIsv(DynamicObject data){
		String isv = data.getString(ISV);
		String currentIsv = ISVService.getISVInfo().getId();
		return StringUtils.equals(isv, currentIsv);
	}

	/**
	 * Checks run in order: an editOp key in production is refused first; then a lightExt key is
	 * refused when isProductEnvIgnoreKingDeeIsv is false and the form counts as light-extended.
	 * Example: previewlayout is in neither set, so it always returns true.
	 */
	private boolean checkOperateEnable(String operateKey, String formId) {
		if (editOp.contains(operateKey) && EnvTypeHelper.isProductEnv()) {
			String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。", "CusDevPageLayoutPlugin_5", BOS_CUSTOM_DEVPORTAL_PLUGIN);
			this.getView().showErrorNotification(errorMsg);
			return false;
		}

		// 轻量定制之开发环境，不允许编辑原生表单，轻量化开发环境除外
		if (lightExt.contains(operateKey) && !EnvTypeHelper.isProductEnvIgnoreKingDeeIsv() && LightExtUtil.isLightExt(formId)) {
			this.getView().showErrorNotification(LightExtUtil.getTipsInDev());
			return false;
		}
		return true;
	}

	private void ViewInheritTree(DynamicObject data) {
		String formId = data.getString(FORMID);
		DynamicObject formObj = (DynamicObject)BusinessDataServiceHelper
			.loadSingle(formId, "bos_formmeta");
		// The row may be stale, so the form is reloaded to make sure it still exists before the
		// hierarchy dialog opens.
		if (formObj == null) {
			this.getView().showTipNotification(
				ResManager.loadKDString("页面已不存在，请刷新重试。", "CusDevPageLayoutPlugin_1",
					BOS_CUSTOM_DEVPORTAL_PLUGIN));
			return;
		}
		FormShowParameter showInheritparameter = new FormShowParameter();
		showInheritparameter.getOpenStyle().setShowType(ShowType.Modal);
		showInheritparameter.setFormId("bos_cdp_hierarchy");
		showInheritparameter.setCustomParam(FORMID, formId);
		CloseCallBack inheritCallBack =
			new CloseCallBack(this, "viewPageInheritTree_close");
		showInheritparameter.setCloseCallBack(inheritCallBack);
		getView().showForm(showInheritparameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// Without return data the method returns before the reload at the end, so closing a dialog
		// without a result leaves the grid as it was.
		if (event.getReturnData() == null) {
			return;
		}
		String focusId = "";
		// Return data is expected to be a Map for every action handled here; any other type fails
		// this cast.
		Map<String, Object> map = (Map<String, Object>)event.getReturnData();
		String message = "";
		switch (event.getActionId()) {
			case "pageDeleteCallBack":
				// The delete inputs come from page cache keys such as formId and bizUnitId, which
				// the code that opened the delete dialog must have stored; isCollection is true
				// only for the exact string "true".
				if (null != map && "ok".equals(map.get("btn"))) {
					String formId = this.getPageCache().get("formId");
					String bizUnitId = this.getPageCache().get("bizUnitId");
					String collection = this.getPageCache().get("isCollection");
					boolean isCollection = "true".equals(collection) ? true : false;
					String bizAppId = this.getPageCache().get("bizAppId");
					String type = this.getPageCache().get("type");
					/**
					 *删除页面
					 */
					Map<String, Object> result = DevportalUtil.deletePage(formId, bizUnitId,
						isCollection, bizAppId, type, "PAGE_TYPE", "bos_formmeta");
					message = (String)result.get("message");
					// The result map must carry a Boolean under "success", because a null value
					// would fail when unboxed.
					if ((boolean)result.get("success")) {
						this.getView().showSuccessNotification(message);
					} else {
						this.getView().showErrorNotification(message);
					}
				}
				break;

			case "viewPageInheritTree_close":
				if (event.getReturnData() != null) {
					this.handleViewPageInheritTreeCallBack(event);
				}
				break;
            // Create and extend need no handling of their own; the reload after the switch picks
            // up the layout that was just added.
            case "createLayoutCallBack":
				break;
            case "extendLayoutCallBack":
				break;
		}
		initLayoutEntryEntity(getCurrentFormId());
	}

	/**
	 * Converts the page id picked in the hierarchy dialog into its form number, because the
	 * designer is opened by number.
	 */
	private void handleViewPageInheritTreeCallBack(ClosedCallBackEvent e) {
		Map<String, Object> returnData = (Map<String, Object>)e.getReturnData();
		String bizPageId = (String)returnData.get("bizpageid");
		String selectPageNumber = MetadataDao.getNumberById(bizPageId);
		CusDevDesignerUtils.openDesigner(getView(), selectPageNumber);
	}

	/**
	 * There are three cases. A CardModel form is shown directly through a client showForm action.
	 * A form with devType "2" is previewed under its master form's caption and root key. Any other
	 * form uses the row's name and number. The last two open the modal preview form.
	 */
	private void preview(DynamicObject data) {
		if (data != null) {
			Map<String, Object> map = new HashMap<>();
			String tag = "1";
			/* 页面真实的formid */
			String formNumber = data.getString(PAGE_NUMBER);
			String formId = data.getString(FORMID);
			if (StringUtils.isBlank(formNumber) || (StringUtils.isBlank(formId))) {
				return;
			}
			FormMetadata meta =
				(FormMetadata)MetadataDao.readMeta(formId, MetaCategory.Form);
			String devType = meta.getDevType();
			String modelType = meta.getModelType();
			if ("CardModel".equals(modelType)) {
				Map<String, Object> config = new HashMap<>(16);
				config.put("type", "cardform");
				config.put("formId", formNumber);
				config.put("appId", BizAppServiceHelp.getAppIdByFormNum(formNumber));
				config.put("pageId", this.getView().getPageId());
				config.put("language", meta.getRootAp().getLanguage());
				// Width and height are only put into the config when they are set on the root
				// control.
				if (meta.getRootAp().getWidth() != null) {
					config.put("width", meta.getRootAp().getWidth().toString());
				}
				if (meta.getRootAp().getHeight() != null) {
					config.put("height", meta.getRootAp().getHeight().toString());
				}
				config.put("backgroundColor", meta.getRootAp().getBackColor());
				Style style = meta.getRootAp().getStyle();
				if (style != null) {
					config.put("style", style.getStyle());
				}
				String mobDomainUrl = UrlService.getMobileDomainContextUrl();
				config.put("ajaxUrl", mobDomainUrl);
				IClientViewProxy clientViewProxy =
					(IClientViewProxy)this.getView().getService(IClientViewProxy.class);
				clientViewProxy.addAction("showForm", config);
				return;
			}
			// For an extension form the master's number is used, so the preview title and key come
			// from the runtime cache of the master form.
			if ("2".equals(devType) || ("1".equals(devType) && "2".equals(tag))) {
				String masterId = meta.getMasterId();
				formNumber = MetadataDao.getNumberById(masterId);
				FormConfig formConfig = FormMetadataCache.getFormConfig(formNumber);
				FormRoot formRoot = FormMetadataCache.getRootControl(formNumber);
				String name = data.getString(NAME);
				String number = data.getString(PAGE_NUMBER);
				// If either cache lookup returns null, the row's own name and number stay in use.
				if (formConfig != null && formRoot != null) {
					name = formConfig.getCaption().getLocaleValue();
					number = formRoot.getKey();
				}
				map.put("formname", name);
				map.put("formnumber", number);
			} else {
				map.put("formname", data.getString(NAME));
				map.put("formnumber", data.getString(PAGE_NUMBER));
			}
			map.put("devtype", devType);
			map.put(FORMID, data.getString(FORMID));
			// A bill or base model whose id differs from its entity id is a separate layout, so it
			// is previewed as "PCLayout". Example: form F on entity E gets "PCLayout", while the
			// form whose id equals E keeps "BillFormModel".
			if (("BillFormModel".equals(modelType)
				|| "BaseFormModel".equals(modelType))
				&& !StringUtils.equals(meta.getId(), meta.getEntityId())) {
				modelType = "PCLayout";
			}
			map.put("modeltype", modelType);
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bos_devp_pagepreview");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParams(map);
			parameter.setCaption(ResManager.loadKDString("预览与调试", "CusDevPageLayoutPlugin_19",
				BOS_CUSTOM_DEVPORTAL_PLUGIN));
			this.getView().showForm(parameter);
		}
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control)evt.getSource()).getKey();
		// No row applies to a toolbar button, so an empty form id is passed; refresh is in neither
		// restricted set, so it is always allowed.
		boolean enableOperate = checkOperateEnable(key, "");
		if (!enableOperate) {
			return;
		}
		switch (key) {
			case NEW_LAYOUT:
				gotoCreateEntrance();
				break;
			case EXT_LAYOUT:
				gotoExtendEntrance();
				break;
			case BTN_REFRESH:
				initLayoutEntryEntity(getCurrentFormId());
				break;
			default:
				break;
		}
	}

	/**
	 * Checks run in order: page permission, ownership of the app by the current developer, that
	 * the app exists, and that its type is "2", an extension app. Only then does it open the
	 * extension guide with both the original app and the extension app.
	 */
	private void gotoExtendEntrance() {
		boolean hasPermission = AppUtils.checkPagePermission(BOS_DEVPORTAL_BIZPAGELIST, "4715a0df000000ac");
		if (!hasPermission) {
			this.getView().showMessage(
				ResManager.getKDString("CusDevPageLayoutPlugin_6", BOS_CUSTOM_DEVPORTAL_PLUGIN));
			return;
		}
		// The origin entity is passed so the guide extends the base entity rather than an
		// extension of it.
		String entityId = getOriginEntityId();
		String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizAppId");
		boolean isOwner = AppUtils.checkResourceBelongsToCurDeveloper(bizAppId);
		if (!isOwner) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前应用不属于当前开发商，禁止扩展。",
					"CusDevPageLayoutPlugin_21", BOS_CUSTOM_DEVPORTAL_PLUGIN));
			return;
		}

		DynamicObject app = BusinessDataServiceHelper.loadSingle(bizAppId, BOS_DEVPORTAL_BIZAPP, "type, masterid");
		if (app == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("应用不存在，请刷新页面。",
					"CusDevPageLayoutPlugin_22", BOS_CUSTOM_DEVPORTAL_PLUGIN));
			return;
		}
		//不是扩展应用
		boolean isExtApp = "2".equals(app.getString("type"));
		if(!isExtApp){
			this.getView().showTipNotification(
					ResManager.loadKDString("当前应用不是扩展应用，禁止扩展。",
							"CusDevPageLayoutPlugin_23", BOS_CUSTOM_DEVPORTAL_PLUGIN));
			return;
		}
		// An extension app's masterid is the app it extends; the guide receives that id as
		// bizAppId and the current app id as bizExtAppId.
		String originAppId = app.getString("masterid");
		FormShowParameter showExtendParameter = new FormShowParameter();
		showExtendParameter.getOpenStyle().setShowType(ShowType.Modal);
		showExtendParameter.setFormId("bos_cusdev_extguide");
		showExtendParameter.setCustomParam("bizAppId", originAppId);
		showExtendParameter.setCustomParam("bizExtAppId", bizAppId);
		showExtendParameter.setCustomParam("entityId", entityId);
		showExtendParameter.setCustomParam("pageType", PageType.LayOut.getValue());
		CloseCallBack extendCallBack = new CloseCallBack(this, "extendLayoutCallBack");
		showExtendParameter.setCloseCallBack(extendCallBack);
		getView().showForm(showExtendParameter);
	}

	/**
	 * After a permission check it opens the create-entrance dialog. The function group comes from
	 * the custom params, or else from the app's MainPage packet, and the source app is the master
	 * app when the app's devType is "2".
	 */
	private void gotoCreateEntrance() {
		boolean hasPermission = AppUtils.checkPagePermission(BOS_DEVPORTAL_BIZPAGELIST, "47156aff000000ac");
		if (!hasPermission) {
			this.getView().showMessage(
					ResManager.getKDString("CusDevPageLayoutPlugin_7", BOS_CUSTOM_DEVPORTAL_PLUGIN));
			return;
		}

		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("bos_cdp_entrance");
		String entityId = getOriginEntityId();
		String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizAppId");
		String bizUnitId;
		bizUnitId = (String)this.getView().getFormShowParameter().getCustomParam("bizUnitId");
		if (StringUtils.isBlank(bizUnitId)) {
			// 获取首页分组，分配到首页分组
			String mainPageId = this.getMainPageId(bizAppId);
			// With no group given and no MainPage packet there is nowhere to file the new layout,
			// so creation stops.
			if (!StringUtils.isNotBlank(mainPageId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("表单所属应用不存在首页分组，请联系管理员。", "CusDevPageLayoutPlugin_2",
								BOS_CUSTOM_DEVPORTAL_PLUGIN));
				return;
			}
			bizUnitId = mainPageId;
		}
		// 找到应用的master id
		AppMetadata appMetadata =
				AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		String sourceAppId = bizAppId;
		if ("2".equals(appMetadata.getDevType())) {
			sourceAppId = appMetadata.getMasterId();
		}

		fsp.setCustomParam("app", sourceAppId);
		fsp.setCustomParam("bizExtAppId", bizAppId);
		fsp.setCustomParam("pageType", PageType.LayOut.getValue());
		fsp.setCustomParam(KEY_BIZUNITID, bizUnitId);
		// The same group id is passed under two parameter names, bizunitid and fungroup.
		fsp.setCustomParam("fungroup", bizUnitId);
		fsp.setCustomParam("entityId", entityId);
		String caption = ResManager.loadKDString("新建布局", "CusDevPageLayoutPlugin_20", BOS_CUSTOM_DEVPORTAL_PLUGIN);
		fsp.setCaption(caption);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCloseCallBack(new CloseCallBack(this, "createLayoutCallBack"));
		getView().showForm(fsp);
	}

	/**
	 * Returns the id of the first function packet numbered "MainPage", or "" when the app cannot
	 * be loaded or has no such packet.
	 */
	private String getMainPageId(String bizAppId) {
		AppMetadata appMetadata =
			AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
		String mainPageId = "";
		if (appMetadata != null) {
			for (AppFunctionPacketElement appFunctionPacket : appMetadata
				.getAppFunctionPackets()) {
				if ("MainPage".equals(appFunctionPacket.getNumber())) {
					mainPageId = appFunctionPacket.getId();
					break;
				}
			}
		}
		return mainPageId;
	}

	/**
	 * 根据modeltype判断终端类型（1：移动端，0：PC端）
	 */
	private String getTerminalByModelType(String modelType) {
		// A blank model type gives "", the three mobile model types give "1", and any other gives
		// "0"; for example "BillFormModel" gives "0".
		String terminal = "";
		if (StringUtils.isBlank(modelType)) {
			return terminal;
		}
		if ("MobUserGuideFormModel".equals(modelType)
			|| "MobileBillFormModel".equals(modelType)
			|| "MobileFormModel".equals(modelType)) {
			terminal = "1";
		} else {
			terminal = "0";
		}
		return terminal;
	}

	/**
	 * Clears the grid and creates one row per map in list order, then copies the fields and app
	 * name and number into each row. A second pass points each child's pid at the generated id of
	 * its parent's row, which lets the grid show a tree.
	 */
	private void refreshEntryGrid(List<Map<String, Object>> formList) {

		this.getModel().deleteEntryData(ENTRY_ENTITY);
		if (!formList.isEmpty()) {
			this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, formList.size());
			Set<String> bizAppIds = new HashSet<>(10);
			for (Map<String, Object> map : formList) {
				String bizAppId = (String)map.get(BIZAPPID);
				if (StringUtils.isNotBlank(bizAppId)) {
					bizAppIds.add(bizAppId);
				}
			}
			// Distinct app ids are loaded in one cache call rather than once per row; a null
			// result is replaced by an empty map so the lookups below still work.
			Map<Object, DynamicObject> appIdAndInfo = BusinessDataServiceHelper.loadFromCache(bizAppIds.toArray(), BOS_DEVPORTAL_BIZAPP);
			if(appIdAndInfo == null){
				appIdAndInfo = Collections.emptyMap();
			}
			// <pageId, rowNum>
			Map<String, Integer> formIdIndex = new HashMap<>(formList.size());
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
			for (int i = 0; i < formList.size(); i++) {
				Map val = (Map)formList.get(i);
				DynamicObject row = (DynamicObject)entryEntity.get(i);
				Object formId = val.get(FORMID);
				row.set(FORMID, formId);
				row.set(PAGE_NUMBER, val.get(PAGE_NUMBER));
				row.set(NAME, val.get(NAME));
				row.set(TERMINAL, val.get(TERMINAL));
				row.set(ISV, val.get(ISV));
				row.set(ENABLE_STATUS, val.get(ENABLE_STATUS));
				row.set(ENTITYID, val.get(ENTITYID));
				row.set(TYPE, val.get(TYPE));
				if(formId != null) {
					// Maps form id to row index for the parent pass; if a form id appears twice,
					// the later row wins.
					formIdIndex.put(formId.toString(), i);
				}
				DynamicObject app = appIdAndInfo.get(val.get(BIZAPPID));
				if(app != null){
					String appName = app.getString("name");
					String appNumber = app.getString("number");
					row.set(APPNAME, appName);
					row.set(APPNUMBER, appNumber);
				}
			}
			// 处理父子
			for (int i = 0; i < formList.size(); i++) {
				Map<String, Object> val = formList.get(i);
				String parentId = (String)val.get(PID);
				String masterId = (String)val.get(MASTERID);
				// Rows without a master id, or whose parent is not in the list, keep pid unset and
				// appear at the top level.
				if (StringUtils.isNotBlank(parentId) && StringUtils.isNotBlank(masterId)) {
					Integer parentIdIndex = formIdIndex.get(parentId);
					if(parentIdIndex != null) {
						DynamicObject row = (DynamicObject)entryEntity.get(parentIdIndex);
						if(row != null) {
							Long masterFormNum = row.getLong("id");
							DynamicObject currentRow = (DynamicObject) entryEntity.get(i);
							currentRow.set(PID, masterFormNum);
						}
					}
				}
			}
		}
			// Pushes the rebuilt rows to the client; this also runs for an empty list, so old rows
			// disappear.
			this.getView().updateView(ENTRY_ENTITY);
	}

	@Override
	public void afterBindData(EventObject e) {
		// Button visibility follows the app that owns the current form: new layout only for the
		// owning developer, extend only when that owner's app also has type "2".
		String formId = getCurrentFormId();
		String bizAppId = MetadataDao.getAppIdByFormId(formId);
		boolean isOwner = AppUtils.checkResourceBelongsToCurDeveloper(bizAppId);
		DynamicObject app = BusinessDataServiceHelper.loadSingle(bizAppId, BOS_DEVPORTAL_BIZAPP, "type, masterid");
		boolean isExtApp = app != null && "2".equals(app.getString("type"));
		boolean canExtendLayout = isOwner && isExtApp;

		this.getView().setVisible(isOwner, NEW_LAYOUT);
		this.getView().setVisible(canExtendLayout, EXT_LAYOUT);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		int rowIndex = event.getRowIndex();

		// The designer is opened by the clicked row's page number.
		String formNumber = (String)this.getModel().getValue(PAGE_NUMBER, rowIndex);

		CusDevDesignerUtils.openDesigner(getView(), formNumber);
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		// The text is cached before reloading so later reloads keep the filter; an empty text
		// removes it.
		this.getPageCache().put(CACHE_SEARCHVALUE, searchEnterEvent.getText());
		initLayoutEntryEntity(getCurrentFormId());

	}

	/**
	 * Three metadata queries. The first gets the entity's master if the entity is not a template.
	 * The second finds layout-type entities whose own id or master id is the entity or that
	 * master. The third returns the ids of layout-type forms bound to those entities.
	 */
	private List<String> getExtFormIds(String entityId ){
		ISVService.getISVInfo().getId();
		SqlBuilder entityBuilder = new SqlBuilder();
		entityBuilder.append("select fmasterid from t_meta_entitydesign where fistemplate='0' and fid=?",
				new Object[]{new SqlParameter(":fid", 12, entityId)});
		Set<String> masterIds = DB.query(DBRoute.meta, entityBuilder,  rs ->{
			Set<String> ids = new HashSet<>(10);
			while (rs.next()) {
				String masterId = rs.getString(1);
				if(StringUtils.isNotBlank(masterId)){
					ids.add(masterId);
				}
			}
			return ids;
		});
		// The entity's own id is always added, so its own extensions match even when it has no
		// master row. Example: entity E with master M gives {E, M}, which matches E, M and every
		// entity whose master is E or M.
		masterIds.add(entityId);
		List<String> formTypes = CustDevportalModelTypes.getModelTypesByType(PageType.LayOut.getValue());
		SqlBuilder entityBuilder2 = new SqlBuilder();
		entityBuilder2.append("select fid from t_meta_entitydesign where ")
				.appendIn("fmodeltype", formTypes.toArray())
				.append(" and (")
				.appendIn("fid", masterIds.toArray())
				.append(" or ")
				.appendIn("fmasterid", masterIds.toArray())
				.append(" )");

		Set<String> entityIds = DB.query(DBRoute.meta, entityBuilder2,  rs ->{
			Set<String> ids = new HashSet<>(10);
			while (rs.next()) {
				ids.add(rs.getString(1));
			}
			return ids;
		});
		//定制环境没有生产环境元数据时，取原始实体id
		if(entityIds.isEmpty()){
			entityIds.add(entityId);
		}
		SqlBuilder formBuilder = new SqlBuilder();
		formBuilder.append("select fid from t_meta_formdesign where ")
				.appendIn("fmodeltype", formTypes.toArray())
				.append(" and ")
				.appendIn("fentityid", entityIds.toArray())
				.append(" and fid != fentityid");

		return DB.query(DBRoute.meta, formBuilder,  rs ->{
			List<String> tempIds = new ArrayList<>(10);
			while (rs.next()) {
				tempIds.add(rs.getString("fid"));
			}
			return tempIds;
		});
	}


}
