/*
 * Drives the application metadata page. It wires listeners on the card entry, the grid and two
 * search boxes. On new data it checks the application id, records whether DCS mode is on, fills
 * the unit tree and renders the page list with any preselected ids. After binding it restores the
 * focused card row and asks the client for stored git or svn info, which comes back through
 * clientCallBack into the page cache. The unit search keeps its text, its matched ids and the
 * current index in the page cache as strings, so that repeating the same search steps through the
 * matches.
 */
package kd.bos.custom.devportal.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.util.DevportalCommonUtil;

/**
 * 应用元数据界面插件
 */
public class CdpAppDetailPlugin extends AbstractCdpAppDetailPlugin implements SearchEnterListener {

	private static final Log log = LogFactory.getLog(CdpAppDetailPlugin.class);
	private static final String BOS_CUSTOM_DEVPORTAL_PLUGIN = "bos-custom-devportal-plugin";
	private static final String KEY_BIZAPPID = "bizappid";
	private static final String SVNMSG = "svnmsg";
	private static final String GITMSG= "gitmsg";
	private static final String KEY_ENTRYENTITY = "entryentity";
	private static final String SEARCH_UNIT_AP = "searchunitap";
	private static final String SEARCH_UNIT_TEXT = "searchUnitText";
	/**
	 * JSON list of the tree node ids that the last unit search matched, in the tree-walk order
	 * produced by getSearchUnitIds.
	 */
	private static final String LAST_SEARCH_UNIT_IDS = "lastSearchUnitIds";
	/**
	 * Position in that cached id list of the match now selected, stored as a decimal string.
	 */
	private static final String LAST_SEARCH_UNIT_ID_INDEX = "lastSearchUnitIdIndex";
	private static final String SEARCH_FORM_AP = "searchformap";

	@Override
	public void initialize() {
		// 添加卡片数据包事件
		CardEntry cardEntry = this.getView().getControl(KEY_ENTRYENTITY);
		cardEntry.addDataBindListener(this);
		cardEntry.addPackageDataListener(this::cardEntryPackageData);

		// 添加表格数据包事件
		EntryGrid entryGrid = this.getView().getControl("gridentryentity");
		entryGrid.addDataBindListener(this);
		entryGrid.addPackageDataListener(this::gridEntryPackageData);
	}

	@Override
	public void registerListener(EventObject e) {
		// 添加应用树节点搜索事件
		Search searchUnit = this.getView().getControl(SEARCH_UNIT_AP);
		// Either search box may be missing from the form, so each listener is added only when its
		// control exists.
		if (searchUnit != null) {
			searchUnit.addEnterListener(this);
		}

		// 添加页面树节点搜索事件
		Search searchForm = this.getView().getControl(SEARCH_FORM_AP);
		if (searchForm != null) {
			searchForm.addEnterListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String bizAppId = (String) parameter.getCustomParam(KEY_BIZAPPID);
		// Without an application id nothing else is set up: the DCS check, the tree fill and the
		// page render are all skipped.
		if (StringUtils.isBlank(bizAppId)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先创建应用。", "CdpAppDetailPlugin_0", BOS_CUSTOM_DEVPORTAL_PLUGIN));
			return;
		}

		// 判断是否为DCS元数据开发模式
		this.dcsMode();

		// 默认选中某个单元树节点
		String bizUnitId = (String) parameter.getCustomParam("bizUnitId");
		// bizUnitId and bizPageId are optional custom params, and a missing one is passed on as
		// null.
		this.fillStaticData(bizUnitId);

		// 默认选中某个页面树节点
		String bizPageId = (String) parameter.getCustomParam("bizPageId");
		this.renderFormPage(bizPageId);
	}

	@Override
	public void afterBindData(EventObject e) {
		// 选中缓存中记录的卡片行
		String focusFormIndexStr = this.getPageCache().get("focusFormIndex");
		// The cached value must be a decimal integer string, and it picks the card row that is
		// selected again after each bind.
		if (StringUtils.isNotBlank(focusFormIndexStr)) {
			int focusFormIndex = Integer.parseInt(focusFormIndexStr);
			CardEntry cardEntry = this.getControl("entryentity");
			cardEntry.selectRows(focusFormIndex);
		}
		// 读取客户端本地存储的git/svn信息
		IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
		// Only one of the two storage keys is requested, and clientCallBack matches its reply by
		// that same name.
		boolean isGitManageType = DevportalCommonUtil.isGitManageType();
		if (isGitManageType){
			clientViewProxy.getClientLocalStorage(GITMSG);
		}else {
			clientViewProxy.getClientLocalStorage(SVNMSG);
		}
	}

	/**
	 * 客户端回调：缓存git/svn会话信息，或显示DCS差异提示
	 */
	public void clientCallBack(ClientCallBackEvent e) {
		Map<String, Object> param = e.getParam();
		if (GITMSG.equals(e.getName())){
			// An empty reply caches gitSessionId as an empty string, which overwrites any earlier
			// session id.
			if (StringUtils.isNotBlank(param)){
				String gitSessionId = (String)param.get("actonResult");
				this.getPageCache().put("gitSessionId",gitSessionId);
			}else {
				this.getPageCache().put("gitSessionId","");
			}
		} else if (SVNMSG.equals(e.getName())) {
			// Same handling as the git branch, stored under svnSessionId.
			if (StringUtils.isNotBlank(param)) {
				String svnSessionId = (String) param.get("actonResult");
				this.getPageCache().put("svnSessionId", svnSessionId);
			} else {
				this.getPageCache().put("svnSessionId", "");
			}
		} else if (Objects.equals("dcsShowTip", e.getName())) {
			this.showDiffTip();
		}
	}

	/**
	 * 应用树和页面树定位函数的触发
	 */
	public void search(SearchEnterEvent evt) {
		Search search = (Search) evt.getSource();
		String key = search.getKey();
		String searchContent = evt.getText();
		if (SEARCH_UNIT_AP.equals(key)) {
			this.searchUnit(searchContent);
		} else if (SEARCH_FORM_AP.equals(key)) {
			this.searchForm(searchContent);
		}
	}

	/**
	 * 隐藏一些提示信息，和判断是否为dcs元数据开发模式
	 */
	private void dcsMode() {
		// 默认隐藏提示信息
		this.getView().setVisible(false, "dcstipspanel");
		// 一次性判断是否开启DCS
		boolean dcsMode = DCSApiHandleUtil.checkDcsEnable();
		// Stored as the string true or false, so later requests can read the mode from the cache
		// instead of checking DCS again.
		this.getPageCache().put("dcsMode", String.valueOf(dcsMode));
		if (dcsMode) {
			this.getView().addClientCallBack("dcsShowTip", 100);
		}
	}

	/**
	 * 页面树定位
	 */
	private void searchForm(String searchContent) {
		// The search text is cached first, and the page is then rendered with an empty page id
		// rather than a specific one.
		this.getPageCache().put("searchFormContent", searchContent);
		this.renderFormPage("");
	}

	/**
	 * 应用树定位
	 */
	private void searchUnit(String currentSearchText) {
		String lastSearchText = this.getPageCache().get(SEARCH_UNIT_TEXT);
		// The new text is cached before any early return, so the next call compares against it
		// even when this search finds nothing.
		this.getPageCache().put(SEARCH_UNIT_TEXT, currentSearchText);

		// 搜索内容为空的处理
		if (StringUtils.isBlank(currentSearchText)) {
			if (!StringUtils.isBlank(lastSearchText)) {
				this.fillStaticData("");
				this.renderFormPage("");
			}
			return;
		}

		// 根节点为空的判断
		String nodeStr = this.getPageCache().get("cacheTreeNode");
		// The tree comes from the JSON cached under cacheTreeNode, so a search made before that
		// cache is filled only shows a tip.
		if (StringUtils.isBlank(nodeStr)) {
			this.getView().showTipNotification("tree is empty");
			return;
		}

		// 查询所有可以关联的ID
		TreeNode rootNode = SerializationUtils.fromJsonString(nodeStr, TreeNode.class);
		// Repeating the same text moves to the next match and wraps around. For example, with
		// three cached ids and index 2, the next index 3 is reset to 0 and the first match is
		// selected again.
		if (StringUtils.equals(currentSearchText, lastSearchText)) {
			String lastSearchIdsStr = this.getPageCache().get(LAST_SEARCH_UNIT_IDS);
			String lastSearchIdIndexStr = this.getPageCache().get(LAST_SEARCH_UNIT_ID_INDEX);
			if (StringUtils.isNotBlank(lastSearchIdsStr) && StringUtils.isNotBlank(lastSearchIdIndexStr)) {
				int lastSearchIdIndex = Integer.parseInt(lastSearchIdIndexStr);
				List<String> lastSearchIds = SerializationUtils.fromJsonString(lastSearchIdsStr, List.class);
				if (!lastSearchIds.isEmpty()) {
					int thisSearchIndex = lastSearchIdIndex + 1;
					if (thisSearchIndex >= lastSearchIds.size()) {
						thisSearchIndex = 0;
					}
					String thisSearchUnitId = lastSearchIds.get(thisSearchIndex);
					this.searchUnitById(thisSearchUnitId, rootNode);
					this.getPageCache().put(LAST_SEARCH_UNIT_ID_INDEX, String.valueOf(thisSearchIndex));
				}
			}
		} else {
			// A new text drops the old match list first. If nothing matches, both keys stay
			// removed, so repeating that text later selects nothing.
			this.getPageCache().remove(LAST_SEARCH_UNIT_IDS);
			this.getPageCache().remove(LAST_SEARCH_UNIT_ID_INDEX);
			List<String> searchUnitIds = new ArrayList<>();
			this.getSearchUnitIds(currentSearchText, rootNode, searchUnitIds, 0);
			// 找到了所有可以匹配上的单元
			if (!searchUnitIds.isEmpty()) {
				this.getPageCache().put(LAST_SEARCH_UNIT_IDS, SerializationUtils.toJsonString(searchUnitIds));
				this.getPageCache().put(LAST_SEARCH_UNIT_ID_INDEX, "0");
				String searchUnitId = searchUnitIds.get(0);
				this.searchUnitById(searchUnitId, rootNode);
			}
		}
	}

	/**
	 * 递归查询出所有可以搜索到的树节点ID，扁平化处理
	 */
	private void getSearchUnitIds(String currentSearchText, TreeNode rootNode, List<String> searchUnitIds, int maxLevel) {
		// Matching is a case-sensitive substring test on the node text. A node with null text is
		// never matched, but its children are still visited.
		if (rootNode.getText() != null && rootNode.getText().contains(currentSearchText)) {
			searchUnitIds.add(rootNode.getId());
		}
		// The walk is pre-order, so a parent is listed before its children. A node at depth 10 is
		// still tested but its children are not, which limits the search to 11 levels starting
		// from the root at depth 0.
		if (maxLevel < 10 && rootNode.getChildren() != null) {
			for (TreeNode child : rootNode.getChildren()) {
				this.getSearchUnitIds(currentSearchText, child, searchUnitIds, maxLevel + 1);
			}
		}
	}

	/**
	 * 应用树定位，暴力选中
	 */
	private void searchUnitById(String searchUnitId, TreeNode rootNode) {
		TreeView treeView = this.getView().getControl("treeviewap");
		if (rootNode != null) {
			// getTreeNode looks the id up under rootNode, and when it returns null the tree view
			// is left unchanged.
			TreeNode searchNode = rootNode.getTreeNode(searchUnitId);
			// Focusing the node only moves the selection; the treeNodeClick call with the parent
			// id and the node id runs the usual click handling.
			if (searchNode != null) {
				// 选中节点
				treeView.focusNodeWithoutChildren(searchNode);
				// 触发节点单击逻辑
				treeView.treeNodeClick(searchNode.getParentid(), searchNode.getId());
			}
		}
	}

}
