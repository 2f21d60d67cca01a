/*
 * Runs the home page of a custom development portal. Before the form opens it fixes the app id and
 * caption, and it cancels the open when the user lacks business-app list view permission. After
 * data is created it resolves the developer (ISV) identity and hides toolbar entries based on
 * parameters and admin status. It then opens the app list in the main tab, asks for a lowercase
 * identity, or shows the registration dialog. Clicks, menu items and search entries open or
 * reactivate tab pages whose ids the page cache keeps under fixed keys; close callbacks clear
 * those keys, and custom client events read and store the user's theme.
 */
package kd.bos.custom.home;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.custom.config.CustomDevportalPluginProperty;
import kd.bos.custom.util.DevpPermissionUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.PermissionVerify;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.isv.IsvParamCache;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.GitPermissionUtil;

public class CustomPortalPlugin extends AbstractFormPlugin implements ItemClickListener, ClickListener, SearchEnterListener {

	private static Log logger = LogFactory.getLog(CustomPortalPlugin.class);
	/**
	 * Static, so every instance of this plugin in the process shares it; it serializes the
	 * check-then-save of developer info in afterCreateNewData.
	 */
	private static Object lockObj = new Object();

	private static final String TABAP = "tabap";
	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
	private static final String BOS_DEVPORTAL_NEW_PLUGIN ="bos-devportal-new-plugin";
	/**
	 * Page cache key for the open favourites tab id; openShortCutWindow sets it, and
	 * closedCallBack and openForm remove it (closedCallBack uses the same literal).
	 */
	private static final String SCPAGEID = "scpageid";
	/**
	 * Page cache key for the open search results tab id; openSearchWindow sets it, and the search
	 * close callback and openForm remove it.
	 */
	private static final String SEARCHPAGEID = "searchpageid";
	/**
	 * Page cache key under which openForm stores the random page id of the embedded app list page.
	 */
	private static final String APPPAGEID = "apppageid";

	private static final String BOS_CDP_APPLIST = "bos_cdp_applist";
	private static final String TABPAGEAP = "tabpageap1";
	private static final String TABMAIN = "main";

	private static final String GETUSERTHEME = "getUserTheme";

	private static final String PNG_TALK2 = "/images/pc/other/talk2.png";
	/**
	 * Read once at class load; openHelpingCenter appends "&lang=" and a locale directly to it, so
	 * the configured value must already carry a query string.
	 */
	private static final String HELP_CENTER_URL = CustomDevportalPluginProperty.get("helpcenter_url");
	/**
	 * Prefix for fixed tab page ids: with a form id appended it gives, for example,
	 * "AppListPageIdbos_cdp_collect", so each such tab has one stable id per session.
	 */
	private static final String APPLIST_PAGE_ID = "AppListPageId";

	private static final String BOS_DEVPORTAL_BIZAPPLIST = "bos_devportal_bizapplist";


	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		final FormShowParameter formShowParameter = e.getFormShowParameter();
		formShowParameter.setCustomParam("appid", "cdp");
		if(StringUtils.isBlank(formShowParameter.getAppId())){
			formShowParameter.setAppId("cdp");
		}
		formShowParameter.setCaption(ResManager.loadKDString("定制开发平台", "CustomPortalPlugin_0", "bos-custom-devportal-plugin", new Object[]{}));

		boolean hasPermission = DevpPermissionUtils.hasBizAppViewPermission(null,"47150e89000000ac");
		if(!hasPermission){
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("没有“业务应用列表”的查询权限，请先添加查询权限后再试。", "HomePlugin_0", BOS_DEVPORTAL_NEW_PLUGIN, new Object[] {}));
		}
	}

	/**
	 * Every control lookup is null-checked, so the handler tolerates a layout without that
	 * control. The account button gets an item-click listener because its menu entries go to
	 * itemClick. The search box gets both click and enter listeners, and enter is handled by
	 * search().
	 */
	public void registerListener(EventObject e) {
		final Button userButton = getView().getControl("btnaccount");
		if (userButton != null) {
			userButton.addItemClickListener(this);
		}
		final Button icon = this.getControl("usericon");
		if (icon != null) {
			icon.addClickListener(this);
		}
		final Button logo = this.getControl("devlog");
		if (logo != null) {
			logo.addClickListener(this);
		}
		this.addClickListeners(new String[] { "imageap_collect" });
		this.addClickListeners(new String[] { "tab" });
		this.addClickListeners(new String[] { "navigation" });
		this.addClickListeners(new String[] { "helpcenter" });
		this.addClickListeners(new String[] { "isolation" });
		this.addClickListeners(new String[] { "lockform" });
		final Search search = getView().getControl("search");
		if (search != null) {
			search.addClickListener(this);
			search.addEnterListener(this);
		}
		this.addClickListeners(new String[] { "switch2new" });
		this.addClickListeners(new String[] { "gototabledict" });
	}

	public void afterCreateNewData(EventObject evt) {
		getView().executeClientCommand("setCaption", new Object[]{ResManager.loadKDString("定制开发平台", "CustomPortalPlugin_0", "bos-custom-devportal-plugin", new Object[]{})});
		String isv = "";
		// ISVService.getISVInfo throws KDException when no developer identity can be read; the
		// handler logs it, shows the reason, opens registration and returns, so no visibility
		// setup or assistant callback happens on that path.
		try {
			IsvParamCache.setIsvParam(true);
			isv = ISVService.getISVInfo().getId();
		} catch (KDException e) {
			logger.error(e);
			IsvParamCache.setIsvParam(true);
			getView().showTipNotification(String.format(ResManager.loadKDString("%s，请重新导入开发商资质文件。", "MainPlugin_13", BOS_DEVPORTAL_PLUGIN, new Object[0]), e.getMessage()));
			openISVRegister();
			return;
		}
		// A tenant that is deploying only gets a message; the rest of the setup still runs.
		if(EnvTypeHelper.isCurrentTenantDeploying()){
			String msg = ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "MainPlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0]);
			getView().showMessage(msg);
		}

		// The casts unbox, so both parameters must be present as Boolean values.
		boolean dev_permission = (boolean) GitPermissionUtil.getParameter("dev_permission");
		boolean dev_form_lock = (boolean) GitPermissionUtil.getParameter("dev_form_lock");
		boolean isProductEnv = EnvTypeHelper.isProductEnv();
		boolean hide_devnew = ProductSettingServiceHelper.hasBlackFeature("devportal", "devportal_hide_devnew");

		// Together with the admin check below, the lock entry stays visible only for an admin user
		// in a non-production environment with dev_form_lock on.
		if (!dev_form_lock || isProductEnv) {
			String lockFormKey = "lockform";
			getView().setVisible(Boolean.FALSE, new String[] {lockFormKey});
		}

		if (!dev_permission) {
			String isolationKey = "isolation";
			getView().setVisible(Boolean.FALSE, new String[] {isolationKey});
		}

		if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
			String lockFormKey = "lockform";
			getView().setVisible(Boolean.FALSE, new String[] {lockFormKey});
		}

		if (hide_devnew) {
			String switchKey = "switch2new";
			getView().setVisible(Boolean.FALSE, new String[] {switchKey});
		}

		// Defers loading the assistant panel to a client callback named gptInfo (1000), which
		// clientCallBack answers, instead of loading it within this setup.
		getView().addClientCallBack("gptInfo", 1000);

		if (StringUtils.isNotBlank(isv)){
			// Locale.ENGLISH keeps the lowercase comparison independent of the server locale. An
			// identity such as "Abc" differs from "abc", so a Yes/No confirm is shown;
			// confirmCallBack opens registration on Yes and still opens the app list on No.
			if (!isv.equals(isv.toLowerCase(Locale.ENGLISH))) {
				getView().showConfirm(ResManager.loadKDString("开发商标识必须为小写，请联系系统管理员进行修改?", "MainPlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("openisvform_confirmcallback"));
			} else {
				openForm();
			}
		} else {
			if (StringUtils.isNotBlank(isv) && !"kingdee".equals(isv)) {
				ISVInfo isvInfo = new ISVInfo();
				isvInfo.setId(isv);
				isvInfo.setName(isv);
				isvInfo.setType("1");
				try {
					synchronized (lockObj) {
						isv = AppUtils.getDeveloperInfo();
						if (StringUtils.isBlank(isv)) {
							ISVService.save(isvInfo);
						}
					}
					openForm();
				} catch (Exception e) {
					isv = AppUtils.getDeveloperInfo();
					if (StringUtils.isNotBlank(isv)) {
						openForm();
						return;
					}
					openISVRegister();
				}
			} else {
				// With no identity, the registration dialog is shown; its close callback opens the
				// app list only when it returns "1".
				openISVRegister();
			}
		}
	}

	public void clientCallBack(ClientCallBackEvent e) {
		if (Objects.equals("gptInfo", e.getName())) {
			showGPTPage();
		}
	}

	/**
	 * Embeds the assistant form inside the gpt_gai_panel container. Any failure is only logged as
	 * a warning, so the portal stays usable without the panel.
	 */
	private void showGPTPage() {
		try {
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("bos_chat_ai_customcontrol");
			fsp.getOpenStyle().setTargetKey("gpt_gai_panel");
			fsp.setCustomParam("slideEnv", "BOS");
			fsp.getOpenStyle().setShowType(ShowType.InContainer);

			getView().showForm(fsp);
		} catch (Exception e) {
			logger.warn("showGPTPage error" + e.getMessage(), e);
		}
	}

	/**
	 * Modal registration dialog. Its result comes back through closedCallBack under the action id
	 * isv_closecallback.
	 */
	private void openISVRegister() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_isv_register");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		final CloseCallBack closeCallBack = new CloseCallBack(this, "isv_closecallback");
		parameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameter);
	}

	public void afterBindData(EventObject e) {
		final String userIdStr = RequestContext.get().getUserId();
		// Long.parseLong throws NumberFormatException if the request's user id is not numeric,
		// which aborts the rest of this event.
		final long userId = Long.parseLong(userIdStr);
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		showUserInfo(userIdStr, userId, proxy);

		//切换语言后，左上角logo变成英文的
		if (Lang.zh_CN != Lang.get() && Lang.zh_TW != Lang.get()){
			IImage logo = ((IImage)this.getControl("devlog"));
			logo.setUrl("/images/pc/other/custom_platform_blue_en_362_62.png");
		}

	}

	/**
	 * Looks up the avatar for the single user id. Map.get yields null when the user has no entry,
	 * and that null or a blank path falls back to the default person image.
	 */
	private void showUserInfo(String userIdStr, long userId, IClientViewProxy proxy){
		final IImage icon = ((IImage)this.getControl("usericon"));
		Map<Long, String> userAvatarPathMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId), true);
		final String imgURL = userAvatarPathMap.get(userId);
		if (StringUtils.isBlank(imgURL)) {
			icon.setUrl("/images/pc/emotion/default_person_82_82.png");
		} else {
			icon.setUrl(imgURL);
		}
	}

	/**
	 * Dispatches on the key of the clicked control; keys without a case do nothing.
	 */
	public void click(EventObject e) {
		final Control control = (Control)e.getSource();
		final String key = control.getKey();
		switch (key) {
			case "imageap_collect":
				this.openShortCutWindow();
				break;
			case "devlog":
				this.openMainPage();
				break;
			case "helpcenter":
				openHelpingCenter();
				break;
			case "isolation":
				openAppIsolation();
				break;
			case "lockform":
				openLockForm();
				break;
			case "gototabledict":
				openTableDict();
				break;
			case "switch2new":
				switch2new();
				break;
			default:
				break;
		}
	}

	private void openAppIsolation() {
		PermissionVerify verify = new PermissionVerify();
		// Access is refused only when the portal is not in apart mode and the user also lacks the
		// permission checked by PermissionVerify.
		if(!DevportalVerify.isApart() && !verify.hasPermission()){
			getView().showTipNotification(ResManager.loadKDString("您没有相应权限，请联系管理员对【应用权限管理】进行授权。", "MainPlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		// The root page's view is looked up; if it no longer exists, the session is treated as
		// timed out and nothing opens.
		IFormView parentView =  getView().getView(getView().getFormShowParameter().getRootPageId());
		if(StringUtils.isBlank(parentView)){
			getView().showMessage(ResManager.loadKDString("会话超时。", "MainPlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		// The tab id is derived from the root page id, for example "abc" gives "abcisolation", so
		// a second click finds and activates the same tab instead of opening a duplicate.
		String pageId = parentView.getPageId()+"isolation";
		IFormView childView = (getView().getView(pageId));
		if(childView!=null){
			childView.activate();
			// sendFormAction pushes the activation of the existing tab to the client.
			getView().sendFormAction(childView);
		}else {
			final ListShowParameter parameter = new ListShowParameter();
			parameter.setCaption(ResManager.loadKDString("开发平台权限管理", "MainPlugin_9", BOS_DEVPORTAL_PLUGIN));
			parameter.setFormId("bos_list");
			parameter.setBillFormId("bos_app_isolation");
			parameter.getOpenStyle().setTargetKey("tabap");
			parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			parameter.setPageId(pageId);
			this.getView().showForm((FormShowParameter)parameter);
		}
	}

	/**
	 * Same find-or-open pattern as openAppIsolation, with the suffix "lock" and the locking list,
	 * but without a permission check.
	 */
	private void openLockForm() {
		IFormView parentView =  getView().getView(getView().getFormShowParameter().getRootPageId());
		if(StringUtils.isBlank(parentView)){
			getView().showMessage(ResManager.loadKDString("会话超时。", "MainPlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}
		String pageId = parentView.getPageId()+"lock";
		IFormView childView = (getView().getView(pageId));
		if(childView!=null){
			childView.activate();
			getView().sendFormAction(childView);
		}else {
			final ListShowParameter parameter = new ListShowParameter();
			parameter.setCaption(ResManager.loadKDString("锁定页面管理", "MainPlugin_10", BOS_DEVPORTAL_PLUGIN));
			parameter.setFormId("bos_list");
			parameter.setBillFormId("bos_app_locking");
			parameter.getOpenStyle().setTargetKey("tabap");
			parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			parameter.setPageId(pageId);
			this.getView().showForm((FormShowParameter)parameter);
		}
	}

	/**
	 * Closes this view and then opens the grid-style portal by relative URL.
	 */
	private void switch2new() {
		this.getView().close();
		this.getView().openUrl("?formId=bos_devpn_portal_grid");
	}

	private void openTableDict() {
		this.getView().openUrl("?formId=bos_devp_tabletreelist&type=list&billFormId=bos_devp_tablelayout");
	}

	private void openHelpingCenter() {
		// The initial value is overwritten in both branches: simplified or traditional Chinese
		// gives zh-CN, and every other language gives en-US.
		String locale = "zh-CN";
		Lang lang = Lang.get();
		if (Lang.zh_CN == lang || Lang.zh_TW == lang){
			locale = "zh-CN";
		} else {
			locale = "en-US";
		}
		this.getView().openUrl(HELP_CENTER_URL + "&lang=" + locale);
	}

	private void openMainPage() {
		this.getView().openUrl("index.html");
	}

	/**
	 * For changetab, the menu item's operation key is used as the key of the tab page to activate.
	 */
	public void itemClick(ItemClickEvent evt) {
		final String id = evt.getItemKey();
		switch (id) {
			case "mbChangeTeam":
				this.showSwitchTenant();
				break;
			case "mbExit":
				this.logout();
				break;
			case "changetab":
				final Tab tab = (Tab)this.getControl("tabap");
				tab.activeTab(evt.getOperationKey());
				break;
			default:
				break;
		}
	}

	private void logout() {
		// Logout is a client-side openUrl action on auth/logout.do, queued through the view proxy
		// rather than done on the server.
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		Map<String, String> mpURL = new HashMap<>();
		mpURL.put("url", "auth/logout.do");
		mpURL.put("openStyle", "0");
		proxy.addAction("openUrl", mpURL);
	}

	/**
	 * Removing the cache keys lets the next favourites or search request create a new tab instead
	 * of reactivating a closed one. For registration, the return data is cast to String, and only
	 * "1" opens the app list; null or any other value leaves the page without it.
	 */
	public void closedCallBack(ClosedCallBackEvent e) {
		if ("shortcutcloseaction".equals(e.getActionId())) {
			this.getPageCache().remove("scpageid");
		} else if ("searchCloseCallBack".equals(e.getActionId())) {
			this.getPageCache().remove("searchpageid");
		} else if ("isv_closecallback".equals(e.getActionId())) {
			String ret = "";
			if (e.getReturnData() != null) {
				ret = (String)e.getReturnData();
				if ("1".equals(ret)) {
					openForm();
				}
			}
		}
	}

	/**
	 * Reached only from the lowercase-identity confirm in afterCreateNewData.
	 */
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String retId = messageBoxClosedEvent.getCallBackId();
		if ("openisvform_confirmcallback".equals(retId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				openISVRegister();
			} else {
				openForm();
			}
		}
	}

	private void openForm() {
		// Forgetting the favourites and search tab ids means later clicks create those tabs again
		// under their fixed ids.
		getPageCache().remove(SCPAGEID);
		getPageCache().remove(SEARCHPAGEID);
		// Fresh UUIDs on each call, so every call shows a new app list page rather than reusing an
		// earlier one.
		String appPageId = UUID.randomUUID().toString();
		String devPageId = UUID.randomUUID().toString();
		getPageCache().put(APPPAGEID, appPageId);
		final FormShowParameter parameter = new FormShowParameter();
		boolean addNewOperate = AppUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "47156aff000000ac");
		boolean editOperate = AppUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "4715a0df000000ac");
		boolean deleteOperate = AppUtils.checkPagePermission(BOS_DEVPORTAL_BIZAPPLIST, "4715e1f1000000ac");
		// Edit rights are granted if any one of the add, edit or delete checks on the business app
		// list passes; otherwise hasRight keeps its default.
		if (addNewOperate || editOperate || deleteOperate) {
			parameter.setHasRight(true);
		}
		AppUtils.getDeveloperInfo();
		String acessType = (String)getView().getFormShowParameter().getCustomParam("accesstype");
		// The main container is made visible before the list is shown into it, and the tab is
		// activated after showForm so the new content is in front.
		getView().setVisible(Boolean.TRUE, TABMAIN);
		parameter.setFormId(BOS_CDP_APPLIST);
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey(TABMAIN);
		parameter.setCustomParam("devpageid", devPageId);
		parameter.setPageId(appPageId);
		getView().showForm(parameter);
		Tab tab = getView().getControl(TABAP);
		tab.activeTab(TABMAIN);
	}

	private void openShortCutWindow() {
		// Same home-page view permission check as openSearchWindow; without it only a message is
		// shown.
		boolean isHasPermisson = AppUtils.checkPagePermission("pc_devportal_main", "47150e89000000ac");
		if (!isHasPermisson) {
			this.getView().showMessage(ResManager.loadKDString("没有“开发者门户首页”查询权限，请先添加查询权限后再试。", "MainPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[] {}));
			return;
		}
		// No remembered id means no open favourites tab, so one is created under the fixed id
		// "AppListPageIdbos_cdp_collect" with a close callback that clears the key. Otherwise the
		// remembered tab is activated and the action is sent to the client.
		if (this.getPageCache().get("scpageid") == null) {
			final FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bos_cdp_collect");
			parameter.setCustomParam("isCustomDev",true);
			parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			parameter.getOpenStyle().setTargetKey(TABAP);
			parameter.setCloseCallBack(new CloseCallBack((AbstractFormPlugin)this, "shortcutcloseaction"));
			parameter.setCaption(ResManager.loadKDString("我的收藏", "MainPlugin_2", BOS_DEVPORTAL_PLUGIN));
			String scPageId = APPLIST_PAGE_ID + "bos_cdp_collect";
			parameter.setPageId(scPageId);
			this.getView().showForm((FormShowParameter)parameter);
			this.getPageCache().put("scpageid", scPageId);
		} else {
			String scPageId = this.getPageCache().get("scpageid");
			getView().getView(scPageId).activate();
			this.getView().sendFormAction(getView().getView(scPageId));
		}
	}

	/**
	 * Called by search() with the text typed in the search box.
	 */
	public void openSearchWindow(String text) {
		boolean isHasPermisson = AppUtils.checkPagePermission("pc_devportal_main", "47150e89000000ac");
		if (!isHasPermisson) {
			this.getView().showMessage(ResManager.loadKDString("没有“开发者门户首页”查询权限，请先添加查询权限后再试。", "MainPlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[] {}));
			return;
		}
		// On first use the text goes to a new results tab as the searchtext custom param.
		if (getPageCache().get(SEARCHPAGEID) == null) {
			String selectPageId ="AppListPageId" + "bos_cdp_searchlist";
			final FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bos_cdp_searchlist");
			parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			parameter.getOpenStyle().setTargetKey(TABAP);
			parameter.setCaption(ResManager.loadKDString("搜索结果", "MainPlugin_3", BOS_DEVPORTAL_PLUGIN));
			parameter.setCloseCallBack(new CloseCallBack(this, "searchCloseCallBack"));
			parameter.setPageId(selectPageId);
			parameter.setCustomParam("searchtext", text);
			getView().showForm((FormShowParameter)parameter);
			getPageCache().put(SEARCHPAGEID, selectPageId);
		} else {
			// For an existing tab, searchtext is replaced in its show parameter and updateView
			// re-renders it with the new text. If that view no longer exists, nothing happens and
			// the cache key stays.
			String searchPageId = getPageCache().get(SEARCHPAGEID);
			if (getView().getView(searchPageId) != null) {
				FormShowParameter parameter = getView().getView(searchPageId).getFormShowParameter();
				parameter.setCustomParam("searchtext", (Object)text);
				getView().getView(searchPageId).activate();
				getView().getView(searchPageId).updateView();
				getView().sendFormAction(getView().getView(searchPageId));
			}
		}
	}

	/**
	 * Modal tenant switch dialog with no close callback, so this page does not react to its
	 * result.
	 */
	private void showSwitchTenant() {
		final FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("pc_main_switchtenant");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(parameter);
	}

	public void search(SearchEnterEvent evt) {
		this.openSearchWindow(evt.getText());
	}

	/**
	 * Handles theme requests from the client page, keyed by the event key; unknown keys are
	 * ignored.
	 */
	public void customEvent(final CustomEventArgs e) {
		final String key = e.getKey();
		Long userID = 0L;
		Long themeID = 0L;
		String userIDStr = null;
		String themeIDStr = null;

		IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);

		switch (key) {
			case GETUSERTHEME: // 获取当前主题
				// The user id must parse as a long; otherwise the request is dropped and the
				// client gets no reply.
				userIDStr = RequestContext.get().getUserId();
				try {
					userID = Long.valueOf(userIDStr);
				} catch (Exception ex) {
					return;
				}
				Map<String, Object> theme = UserServiceHelper.getUserTheme(userID);
				clientViewProxy.invokeControlMethod(this.getView().getPageId(),GETUSERTHEME, new Object[] {theme});
				break;

			case "setUserTheme": // 设置当前主题
				userIDStr = RequestContext.get().getUserId();
				// The event args carry the theme id as text. A numeric non-zero value such as
				// "1234" is stored through the long overload. A non-numeric value such as "dark",
				// or "0", leaves themeID at 0 and is stored through the string overload.
				themeIDStr = e.getEventArgs();
				try {
					userID = Long.valueOf(userIDStr);
				} catch (Exception ex) {
					return;
				}

				try {
					themeID = Long.valueOf(themeIDStr);
				} catch (Exception ex) {
					themeID = 0L;
				}

				if (themeID == 0) {
					UserServiceHelper.setUserTheme(userID, themeIDStr);
				} else {
					UserServiceHelper.setUserTheme(userID, themeID);
				}
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("themeNum", themeIDStr);
				// Also caches {"themeNum": raw text} as JSON in the bos app cache under "theme"
				// plus the user id, for example "theme1001".
				AppCache.get("bos")
						.put("theme" + userID, SerializationUtils.toJsonString(result));
				break;

			case "getThemeCSS": // 根据主题编号获取css路径
				String themeNum = themeIDStr = e.getEventArgs();
				// An empty argument sends a localized error text to the client instead of a CSS
				// path.
				if (StringUtils.isEmpty(themeNum)) {
					String errorMessage = ResManager.loadKDString("参数解析异常： 不存在参数 themeNum", "MainPlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[] {});
					clientViewProxy.invokeControlMethod(this.getView().getPageId(), "getThemeCSS", new Object[] {errorMessage});
				} else {
					String css = UserServiceHelper.getThemeCSS(themeNum);
					clientViewProxy.invokeControlMethod(this.getView().getPageId(), "getThemeCSS",
							new Object[] {css});
				}
				break;
			default:
				break;
		}
	}
}
