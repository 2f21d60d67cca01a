/*
 * Handles the developer portal's shortcut (favorites) panel: listing and removing favorite apps
 * and pages, and navigating from them. Each payload arrives as JSON in the click's item key and is
 * routed by operation key. A removal deletes rows of bos_devportal_shortcut and writes an
 * operation log entry. It then re-reads the list through the base class and sends it to the client
 * as a named action. App removal can also refresh the app collection list of the cloud being
 * shown. Navigation follows the same rules as the search list: the current ISV's apps reuse the
 * open app list view, and other apps open the detail view.
 */
package kd.bos.custom.home;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.custom.designer.CusDevDesignerUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.plugin.ShortCutListPlugin;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.isv.ISVService;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class CusShortCutListPlugin extends ShortCutListPlugin {
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-new-plugin";
	private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";
	private static final String BIZCLOUDID = "bizcloudid";
	private static final String BIZAPPID = "bizappid";
	private static final String BIZPAGEID = "bizpageid";
	private static final String BIZPAGE = "bizpage";
	private static final String TABAP = "tabap";
	private static final String EntityId_App = "bos_devportal_bizapp";
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		String id = evt.getOperationKey();
		JSONObject arg = evt.getItemKey() == null ? null : (JSONObject) JSONObject.parse(evt.getItemKey());
		if (StringUtils.isNotBlank(id) && arg != null) {
			// Keys that match no case are ignored, so the panel only gets a response for the
			// listed operations.
			switch (id) {
			case "listmyapp":
				cusListMyApp();
				break;
			case "deletemyapp":
				cusDeleteMyApp(arg);
				break;
			case "listmypage":
				cusListMyPage();
				break;
			case "deletemypage":
				cusDeleteMyPage(arg);
				break;
			case "goto_bizapp":
				cusGotoAppList(arg);
				break;
			case "goto_bizpage":
				cusOpenAppDetail(arg);
				break;
			case "gotopagedesigner":
				cusGotoPageDesinger(arg);
				break;
			}
		} else {
			this.getView().showErrorNotification(
					ResManager.loadKDString("传入参数为空。", "ShortCutListPlugin_0", "bos-devportal-plugin", new Object[0]));
		}
	}

	/**
	 * The payload's "id" is matched against the "bizpage" field, so every shortcut row pointing at
	 * that page is deleted.
	 */
	private void cusDeleteMyPage(JSONObject arg) {
		String id = arg.getString("id");
		QFilter filter = new QFilter("bizpage", "=", id);
		DeleteServiceHelper.delete(BOS_DEVPORTAL_SHORTCUT, new QFilter[]{filter});
		MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "CusShortCutListPlugin_0", "bos-custom-devportal-plugin");
		MultiLangEnumBridge opDesc = new MultiLangEnumBridge("取消页面的收藏", "CusShortCutListPlugin_1", "bos-custom-devportal-plugin");
		AppUtils.addOpLog(BOS_DEVPORTAL_SHORTCUT, "delete", BOS_DEVPORTAL_SHORTCUT, "1", opName, opDesc, new String[0]);
		
		// The list is re-read after the delete so the data sent under "myPageItems" no longer
		// holds the removed page.
		JSONArray array = (JSONArray)super.listMyPageData();
		JSONObject data = new JSONObject();
		data.put("myPageItems", array);
		((IClientViewProxy)getView().getService(IClientViewProxy.class)).addAction("DELETE_MYPAGEITEM", data);
	}

	/**
	 * Passes the cloud, app and page ids from the payload to CustomAppUtil.showAppDetail, with an
	 * empty string in the fourth position; a missing parent view stops it with a message.
	 */
	private void cusOpenAppDetail(final JSONObject arg) {
		IFormView parentView = this.getView().getParentView();
		if (StringUtils.isBlank(parentView)) {
			this.getView().showMessage(ResManager.loadKDString("会话超时。", "BizAppListPlugin_25", BOS_DEVPORTAL_PLUGIN, new Object[] {}));
			return;
		}
		String bizCloudId = arg.getString(BIZCLOUDID);
		String bizAppId = arg.getString(BIZAPPID);
		String bizUnitId = arg.getString("bizunitid");
		String bizPageId = arg.getString("bizpageid");
		CustomAppUtil.showAppDetail(this.getView(), bizCloudId, bizAppId, "", bizPageId);	
	}

	/**
	 * The array is sent as the action's data itself, while the delete path wraps it in an object
	 * under "myPageItems".
	 */
	private void cusListMyPage() {
		JSONArray array = (JSONArray)super.listMyPageData();
		((IClientViewProxy)getView().getService(IClientViewProxy.class)).addAction("myPageItems", array);
	}

	private void cusGotoPageDesinger(JSONObject arg) {
		String number = arg.getString("number");
		CusDevDesignerUtils.openDesigner(this.getView(), number);
	}

	private void cusListMyApp() {
		JSONArray array = (JSONArray)super.listMyAppData();
		((IClientViewProxy)getView().getService(IClientViewProxy.class)).addAction("myAppItems", array);
	}

	private void cusDeleteMyApp(JSONObject arg) {
		// Unlike page removal, the payload's "id" is matched against the shortcut row's own id, so
		// exactly the rows with that id are deleted.
		String id = arg.getString("id");
		String bizCloudId = (String)arg.getString("bizcloudid");
		String curCloudId = (String)arg.getString("curcloudid");
		QFilter filter = new QFilter("id", "=", id);
		DeleteServiceHelper.delete(BOS_DEVPORTAL_SHORTCUT, new QFilter[]{filter});
		MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "CusShortCutListPlugin_0", "bos-custom-devportal-plugin");
		MultiLangEnumBridge opDesc = new MultiLangEnumBridge("取消应用的收藏", "CusShortCutListPlugin_3", "bos-custom-devportal-plugin");
		AppUtils.addOpLog(BOS_DEVPORTAL_SHORTCUT, "delete", BOS_DEVPORTAL_SHORTCUT, "1", opName, opDesc, new String[0]);
		// The app list is re-read only after the delete and the log entry, so the client receives
		// the list without the removed app.
		JSONArray array = (JSONArray)super.listMyAppData();
		
		JSONObject data = new JSONObject();
		data.put("myAppItems", array);
		((IClientViewProxy)getView().getService(IClientViewProxy.class)).addAction("DELETE_MYAPPITEM", data);
		
		// The main app list is refreshed only when the removed app's cloud is the cloud the client
		// is showing; for example, bizcloudid "c1" and curcloudid "c1" re-query the apps of c1 and
		// send them as "appItems".
		if (bizCloudId.equals(curCloudId)){
			JSONArray appItems = (JSONArray)DevportalUtil.getAppsInfoByCloudId(bizCloudId, this.getView());
			JSONObject appData = new JSONObject();
			appData.put("appItems", appItems);
			((IClientViewProxy)getView().getService(IClientViewProxy.class)).addAction("REFRESH_APP_COLLECTIONLIST", appData);
		}
	}
	
	
	private void cusGotoAppList(final JSONObject arg) {
		IFormView parentView = this.getView().getParentView();
		if (StringUtils.isBlank(parentView) || arg == null) {
			this.getView().showMessage(ResManager.loadKDString("会话超时。", "BizAppListPlugin_25", BOS_DEVPORTAL_PLUGIN, new Object[] {}));
			return;
		}
		String appPageId = (String) parentView.getPageCache().get("apppageid");
		String bizAppId = arg.getString(BIZAPPID);
		// The current ISV's own apps are selected in the reused app list, and the parent's "main"
		// tab is brought forward; all other apps go to the detail view.
		if (!isCurrentIsv(bizAppId)) {
			cusOpenAppDetail(arg);
		} else if (StringUtils.isNotBlank(appPageId)) {
			IFormView appListView = this.getView().getView(appPageId);	
			if (appListView != null) {
				// "marketAppId" is written to the app list's page cache before loadData, and both
				// views are sent to the client afterwards so the reload and the tab switch both
				// reach it.
				appListView.getPageCache().put("marketAppId", bizAppId);
				IFormController formController = appListView.getService(IFormController.class);
				formController.loadData();
				this.getView().sendFormAction(appListView);
				Tab tab = (Tab)parentView.getControl(TABAP);
				if (tab != null) {
					tab.activeTab("main");
				}
				this.getView().sendFormAction(parentView);
			}
		}
		
	}

	
	/**
	 * Returns false for a blank app id; otherwise it compares the account's ISV id with the "isv"
	 * field of the cached app record.
	 */
	private boolean isCurrentIsv(String bizAppId) {
		if (StringUtils.isBlank(bizAppId)) {
			return false;
		}
		String acctIsv = ISVService.getISVInfo().getId();
		DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp", "id,isv,number");
	 	String appIsv = app == null ? "" : app.getString("isv");
	 	return StringUtils.equals(acctIsv, appIsv);
	}
}
