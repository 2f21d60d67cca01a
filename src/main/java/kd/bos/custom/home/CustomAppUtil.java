/*
 * Static helpers for app and cloud lists in the developer portal, plus opening an app detail form.
 * loadAppList queries apps after adding the hide and permission filters from buildHideFilters.
 * getPermissionCloudIds gathers the clouds a user may see, and getCloudData keeps the clouds owned
 * by the current ISV or in that set. showAppDetail reuses or opens an app-detail tab and records
 * its page id in the caller's page cache, keyed by app id.
 */
package kd.bos.custom.home;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.isv.ISVService;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;

public class CustomAppUtil {
    /**
     * EntityId_App and BOS_DEVPORTAL_BIZAPP hold the same entity name; both are used for app
     * queries.
     */
    private static final String EntityId_App = "bos_devportal_bizapp";
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
    private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";
    private static final String BOS_CDP_APPDETAIL = "bos_cdp_appdetail";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    // 排序规则
    private static final String SEQUENCE_ASC = "sequence asc, number asc";
    private static final String BIZAPP = "bizapp";
    private static final String BIZPAGE = "bizpage";
    /**
     * Prefix of the page-cache key that remembers the detail tab opened for one app. The app id is
     * appended to it.
     */
    private static final String APP_PAGE_ID = "AppDetailPageId";

    /**
     * A null filter list is replaced by a new one. A non-null list is modified in place, so
     * reusing the same list across calls appends the hide filters again each time.
     */
    public static Map<Object, DynamicObject> loadAppList(List<QFilter> filters) {
        String selectProperties =
            "id,number,name,masterid,parentid,isv,industry,bizcloud,version,deploystatus,modifier,modifydate,image,type,description,inheritpath";
        if (filters == null) {
            filters = new ArrayList<>(1);
        }
        List<QFilter> hideFilters = buildHideFilters();
        if (hideFilters != null) {
            filters.addAll(hideFilters);
        }
        Map<Object, DynamicObject> apps = BusinessDataServiceHelper.loadFromCache(EntityId_App, selectProperties,
            filters.toArray(new QFilter[filters.size()]), SEQUENCE_ASC);
        return apps;
    }

    protected static List<QFilter> buildHideFilters() {
        List<QFilter> filters = new ArrayList<>(3);
        // Excludes one fixed cloud id and one fixed app id from every app list. getCloudData also
        // drops the same cloud id.
        filters.add(new QFilter("bizcloud", "!=", "2HGKCE94QELW"));
        filters.add(new QFilter("id", "!=", "2HGKTA7HH43C"));
        QFilter[] runMFilters = RunModeServiceHelper.getAppIdBlacklistFilters(null, "id");
        // A null blacklist becomes an empty array, so the permission filter always receives an
        // array.
        if (runMFilters == null) {
            runMFilters = new QFilter[] {};
        }
        runMFilters = DevportalUtil.getPermissionListFilter(runMFilters);
        // The permission step may return null, in which case only the two fixed exclusions and
        // nothing from the blacklist are applied.
        if (runMFilters != null) {
            filters.addAll(Arrays.asList(runMFilters));
        }
        return filters;
    }

    /**
     * Returns the union of clouds granted to the user directly and clouds that contain any app
     * granted to the user. For example, a direct grant on cloud A plus a grant on an app in cloud
     * B gives {A, B}. Ids are stored as strings of the primary keys.
     */
    protected static Set<String> getPermissionCloudIds() {
        // 有权限的所有云ID
        Set<String> cloudIds = new HashSet<>(8);
        // 用户被单独赋权的云
        Set<String> permissionCloudByUser =
            DevVerifyServiceHelper.getPermissionCloudByUser(RequestContext.get().getCurrUserId());
        if (permissionCloudByUser != null) {
            cloudIds.addAll(permissionCloudByUser);
        }
        // 用户拥有权限的所有应用Id
        Set<String> permissionAppByUser =
            DevVerifyServiceHelper.getPermissionAppByUser(RequestContext.get().getCurrUserId());
        if (permissionAppByUser != null) {
            // 有权限的应用所属的云ID
            Map<Object, DynamicObject> permissionApp = BusinessDataServiceHelper.loadFromCache(EntityId_App, "bizcloud",
                new QFilter[] {new QFilter("id", "in", permissionAppByUser)});
            if (permissionApp != null) {
                for (Map.Entry<Object, DynamicObject> entry : permissionApp.entrySet()) {
                    DynamicObject app = entry.getValue();
                    if (app != null) {
                        DynamicObject bizCloud = (DynamicObject)app.get("bizcloud");
                        // Apps without a cloud reference, or whose cloud has no primary key, add
                        // nothing.
                        if (bizCloud != null && bizCloud.getPkValue() != null) {
                            cloudIds.add(String.valueOf(bizCloud.getPkValue()));
                        }

                    }
                }

            }
        }
        return cloudIds;
    }

    /**
     * Loads all clouds not on the run-mode blacklist and keeps those that pass the
     * ISV-or-permission test, preserving load order.
     */
    protected static List<DynamicObject> getCloudData(Set<String> cloudIds) {
        // 云应用列表
        List<DynamicObject> cloudData = new ArrayList<DynamicObject>(10);
        String selectFields = "id,sequence,number,name,description,isv,bizcloudid";
        QFilter[] cloudIdBlacklistFilters = RunModeServiceHelper.getCloudIdBlacklistFilters(null, "id");
        String isv = ISVService.getISVInfo().getId();
        Map<Object, DynamicObject> cloudObjects = BusinessDataServiceHelper.loadFromCache(BOS_DEVPORTAL_BIZCLOUD,
            selectFields, cloudIdBlacklistFilters, SEQUENCE_ASC);
        if (cloudObjects != null) {
            for (Map.Entry<Object, DynamicObject> entry : cloudObjects.entrySet()) {
                DynamicObject cloud = entry.getValue();
                String id = cloud.getString("id");
                String cloudIsv = cloud.getString("isv");
                // The fixed cloud is always dropped, compared case-insensitively. With current ISV
                // "I1": a cloud owned by I1 is kept; a cloud of ISV "I2" whose id is in cloudIds
                // is kept; a cloud of "I2" not in cloudIds is dropped. cloudIds is consulted only
                // when the ISV does not match.
                if (!"2HGKCE94QELW".equalsIgnoreCase(id)
                    && (isv.equals(cloudIsv) || cloudIds.contains(id))) {
                    cloudData.add(cloud);
                }
            }
        }
        return cloudData;
    }

    protected static List<String> getCollectedApps() {
        // 我的收藏的应用ID列表
        QFilter q1 = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        // Matches shortcut rows whose bizpage holds a single space, i.e. rows that name no page,
        // so only whole-app favourites are returned.
        QFilter q3 = new QFilter("bizpage", "=", " ");
        QFilter[] filters = {q1, q3};
        DynamicObjectCollection querys = QueryServiceHelper.query(BOS_DEVPORTAL_SHORTCUT, "bizapp", filters);

        // One id per matching row in query order. Duplicate rows give duplicate ids.
        List<String> collectedAppIds = new ArrayList<String>(querys.size());
        for (int i = 0; i < querys.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject)querys.get(i);
            String bizAppId = dynamicObject.getString("bizapp");
            collectedAppIds.add(bizAppId);
        }
        return collectedAppIds;
    }

    /**
     * Caption and number come from the app when bizappId is set. A blank id keeps the default
     * caption and an empty number.
     */
    public static void showAppDetail(IFormView formView, String bizCloudId, String bizappId, String bizunit,
        String bizPageId) {
        LocaleString appName = new LocaleString(ResManager.loadKDString("应用详情", "MyAppUtils_0",
            "bos-devportal-new-plugin", new Object[0]));
        String number = "";
        if (StringUtils.isNotBlank(bizappId)) {
            DynamicObject app =
                BusinessDataServiceHelper.loadSingleFromCache(bizappId, BOS_DEVPORTAL_BIZAPP, "id,name,number");
            if (app == null) {
                // The app may have been deleted since the list was loaded. The user is told to
                // refresh, and nothing is opened.
                formView.showErrorNotification(ResManager.loadKDString("应用已删除，请刷新后操作。", "MyAppUtils_1",
                    "bos-devportal-new-plugin", new Object[0]));
                return;
            }
            appName = new LocaleString(app.getString("name"));
            number = app.getString("number");
        }

        // For example, app id "123" gives the key "AppDetailPageId123". The cache lives on the
        // calling view, so another view does not see this entry.
        String pageIdKey = CustomAppUtil.APP_PAGE_ID + bizappId;
        String appPageId = formView.getPageCache().get(pageIdKey);
        // A cached id is reused only if the view still exists, since a closed tab leaves a stale
        // id behind.
        if (!StringUtils.isBlank(appPageId) && formView.getView(appPageId) != null) {
            IFormView tabView = formView.getView(appPageId);
            activeTabView(formView, tabView, bizCloudId, bizappId, bizunit, bizPageId, number);
        } else {
            String rootPageId = formView.getFormShowParameter().getRootPageId();
            FormShowParameter showAppDetailParameter = new FormShowParameter();
            showAppDetailParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            showAppDetailParameter.getOpenStyle().setTargetKey("tabap");
            showAppDetailParameter.setFormId(BOS_CDP_APPDETAIL);
            showAppDetailParameter.setCustomParam("number", number);
            showAppDetailParameter.setCustomParam("bizPageId", bizPageId);
            showAppDetailParameter.setCustomParam("bizappid", bizappId);
            showAppDetailParameter.setCustomParam("bizUnitId", bizunit);
            showAppDetailParameter.setCustomParam("bizcloudid", bizCloudId);
            showAppDetailParameter.setCaption(appName.getLocaleValue());

            // Looked up before the blank check on rootPageId. When either is missing, control
            // falls through to the modal fallback.
            IFormView parentView = formView.getView(formView.getFormShowParameter().getRootPageId());

            if (StringUtils.isNotBlank(rootPageId)) {
                // The page id is deterministic. Even without a cache entry, a second request for
                // the same app under the same root finds the existing tab.
                String pageId = genPageId4AppDetail(rootPageId, bizappId);
                showAppDetailParameter.setPageId(pageId);
                if (parentView != null) {
                    IFormView tabView = parentView.getView(pageId);
                    if (tabView != null) {
                        activeTabView(formView, tabView, bizCloudId, bizappId, bizunit, bizPageId, number);
                        return;
                    } else {
                        // Records the page id, opens the tab in the root view, then sends the root
                        // view's pending actions through this view so the new tab is rendered.
                        formView.getPageCache().put(pageIdKey, pageId);
                        parentView.showForm(showAppDetailParameter);
                        formView.sendFormAction(parentView);
                    }
                    return;
                }
            }
            // Fallback when there is no root page or root view: the same form opens as a modal
            // dialog without a tab target.
            showAppDetailParameter.getOpenStyle().setShowType(ShowType.Modal);
            showAppDetailParameter.getOpenStyle().setTargetKey("");
            formView.showForm(showAppDetailParameter);
        }
    }

    /**
     * Overwrites the tab's parameters with the new request, reloads its data through its
     * controller (or creates new data if there is none), then activates the tab and sends its
     * actions through the calling view.
     */
    private static void activeTabView(IFormView formView, IFormView tabView, String bizCloudId, String bizappId,
        String bizunit, String bizPageId, String number) {
        tabView.getFormShowParameter().setCustomParam("isTabActive", true);
        tabView.getFormShowParameter().setCustomParam("bizappid", bizappId);
        tabView.getFormShowParameter().setCustomParam("bizUnitId", bizunit);
        tabView.getFormShowParameter().setCustomParam("bizPageId", bizPageId);
        tabView.getFormShowParameter().setCustomParam("number", number);
        tabView.getFormShowParameter().setCustomParam("bizcloudid", bizCloudId);
        IFormController formController = tabView.getService(IFormController.class);
        if (formController != null) {
            formController.loadData();
        } else {
            tabView.getModel().createNewData();
        }
        tabView.activate();
        formView.sendFormAction(tabView);
    }

    /**
     * Plain concatenation with no separator. For example, app "123" under root "R1" gives "123R1".
     */
    private static String genPageId4AppDetail(String pageId, String bizappId) {
        return bizappId + pageId;
    }
}
