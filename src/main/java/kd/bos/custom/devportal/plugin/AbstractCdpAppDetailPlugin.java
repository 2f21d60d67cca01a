/*
 * Base of the two plugins of the application detail page. It fills the function-group tree, lists
 * the pages of the focused group in the card entry and in the grid (same rows, same order, grid
 * fields prefixed "grid"), decides per row which page operations show, and re-reads a selected row
 * as a PageItem. It follows the older CusDevAppDetailPlugin, whose group rows became the tree. The plugins share their state through the page cache: the tree as JSON
 * (cacheTreeNode), the focused group (cacheFocusUnitId, "all" for the root), the page search text
 * (searchFormContent), the row to select (focusFormIndex), the view shown (currentEntryView) and
 * the DCS diff filter (diffFilterCloudNumber, diffFilterAppNumber).
 */
package kd.bos.custom.devportal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.common.extplugin.IBizPageListExtPlugin;
import kd.bos.devportal.common.extplugin.IPluginProxyUtil;
import kd.bos.devportal.common.extplugin.PluginProxyImpl;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.DevportalUtilProxy;
import kd.bos.devportal.util.IDevportalUtil;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.tree.TreeNode;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.PackageDataEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IFormDesignService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;

/**
 * 应用详情界面插件基类
 */
public abstract class AbstractCdpAppDetailPlugin extends AbstractFormPlugin implements EntryGridBindDataListener {

	private static final String BOS_CUSTOM_DEVPORTAL_PLUGIN = "bos-custom-devportal-plugin";
	private static final String KEY_BIZAPPID = "bizappid";
	private static final String CARD_ENTRY = "entryentity";
	private static final String GRID_ENTRY = "gridentryentity";
	/**
	 * The grid's fields are the card's fields with this prefix, as a form holds each field key once.
	 */
	private static final String GRID_PREFIX = "grid";
	private static final String TREE_VIEW = "treeviewap";
	/**
	 * Id of the tree's root node: every group of the application.
	 */
	private static final String ROOT_UNIT_ID = "all";
	private static final String CACHE_TREE_NODE = "cacheTreeNode";
	private static final String CACHE_FOCUS_UNIT_ID = "cacheFocusUnitId";
	private static final String FOCUS_FORM_INDEX = "focusFormIndex";
	private static final String SEARCH_FORM_CONTENT = "searchFormContent";
	private static final String CURRENT_ENTRY_VIEW = "currentEntryView";
	private static final String GRID_VIEW = "gridiconflex";
	private static final String DIFF_FILTER_CLOUD_NUMBER = "diffFilterCloudNumber";
	private static final String DIFF_FILTER_APP_NUMBER = "diffFilterAppNumber";
	private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
	private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";
	// entry row fields
	private static final String F_FORMID = "formid";
	private static final String F_ENTITYID = "entityid";
	private static final String F_NUMBER = "number";
	private static final String F_NAME = "name";
	private static final String F_MODELTYPE = "modeltype";
	private static final String F_BIZUNITID = "bizunitid";
	private static final String F_TYPE = "type";
	private static final String F_ISCOLLECTED = "iscollected";
	private static final String F_ISENABLE = "isenable";
	private static final String F_ISV = "isv";

	/**
	 * Operation keys refused in a production environment.
	 */
	protected static final Set<String> editOp = new HashSet<>(32);
	/**
	 * Operation keys refused for a light-extension form outside production.
	 */
	protected static final Set<String> lightExt = new HashSet<>(32);

	private static volatile IFormDesignService formDesignService;

	/**
	 * Helper whose deletePage removes a page.
	 */
	protected IDevportalUtil devportalUtil = new DevportalUtilProxy();
	private final IPluginProxyUtil pluginProxyUtil = new PluginProxyImpl();
	/**
	 * Created on first use, when a page designer is about to open.
	 */
	private PluginProxy<IBizPageListExtPlugin> extPluginPluginProxy;

	static {
		editOp.add("extobj");
		editOp.add("newobj");
		editOp.add("inheritobj");
		editOp.add("newlayout");
		editOp.add("newpage");
		editOp.add("newreport");
		editOp.add("newparam");
		editOp.add("newbizunit");
		editOp.add("editunit");
		editOp.add("deleteunit");
		editOp.add("extend");
		editOp.add("codemanage");
		editOp.add("enable");
		editOp.add("disable");
		editOp.add("movepage");
		editOp.add("copy");
		editOp.add("svndiff");
		editOp.add("svnlog");
		editOp.add("svnrevert");
		editOp.add("svndelete");
		editOp.add("svnlock");
		editOp.add("svnunlock");
		editOp.add("svnclean");
		editOp.add("commit");
		editOp.add("push");
		editOp.add("revert");
		editOp.add("pull");
		editOp.add("log");
		lightExt.add("exportpage");
		lightExt.add("svndiff");
		lightExt.add("svnlog");
		lightExt.add("svnrevert");
		lightExt.add("svndelete");
		lightExt.add("svnlock");
		lightExt.add("svnunlock");
		lightExt.add("svnclean");
		lightExt.add("commit");
		lightExt.add("push");
		lightExt.add("revert");
		lightExt.add("pull");
		lightExt.add("log");
		lightExt.add("enable");
		lightExt.add("disable");
		lightExt.add("lock");
		lightExt.add("unlock");
	}

	/**
	 * Fills the header, the group tree and the toolbar for the application of the show parameter,
	 * and focuses the group bizUnitId; a blank or unknown id focuses the root. An empty group that
	 * the user may not manage is left out of the tree.
	 */
	protected void fillStaticData(String bizUnitId) {
		String bizAppId = getBizAppId();
		if (StringUtils.isBlank(bizAppId)) {
			getView().showTipNotification(
					ResManager.loadKDString("请先创建业务应用。", "AbstractCdpAppDetailPlugin_0", BOS_CUSTOM_DEVPORTAL_PLUGIN));
			return;
		}
		DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BOS_DEVPORTAL_BIZAPP, "id,name,bizcloud.id");
		if (appObj == null) {
			getView().showErrorNotification(String.format(
					ResManager.loadKDString("业务应用不存在。应用 id：%s", "AbstractCdpAppDetailPlugin_1", BOS_CUSTOM_DEVPORTAL_PLUGIN), bizAppId));
			return;
		}
		DynamicObject cloudObj = BusinessDataServiceHelper.loadSingleFromCache(appObj.getString("bizcloud.id"),
				"bos_devportal_bizcloud", "id,name");
		getModel().setValue("cloudname", cloudObj == null ? "" : cloudObj.getLocaleString("name").toString());
		getModel().setValue("appname", appObj.getLocaleString("name").toString());

		boolean isOwner = AppUtils.checkResourceBelongsToCurDeveloper(bizAppId);
		boolean isExtApp = isExtApp(bizAppId);
		TreeNode root = buildUnitTree(bizAppId, isOwner, isExtApp);
		String focusUnitId = bizUnitId;
		if (StringUtils.isBlank(focusUnitId) || root.getTreeNode(focusUnitId) == null) {
			focusUnitId = ROOT_UNIT_ID;
		}
		getPageCache().put(CACHE_TREE_NODE, SerializationUtils.toJsonString(root));
		getPageCache().put(CACHE_FOCUS_UNIT_ID, focusUnitId);
		TreeView treeView = getView().getControl(TREE_VIEW);
		if (treeView != null) {
			treeView.deleteAllNodes();
			treeView.addNode(root);
			treeView.focusNodeWithoutChildren(root.getTreeNode(focusUnitId));
		}
		// Extending needs the owner of an extension app; creating needs the owner.
		getView().setVisible(isOwner && isExtApp, "extobj");
		getView().setVisible(isOwner, "newobj", "inheritobj", "newbizunit");
	}

	/**
	 * Root "all" with the groups under their parents (a group whose parent is not shown hangs
	 * under the root). A group the user may manage carries the edit and delete icons, and in git
	 * mode the code icon.
	 */
	private TreeNode buildUnitTree(String bizAppId, boolean isOwner, boolean isExtApp) {
		TreeNode root = new TreeNode("", ROOT_UNIT_ID,
				ResManager.loadKDString("全部", "AbstractCdpAppDetailPlugin_2", BOS_CUSTOM_DEVPORTAL_PLUGIN));
		root.setIsOpened(true);
		Map<String, Map<String, Object>> bizUnits = getBizUnits(bizAppId, true);
		// groups holding a page of this app
		Set<String> usedUnitIds = new HashSet<>();
		QFilter[] relFilters = new QFilter[]{new QFilter("bizapp", "=", bizAppId)};
		for (DynamicObject relation : QueryServiceHelper.query(BOS_DEVPORTAL_UNITRELFORM, "bizunit", relFilters)) {
			usedUnitIds.add(relation.getString("bizunit"));
		}
		Set<String> shownUnitIds = new HashSet<>();
		bizUnits.forEach((unitId, unit) -> {
			if (canManageUnit(unit, isOwner, isExtApp) || usedUnitIds.contains(unitId)) {
				shownUnitIds.add(unitId);
			}
		});
		boolean isGit = DevportalCommonUtil.isGitManageType();
		Map<String, TreeNode> nodes = new LinkedHashMap<>();
		bizUnits.forEach((unitId, unit) -> {
			if (!shownUnitIds.contains(unitId)) {
				return;
			}
			Object parentId = unit.get("parentid");
			String nodeParentId = parentId != null && shownUnitIds.contains(parentId.toString()) ? parentId.toString() : ROOT_UNIT_ID;
			Object name = unit.get("name");
			TreeNode node = new TreeNode(nodeParentId, unitId, name == null ? "" : name.toString());
			if (canManageUnit(unit, isOwner, isExtApp)) {
				if (isGit) {
					node.addSuffixIcon("codemanage", "kdfont kdfont-git4");
				}
				node.addSuffixIcon("editunit", "kdfont kdfont-bianjixiugai2");
				node.addSuffixIcon("deleteunit", "kdfont kdfont-shanchu16");
			}
			nodes.put(unitId, node);
		});
		nodes.values().forEach(node -> {
			TreeNode parent = nodes.get(node.getParentid());
			(parent == null ? root : parent).addChild(node);
		});
		return root;
	}

	/**
	 * The owner manages every group of an ordinary app, and only its own groups (unittype "3") of
	 * an extension app.
	 */
	private boolean canManageUnit(Map<String, Object> unit, boolean isOwner, boolean isExtApp) {
		return isOwner && (!isExtApp || "3".equals(unit.get("unittype")));
	}

	/**
	 * The application's function groups by id, in the order the platform lists them; each value
	 * holds the group's keys (name, unittype, parentid, ...). isCustomDev asks for the list as
	 * the custom development portal sees it. Never null.
	 */
	protected Map<String, Map<String, Object>> getBizUnits(String bizAppId, boolean isCustomDev) {
		if (isCustomDev) {
			ThreadCache.put("devportal.isCustomDev", true);
		}
		try {
			JSONArray unitListData = DevportalUtil.getUnitListData(bizAppId);
			Map<String, Map<String, Object>> unitMap = new LinkedHashMap<>();
			if (unitListData != null) {
				for (Object unitObj : unitListData) {
					JSONObject unit = (JSONObject) unitObj;
					unitMap.put(unit.getString("id"), unit);
				}
			}
			return unitMap;
		} finally {
			if (isCustomDev) {
				ThreadCache.remove("devportal.isCustomDev");
			}
		}
	}

	/**
	 * Lists the pages of the focused group (every group for the root) whose number or name holds
	 * the page search text, by number, in the card entry and the grid, and selects the row of
	 * focusFormId, whose index stays in the page cache for afterBindData.
	 */
	protected void renderFormPage(String focusFormId) {
		String bizAppId = getBizAppId();
		List<PageItem> pageItems = new ArrayList<>();
		if (StringUtils.isNotBlank(bizAppId)) {
			pageItems.addAll(loadPages(bizAppId, getPageCache().get(CACHE_FOCUS_UNIT_ID), null));
		}
		String searchText = getPageCache().get(SEARCH_FORM_CONTENT);
		if (StringUtils.isNotBlank(searchText)) {
			String text = searchText.trim().toLowerCase();
			pageItems.removeIf(item -> !(item.number != null && item.number.toLowerCase().contains(text)
					|| item.name != null && item.name.toLowerCase().contains(text)));
		}
		int focusFormIndex = -1;
		for (int i = 0; i < pageItems.size(); i++) {
			if (StringUtils.equals(focusFormId, pageItems.get(i).formId)) {
				focusFormIndex = i;
			}
		}
		fillEntry(CARD_ENTRY, "", pageItems);
		fillEntry(GRID_ENTRY, GRID_PREFIX, pageItems);
		getView().updateView(CARD_ENTRY);
		getView().updateView(GRID_ENTRY);
		if (focusFormIndex != -1) {
			getPageCache().put(FOCUS_FORM_INDEX, String.valueOf(focusFormIndex));
			CardEntry cardEntry = getView().getControl(CARD_ENTRY);
			cardEntry.selectRows(focusFormIndex);
			EntryGrid entryGrid = getView().getControl(GRID_ENTRY);
			entryGrid.selectRows(focusFormIndex);
		} else {
			getPageCache().remove(FOCUS_FORM_INDEX);
		}
		setEntryViewVisible();
	}

	/**
	 * Rewrites the rows of one entry; the model type is kept as stored and shown through the
	 * package listeners.
	 */
	private void fillEntry(String entryKey, String prefix, List<PageItem> pageItems) {
		getModel().beginInit();
		getModel().deleteEntryData(entryKey);
		getModel().endInit();
		if (pageItems.isEmpty()) {
			return;
		}
		getModel().batchCreateNewEntryRow(entryKey, pageItems.size());
		DynamicObjectCollection rows = getModel().getEntryEntity(entryKey);
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject row = rows.get(i);
			PageItem pageItem = pageItems.get(i);
			row.set(prefix + F_FORMID, pageItem.formId);
			row.set(prefix + F_ENTITYID, pageItem.entityId);
			row.set(prefix + F_NUMBER, pageItem.number);
			row.set(prefix + F_NAME, pageItem.name);
			row.set(prefix + F_MODELTYPE, pageItem.modelType);
			row.set(prefix + F_BIZUNITID, pageItem.bizUnitId);
			row.set(prefix + F_TYPE, pageItem.type);
			row.set(prefix + F_ISCOLLECTED, pageItem.isCollected);
			row.set(prefix + F_ISENABLE, pageItem.enable);
			row.set(prefix + F_ISV, pageItem.isv);
		}
	}

	/**
	 * One item per group link (narrowed to the app, to a group unless the root, and to a page, each
	 * when given), joined with the page's design record and the current user's favourites, by
	 * number.
	 */
	private List<PageItem> loadPages(String bizAppId, String bizUnitId, String formId) {
		List<QFilter> relFilters = new ArrayList<>(3);
		if (StringUtils.isNotBlank(bizAppId)) {
			relFilters.add(new QFilter("bizapp", "=", bizAppId));
		}
		if (StringUtils.isNotBlank(bizUnitId) && !ROOT_UNIT_ID.equals(bizUnitId)) {
			relFilters.add(new QFilter("bizunit", "=", bizUnitId));
		}
		if (StringUtils.isNotBlank(formId)) {
			relFilters.add(new QFilter("form", "=", formId));
		}
		DynamicObjectCollection relations = QueryServiceHelper.query(BOS_DEVPORTAL_UNITRELFORM, "bizapp,bizunit,form",
				relFilters.toArray(new QFilter[0]));
		List<PageItem> pageItems = new ArrayList<>(relations.size());
		if (relations.isEmpty()) {
			return pageItems;
		}
		Set<String> formIds = new HashSet<>(relations.size());
		for (DynamicObject relation : relations) {
			formIds.add(relation.getString("form"));
		}
		Map<String, DynamicObject> forms = new HashMap<>(formIds.size());
		QFilter[] formFilters = new QFilter[]{new QFilter("id", "in", formIds)};
		for (DynamicObject form : QueryServiceHelper.query("bos_formmeta",
				"id,number,name,modeltype,basedatafield,type,masterid,enabled,isv", formFilters)) {
			forms.put(form.getString("id"), form);
		}
		// A favourite of the page in any app marks it collected.
		Set<String> collectedIds = new HashSet<>();
		QFilter[] shortcutFilters = new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId())};
		for (DynamicObject shortcut : QueryServiceHelper.query("bos_devportal_shortcut", "bizpage", shortcutFilters)) {
			collectedIds.add(shortcut.getString("bizpage"));
		}
		for (DynamicObject relation : relations) {
			DynamicObject form = forms.get(relation.getString("form"));
			if (form == null) {
				continue;
			}
			PageItem pageItem = new PageItem();
			pageItem.formId = form.getString("id");
			pageItem.entityId = form.getString("basedatafield");
			pageItem.number = form.getString("number");
			pageItem.name = form.getString("name");
			pageItem.modelType = form.getString("modeltype");
			pageItem.bizAppId = relation.getString("bizapp");
			pageItem.bizUnitId = relation.getString("bizunit");
			String type = form.getString("type");
			pageItem.type = StringUtils.isBlank(type) ? "0" : type;
			pageItem.masterId = form.getString("masterid");
			pageItem.isCollected = collectedIds.contains(pageItem.formId);
			pageItem.enable = form.getBoolean("enabled");
			pageItem.isv = form.getString("isv");
			pageItems.add(pageItem);
		}
		pageItems.sort(Comparator.comparing((PageItem item) -> item.number, Comparator.nullsLast(Comparator.<String>naturalOrder())));
		return pageItems;
	}

	/**
	 * The page of the current row of the entry (the card entry or the grid), read again from the
	 * database by its form id alone (the first group linking it); null when no row is selected or
	 * no group links the page any more.
	 */
	protected PageItem getSelectedPageItem(String entryKey) {
		DynamicObjectCollection rows = getModel().getEntryEntity(entryKey);
		int rowIndex = getModel().getEntryCurrentRowIndex(entryKey);
		EntryGrid grid = getView().getControl(entryKey);
		int[] selectRows = grid.getSelectRows();
		if (rows.isEmpty() || rowIndex < 0 || rowIndex >= rows.size() || selectRows == null || selectRows.length < 1) {
			return null;
		}
		String formId = rows.get(rowIndex).getString((GRID_ENTRY.equals(entryKey) ? GRID_PREFIX : "") + F_FORMID);
		if (StringUtils.isBlank(formId)) {
			return null;
		}
		List<PageItem> pageItems = loadPages(null, null, formId);
		return pageItems.isEmpty() ? null : pageItems.get(0);
	}

	/**
	 * Shows the card entry, or the grid when the grid view is chosen.
	 */
	protected void setEntryViewVisible() {
		boolean isGridView = GRID_VIEW.equals(getPageCache().get(CURRENT_ENTRY_VIEW));
		getView().setVisible(!isGridView, CARD_ENTRY);
		getView().setVisible(isGridView, GRID_ENTRY);
	}

	/**
	 * Keeps the app's cloud and app number as the filter of a DCS pull, and shows the DCS tip when
	 * the DCS repository holds versions of the app that differ from this environment.
	 */
	protected void showDiffTip() {
		String bizAppId = getBizAppId();
		if (StringUtils.isBlank(bizAppId)) {
			return;
		}
		DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BOS_DEVPORTAL_BIZAPP, "id,number,bizcloud.id");
		if (appObj == null) {
			return;
		}
		DynamicObject cloudObj = BusinessDataServiceHelper.loadSingleFromCache(appObj.getString("bizcloud.id"),
				"bos_devportal_bizcloud", "id,number");
		String cloudNumber = cloudObj == null ? "" : cloudObj.getString("number");
		String appNumber = appObj.getString("number");
		getPageCache().put(DIFF_FILTER_CLOUD_NUMBER, cloudNumber);
		getPageCache().put(DIFF_FILTER_APP_NUMBER, appNumber);
		getView().setVisible(DCSApiHandleUtil.hasDiffVersion(cloudNumber, appNumber), "dcstipspanel");
	}

	/**
	 * Shows per row the page operations the user may use: lock or unlock (form locking on, not in
	 * production), favourite, edit and delete (owner, page not inherited), enable or disable
	 * (owner's extension page), git or svn and the more menu (owner, same developer), more layouts
	 * (bill or base data, not a layout). The card sets its child controls, the grid its operation
	 * columns gridformop and gridmoreoperate.
	 */
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		String bizAppId = getBizAppId();
		List<RowDataEntity> rows = e.getRows();
		if (StringUtils.isBlank(bizAppId) || rows == null || rows.isEmpty()) {
			return;
		}
		boolean isOwner = AppUtils.checkResourceBelongsToCurDeveloper(bizAppId);
		boolean isExtApp = isExtApp(bizAppId);
		String currentIsv = ISVService.getISVInfo().getId();
		boolean isGit = DevportalCommonUtil.isGitManageType();
		Object devLock = DevportalVerify.getParameter("dev_form_lock");
		boolean lockOn = devLock != null && (Boolean) devLock && !EnvTypeHelper.isProductEnv();
		Set<String> allLockForm = lockOn ? DevVerifyServiceHelper.getAllLockForm() : Collections.emptySet();
		boolean isCard = e.getSource() instanceof CardEntry;
		String prefix = isCard ? "" : GRID_PREFIX;
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject row = rows.get(i).getDataEntity();
			if (row == null) {
				continue;
			}
			String type = row.getString(prefix + F_TYPE);
			String formIsv = row.getString(prefix + F_ISV);
			boolean sameIsv = StringUtils.equals(currentIsv, formIsv) || StringUtils.isBlank(formIsv) && "kingdee".equals(currentIsv);
			boolean isLock = allLockForm.contains(row.getString(prefix + F_NUMBER));
			boolean isCollected = row.getBoolean(prefix + F_ISCOLLECTED);
			boolean showContent = isOwner && !"1".equals(type);
			if (isCard) {
				CardEntry cardEntry = (CardEntry) e.getSource();
				if (lockOn) {
					cardEntry.setChildVisible(isLock, i, "lock");
					cardEntry.setChildVisible(!isLock, i, "unlock");
				} else {
					cardEntry.setChildVisible(false, i, "lock", "unlock");
				}
				if (showContent) {
					cardEntry.setChildVisible(isCollected, i, "collected");
					cardEntry.setChildVisible(!isCollected, i, "uncollected");
				} else {
					cardEntry.setChildVisible(false, i, "collected", "uncollected", "edit", "delete");
				}
				if (isOwner && sameIsv && "2".equals(type)) {
					boolean isEnable = row.getBoolean(F_ISENABLE);
					cardEntry.setChildVisible(isEnable, i, "disable");
					cardEntry.setChildVisible(!isEnable, i, "enable");
				} else {
					cardEntry.setChildVisible(false, i, "disable", "enable");
				}
				boolean codeOp = isOwner && sameIsv;
				if (codeOp) {
					cardEntry.setChildVisible(isGit, i, "gitoperate");
					cardEntry.setChildVisible(!isGit, i, "svnoperate");
				} else {
					cardEntry.setChildVisible(false, i, "gitoperate", "svnoperate");
				}
				String modelType = row.getString(F_MODELTYPE);
				boolean isOwnEntity = StringUtils.equals(row.getString(F_FORMID), row.getString(F_ENTITYID));
				cardEntry.setChildVisible(isBillOrBase(modelType) && isOwnEntity, i, "morelayout");
				cardEntry.setChildVisible(codeOp, i, "moreop");
				if (codeOp) {
					cardEntry.setChildVisible(!isExtApp || !"2".equals(type), i, "movepage");
					cardEntry.setChildVisible(true, i, "exportpage");
					cardEntry.setChildVisible(!"2".equals(type) && isOwnEntity && isBillOrBase(modelType), i, "copy");
				}
			} else {
				EntryGrid grid = (EntryGrid) e.getSource();
				if (lockOn) {
					grid.showOperateItems("gridformop", i, Collections.singletonList(isLock ? "lock" : "unlock"));
					grid.hideOperateItems("gridformop", i, Collections.singletonList(isLock ? "unlock" : "lock"));
				} else {
					grid.hideOperateItems("gridformop", i, Arrays.asList("lock", "unlock"));
				}
				if (showContent) {
					grid.showOperateItems("gridmoreoperate", i, Collections.singletonList(isCollected ? "collected" : "uncollected"));
					grid.hideOperateItems("gridmoreoperate", i, Collections.singletonList(isCollected ? "uncollected" : "collected"));
				} else {
					grid.hideOperateItems("gridmoreoperate", i, Arrays.asList("collected", "uncollected"));
				}
			}
		}
	}

	/**
	 * Shows a layout's model type in the card as PCLayout or MobileLayout.
	 */
	protected void cardEntryPackageData(PackageDataEvent e) {
		packageModelType(e, "");
	}

	/**
	 * Shows a layout's model type in the grid as PCLayout or MobileLayout.
	 */
	protected void gridEntryPackageData(PackageDataEvent e) {
		packageModelType(e, GRID_PREFIX);
	}

	/**
	 * A page whose form id differs from its entity id is a layout: a bill or base data layout
	 * shows as PCLayout, a mobile bill layout as MobileLayout.
	 */
	private void packageModelType(PackageDataEvent e, String prefix) {
		if (!(prefix + F_MODELTYPE).equalsIgnoreCase(e.getColKey())) {
			return;
		}
		DynamicObject row = e.getRowData();
		if (StringUtils.equals(row.getString(prefix + F_FORMID), row.getString(prefix + F_ENTITYID))) {
			return;
		}
		String modelType = row.getString(prefix + F_MODELTYPE);
		if (isBillOrBase(modelType)) {
			e.setFormatValue("PCLayout");
		} else if ("MobileBillFormModel".equals(modelType)) {
			e.setFormatValue("MobileLayout");
		}
	}

	protected PluginProxy<IBizPageListExtPlugin> getExtPluginPluginProxy() {
		if (this.extPluginPluginProxy == null) {
			this.extPluginPluginProxy = this.pluginProxyUtil.create(null, IBizPageListExtPlugin.class);
		}
		return this.extPluginPluginProxy;
	}

	/**
	 * Created once by class name and shared.
	 */
	protected IFormDesignService getOrCreateDesignService() {
		if (formDesignService == null) {
			synchronized (AbstractCdpAppDetailPlugin.class) {
				if (formDesignService == null) {
					formDesignService = (IFormDesignService) TypesContainer.createInstance("kd.bos.designer.PrintDesignerService");
				}
			}
		}
		return formDesignService;
	}

	private String getBizAppId() {
		return (String) getView().getFormShowParameter().getCustomParam(KEY_BIZAPPID);
	}

	/**
	 * An unknown app counts as no extension app.
	 */
	private boolean isExtApp(String bizAppId) {
		DynamicObject app = BusinessDataServiceHelper.loadSingle(bizAppId, BOS_DEVPORTAL_BIZAPP, "type");
		return app != null && "2".equals(app.getString("type"));
	}

	private static boolean isBillOrBase(String modelType) {
		return "BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType);
	}

	/**
	 * One page in one group of the application. formId and entityId differ for a layout; type is
	 * "0" when the page has none.
	 */
	protected static class PageItem {
		protected String formId;
		protected String entityId;
		protected String number;
		protected String name;
		protected String modelType;
		protected String bizAppId;
		protected String bizUnitId;
		protected String type;
		protected String masterId;
		protected boolean isCollected;
		protected boolean enable;
		private String isv;
	}
}
