/*
 * Handles clicks in the developer portal's search result list, where each click carries an
 * operation key and a JSON payload in the item key. The handler dispatches on that key to open the
 * page designer, the app detail view, or the already open app list view. When the "showotherisv"
 * field is cleared, getExtendListFilter limits results to the current ISV. Toggling that field
 * re-runs the search with the text the form was opened with. Navigation reads the app list's page
 * id from the parent view's page cache, so it needs that parent view to be present.
 */
package kd.bos.custom.home;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.custom.designer.CusDevDesignerUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.plugin.SearchListPlugin;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.isv.ISVService;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CusSearchListPlugin extends SearchListPlugin {
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-new-plugin";
	private static final String BIZCLOUDID = "bizcloudid";
	private static final String BIZAPPID = "bizappid";	
	private static final String BIZPAGE = "bizpageid";
	private static final String TABAP = "tabap";
	private static final String SHOW_OTHER_ISV = "showotherisv";
	private static final String EntityId_App = "bos_devportal_bizapp";
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		String id = evt.getOperationKey();
		// A null item key gives a null payload, which sends control to the error notification
		// below; a key that parses to a JSON array or scalar fails the cast.
		JSONObject arg = evt.getItemKey() == null ? null : (JSONObject) JSONObject.parse(evt.getItemKey());
		if (StringUtils.isNotBlank(id) && arg != null) {
			// "search" does nothing here, both "goto_bizpage" and "gotoscriptpos" open the app
			// detail view, "gotokde" is handed to the base class, and unknown keys are ignored.
			switch (id) {
			case "search":
				break;
			case "gotopagedesigner":
				cusGotoPageDesinger(arg);
				break;
			case "goto_bizapp":
				cusGotoAppList(arg);
				break;
			case "goto_bizpage":
				cusOpenAppDetail(arg);
				break;
			case "gotoscriptpos":
				cusOpenAppDetail(arg);
				break;
			case "gotokde":
				super.gotoKDE(arg);
				break;
			}
		} else {
			getView().showErrorNotification(
					ResManager.loadKDString("传入参数为空。", "SearchListPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// The search is repeated with the "searchtext" custom parameter so the list picks up the
		// filter that getExtendListFilter builds from the new checkbox value; blank text skips the
		// search.
		if (e.getProperty().getName().equals(SHOW_OTHER_ISV)) {
			FormShowParameter parameter = this.getView().getFormShowParameter();
			String value = (String)parameter.getCustomParam("searchtext");
			if (StringUtils.isNotBlank(value)) {
				searchByNumberOrNameOrId(value);
			}
		}
	}
	
	@Override
	protected List<QFilter> getExtendListFilter() {
		List<QFilter> list = new ArrayList<QFilter>(1);
		Object showOtherIsv = this.getView().getModel().getValue(SHOW_OTHER_ISV);
		// Only an explicit false adds a filter; a null value leaves the list unfiltered. For
		// example, false with current ISV id "abc" yields the single filter isv = "abc".
		if (showOtherIsv != null && !(Boolean)showOtherIsv) {
			String isv = ISVService.getISVInfo().getId();
			QFilter qFilter = new QFilter("isv", "=", isv);
			list.add(qFilter);
		}
		return list;
	}

	private void cusGotoPageDesinger(JSONObject arg) {
		String number = arg.getString("number");
		CusDevDesignerUtils.openDesigner(this.getView(), number);
	}

	private void cusOpenAppDetail(final JSONObject arg) {
		IFormView parentView = this.getView().getParentView();
		// A missing parent view is treated as an expired session, and the method stops before
		// reading the payload.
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

	private void cusGotoAppList(final JSONObject arg) {
		IFormView parentView = this.getView().getParentView();
		if (StringUtils.isBlank(parentView) || arg == null) {
			this.getView().showMessage(ResManager.loadKDString("会话超时。", "BizAppListPlugin_25", BOS_DEVPORTAL_PLUGIN, new Object[] {}));
			return;
		}
		// The parent's page cache holds, under "apppageid", the page id of the app list view that
		// is reused below.
		String appPageId = (String) parentView.getPageCache().get("apppageid");
		String bizAppId = arg.getString(BIZAPPID);
		// Apps that do not belong to the current ISV, including a blank app id, open in the detail
		// view; the app list is reused only for the ISV's own apps.
		if (!isCurrentIsv(bizAppId)) {
			cusOpenAppDetail(arg);
		} else if (StringUtils.isNotBlank(appPageId)) {
			IFormView appListView = this.getView().getView(appPageId);	
			if (appListView != null) {
				// The app id is cached before loadData so the reload can use it, and
				// sendFormAction pushes the reloaded list to the client before the parent's tab
				// switch is sent.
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

	
	private boolean isCurrentIsv(String bizAppId) {
		if (StringUtils.isBlank(bizAppId)) {
			return false;
		}
		// The account's ISV id is compared with the app's "isv" field, loaded through the cache;
		// an app that cannot be loaded compares as an empty string.
		String acctIsv = ISVService.getISVInfo().getId();
		DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp", "id,isv,number");
	 	String appIsv = app == null ? "" : app.getString("isv");
	 	return StringUtils.equals(acctIsv, appIsv);
	}
	
}
