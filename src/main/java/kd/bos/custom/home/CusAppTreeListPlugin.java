/*
 * Adds checks to the app tree list before an app is chosen for extension. After new data is
 * created it focuses the root node unless a focusCloudId parameter was passed. Clicking "btnok" is
 * refused in a production environment. Otherwise, unless the checkBizApp parameter is "false", the
 * first selected row's app is validated by checkBizApp, and any failure cancels the click.
 * checkBizApp loads all apps that share the chosen app's master and rejects it if it has further
 * extensions, belongs to the current ISV or lacks permission.
 */
package kd.bos.custom.home;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.armor.core.util.StringUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.plugin.AppTreeListPlugin;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.isv.ISVService;
import kd.bos.list.IListView;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;

public class CusAppTreeListPlugin extends AppTreeListPlugin {
    /**
     * Entity of business apps, used both for the single load and for the cached family query.
     */
    private static final String BOS_DEVPORTAL_BIZ_APP = "bos_devportal_bizapp";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String focusCloudId = (String) this.getView().getFormShowParameter().getCustomParam("focusCloudId");
        // A blank cloud id means no focus target was passed, so the tree starts at its root.
        if (StringUtils.isBlank(focusCloudId)) {
            this.getTreeListView().focusRootNode();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Button) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // The production check runs first, so the other checks never run there.
            if (EnvTypeHelper.isProductEnv()) {
                String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据", "MyAppListOperatePlugin_3", "bos-devportal-new-plugin", new Object[0]);
                this.getView().showErrorNotification(errorMsg);
                evt.setCancel(true);
                return;
            }

            if (this.getView() instanceof IListView) {
                IListView listView = (IListView) this.getView();

                ListSelectedRowCollection rows = listView.getSelectedRows();
                String checkBizApp = (String) this.getView().getFormShowParameter().getCustomParam("checkBizApp");
                // The caller can turn validation off by passing "false" in any letter case.
                if ("false".equalsIgnoreCase(checkBizApp)) {
                    return;
                }
                // With no selected row nothing is checked and the click goes ahead.
                if (rows.size() > 0) {
                    ListSelectedRow row = rows.get(0);
                    String bizAppId = (String) row.getPrimaryKeyValue();
                    if (!checkBizApp(bizAppId)) {
                        evt.setCancel(true);
                    }
                }
            }

        }

    }


    /**
     * Returns true only when the app exists, has no extension below it, belongs to another ISV and
     * passes the permission check. Each failure shows its own tip.
     */
    private boolean checkBizApp(String bizAppId) {
        if (StringUtil.isBlank(bizAppId)) {
            return false;
        }
        DynamicObject bizApp = BusinessDataServiceHelper.loadSingle(bizAppId, BOS_DEVPORTAL_BIZ_APP);
        if (bizApp == null) {
            return false;
        }
        String isv = ISVService.getISVInfo().getId();
        String masterId = bizApp.getString("masterid");
        String appIsv = bizApp.getString("isv");
        // An app with no master id is its own master, so the query still finds its family.
        String qMasterId = StringUtil.isBlank(masterId) ? bizAppId : masterId;
        QFilter parentFilter = new QFilter("masterid", "=", qMasterId);
        QFilter[] filters = {parentFilter};
        String selectFields = "id,number,isv,inheritpath,masterid";
        // Loads from cache every app that shares that master, ordered by inheritpath.
        Map<Object, DynamicObject> extMap = BusinessDataServiceHelper.loadFromCache(BOS_DEVPORTAL_BIZ_APP, selectFields, filters, "inheritpath asc");
        List<String> childrenAppIds = getChildrenApp(extMap, bizAppId, isv);
        int childCount = childrenAppIds.size();
        // Example: app A has extension B, whose inheritpath contains A's id. The list then holds
        // B, so A is rejected and only the last level can be chosen.
        if (childCount > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("存在多级扩展时，只可选择最后一级应用进行扩展", "CusAppTreeListPlugin_0", "bos-custom-devportal-plugin"));
            return false;
        }
        // The selected app belongs to the current ISV, so it would be extended by the same
        // developer.
        if (isv.equals(appIsv)) {
            this.getView().showTipNotification(ResManager.loadKDString("相同开发商禁止多级/平行扩展", "CusAppTreeListPlugin_1", "bos-custom-devportal-plugin"));
            return false;
        }
        // The permission check comes last, after the cheaper local checks.
        boolean isPermission = DevVerifyServiceHelper.verifyPermission(null, bizAppId);
        if (!isPermission) {
            this.getView().showTipNotification(DevportalVerify.getNoPermissionTip());
            return false;
        }
        return true;
    }

    /**
     * Collects the ids of apps whose inheritpath contains bizAppId as a substring. A null map or a
     * blank id gives an empty list.
     */
    private List<String> getChildrenApp(Map<Object, DynamicObject> dynamicObjectMap, String bizAppId, String isv) {
        if (dynamicObjectMap == null || StringUtil.isBlank(bizAppId)) {
            return new ArrayList<>(0);
        }
        List<String> childrenAppIds = new ArrayList<String>(10);
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject app = entry.getValue();
            // Null map values are skipped rather than failing the scan.
            if (app == null) {
                continue;
            }
            String inheritPath = app.getString("inheritpath");
            String currentIsv = app.getString("isv");
            String id = app.getString("id");
            if (StringUtils.isNotBlank(inheritPath) && inheritPath.contains(bizAppId)) {
                childrenAppIds.add(id);
            }
        }
        return childrenAppIds;
    }
}
