/*
 * Drives the side panel of a developer home page. When new data is created, it fills in the user's
 * avatar and name, the ISV id, the code-repository details and, in DCS mode, the DCS Git account.
 * A click on a registered control opens the URL that the static guideItem table holds for that
 * control's key. Two page-cache flags, dcsMode and dcsProjectLinked, decide which code-management
 * panels show and whether the Git account is looked up. Popup close callbacks refresh the ISV or
 * code information, or hand the DCS Git login result to the DCS proxy.
 */
package kd.bos.custom.home;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.custom.config.CustomDevportalPluginProperty;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.designer.dcs.plugin.DCSIconOperatePluginProxy;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;

public class CustomAppListRightPlugin extends AbstractFormPlugin {

    /**
     * Shared by every plugin instance and filled once when the class loads. Keys are control keys.
     * Values are either configured URLs or relative query strings that open platform forms. Later
     * configuration changes are not picked up by this map.
     */
    private static Map<String, String> guideItem = new HashMap<String, String>(16);
    /**
     * Page-cache key. Only the exact string "true" switches the panel into DCS mode. This class
     * reads the key but never writes it.
     */
    private static final String KEY_DCS_MODE = "dcsMode";

    static {
        // A property lookup may yield a blank value. The click handler then ignores that key
        // instead of opening an empty URL.
        guideItem.put("sdk", CustomDevportalPluginProperty.get("sdk_url"));
        guideItem.put("api", CustomDevportalPluginProperty.get("api_url"));
        guideItem.put("devportal", CustomDevportalPluginProperty.get("devportal_url"));
        guideItem.put("featurelabel", CustomDevportalPluginProperty.get("featurelabel_url"));
        guideItem.put("feature", CustomDevportalPluginProperty.get("feature_url"));
        guideItem.put("devlabel", CustomDevportalPluginProperty.get("devlabel_url"));
        guideItem.put("devpage", CustomDevportalPluginProperty.get("devpage_url"));
        guideItem.put("controllabel", CustomDevportalPluginProperty.get("controllabel_url"));
        guideItem.put("devcontrol", CustomDevportalPluginProperty.get("devcontrol_url"));
        guideItem.put("devscript", CustomDevportalPluginProperty.get("devscript_url"));
        guideItem.put("scriptlabel", CustomDevportalPluginProperty.get("scriptlabel_url"));
        guideItem.put("practice", CustomDevportalPluginProperty.get("practice_url"));
        guideItem.put("practicelabel", CustomDevportalPluginProperty.get("practicelabel_url"));
        guideItem.put("guidemore", CustomDevportalPluginProperty.get("guidemore_url"));
        guideItem.put("devstandards", CustomDevportalPluginProperty.get("devstandards_url"));
        guideItem.put("mullangstandards", CustomDevportalPluginProperty.get("mullangstandards_url"));
        guideItem.put("designstandards", CustomDevportalPluginProperty.get("designstandards_url"));
        guideItem.put("standardsmore", CustomDevportalPluginProperty.get("standardsmore_url"));

        // These entries are query strings that open a form on the current site, not full URLs.
        // They are reached through openMenu.
        guideItem.put("codeset", "?formId=bos_param_console");
        guideItem.put("extendpoint", "?formid=bos_bizextcase&billFormId=bos_bizextcase&type=list");
        guideItem.put("clientextend", "?formId=bos_web_develop");
        guideItem.put("modelextend", "?formId=pc_main_console&appNumber=sysext");
        guideItem.put("pluginextend", "?formId=modelm_pluginquery");
        guideItem.put("dict", "?formid=bos_devp_tablelayout&billFormId=bos_devp_tablelayout&type=list");
        guideItem.put("integration", "?formId=pc_main_console&appNumber=iscb");
    }

    /**
     * Every key here must also appear as a case in click, or its clicks do nothing. "mobdevpage"
     * is registered but has no guideItem entry, so its lookup returns null and the click is
     * ignored.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 绑定点击事件
        this.addClickListeners("sdk", "api", "mobdevpage", "devportal", "feature", "devpage", "devcontrol",
            "practice", "guidemore", "devstandards", "mullangstandards", "designstandards", "standardsmore",
            "devscript", "scriptlabel", "practicelabel", "controllabel", "devlabel", "featurelabel");
        this.addClickListeners("extendpoint", "clientextend", "modelextend", "pluginextend", "integration", "dict");
    }

    // 菜单点击事件
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast assumes every click source is a Control, which holds because only
        // addClickListeners keys are registered.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "sdk":
            case "api":
            case "devportal":
            case "feature":
            case "featurelabel":
            case "mobdevpage":
            case "devpage":
            case "devlabel":
            case "devcontrol":
            case "controllabel":
            case "devscript":
            case "scriptlabel":
            case "practice":
            case "practicelabel":
            case "guidemore":
            case "devstandards":
            case "mullangstandards":
            case "designstandards":
            case "standardsmore":
                // 打开URL页面
                String url = guideItem.get(key);
                // A null result (no entry, as for mobdevpage) or a blank one (unset property) ends
                // the handler without opening anything.
                if (StringUtils.isBlank(url)) {
                    return;
                }
                getView().openUrl(url);
                break;
            case "extendpoint":
            case "clientextend":
            case "modelextend":
            case "pluginextend":
            case "integration":
            case "dict":
                // 找到对应界面
                openMenu(key);
                break;
            default:
                break;
        }
    }

    /**
     * The steps run in this order, so the DCS Git lookup comes last and can rely on the panel
     * state set by showCodeManageInfo.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 当前用户信息
        long userId = RequestContext.get().getCurrUserId();
        showUserInfo(userId);
        // 展示isv信息
        showIsvInfo();
        // 展示代码管理信息
        showCodeManageInfo();
        // 展示DCS Git账号信息
        getDCSGitInfo();
    }

    /**
     * 展示DCS Git账号信息
     */
    private void getDCSGitInfo() {
        // A missing dcsMode value counts as off, so non-DCS pages never query the Git login.
        if (!Boolean.TRUE.toString().equals(this.getPageCache().get(KEY_DCS_MODE))) {
            return;
        }
        // Only an explicit "false" stops the lookup. A missing dcsProjectLinked value still
        // proceeds.
        if (Boolean.FALSE.toString().equals(this.getPageCache().get("dcsProjectLinked"))) {
            return;
        }
        Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfoOrShow(this);
        // When no login info is returned, dcsgitaccount keeps its current value.
        if (loginInfo != null) {
            this.getModel().setValue("dcsgitaccount", loginInfo.get("gitEmail"));
        }
    }

    // 弹窗关闭事件
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Callbacks are told apart only by action id. Unknown ids fall through without any action.
        if ("isv_closecallback".equals(e.getActionId())) {
            String ret = "";
            if (e.getReturnData() != null) {
                // The cast expects String return data. Only "1" refreshes the ISV field; null or
                // any other value leaves it unchanged.
                ret = (String) e.getReturnData();
                if ("1".equals(ret)) {
                    // 展示isv信息
                    showIsvInfo();
                }
            }
        } else if ("devSet_closecallback".equals(e.getActionId())) {
            // Reruns the whole panel switch, so a change of code-management settings also flips
            // between the Git and SVN layouts.
            showCodeManageInfo();
        } else if ("dcsGitLoginCallback".equals(e.getActionId())) {
            // DCS Git登录回调
            DCSIconOperatePluginProxy.proxy(this).handleDCSGitLoginCallback(e);
        }
    }

    /**
     * 显示用户信息
     *
     * @param userId 用户ID
     */
    private void showUserInfo(long userId) {
        // 展示头像
        IImage icon = this.getControl("usericon");
        Map<Long, String> userAvatarPathMap =
            UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId), true);
        // The avatar map is keyed by the same userId passed in. A missing or blank path falls back
        // to the bundled default image.
        String imgURL = userAvatarPathMap.get(userId);
        if (StringUtils.isBlank(imgURL)) {
            icon.setUrl("/images/pc/emotion/default_person_82_82.png");
        } else {
            icon.setUrl(imgURL);
        }
        // 显示用户名
        DynamicObject userInfo = UserServiceHelper.getUserInfoByID(userId, "name");
        // An unknown user id yields an empty name rather than a null field value.
        String userName = userInfo == null ? "" : userInfo.getString("name");
        this.getModel().setValue("username", userName);
    }

    /**
     * 展示isv信息
     */
    private void showIsvInfo() {
        String isv = ISVServiceHelper.getISVInfo().getId();
        this.getModel().setValue("isv", isv);
    }

    /**
     * 展示代码管理信息
     */
    private void showCodeManageInfo() {
        // In DCS mode, the branch and address panels are hidden and the DCS panels are shown.
        // Returning here skips the Git and SVN address lookups entirely.
        if (Boolean.TRUE.toString().equals(this.getPageCache().get(KEY_DCS_MODE))) {
            this.getView().setVisible(Boolean.FALSE, "branchflexpanelap", "gitsvnaddrpanelap");
            this.getView().setVisible(Boolean.TRUE, "dcsprjpanelap", "dcsgitpanelap");
            return;
        }

        this.getView().setVisible(Boolean.TRUE, "branchflexpanelap", "gitsvnaddrpanelap");
        this.getView().setVisible(Boolean.FALSE, "dcsprjpanelap", "dcsgitpanelap");
        // 展示地址信息
        boolean isGit = DevportalUtil.isGitManageType();
        // Both layouts write to the same codeurl field. Only Git also fills branch and shows the
        // branch panel and Git label; SVN hides them and shows the SVN label instead.
        if (isGit) {
            String globalGitUrl = DevportalUtil.getGitCommonRemoteUrl();
            this.getModel().setValue("codeurl", globalGitUrl);
            String gitBranch = DevportalCommonUtil.getGitBranch();
            this.getModel().setValue("branch", gitBranch);
            this.getView().setVisible(Boolean.TRUE, "branchflexpanelap", "giturllabel");
            this.getView().setVisible(Boolean.FALSE, "svnurllabel");
        } else {
            String svnUrl = DevportalCommonUtil.getSvnCommonRemoteUrl();
            this.getModel().setValue("codeurl", svnUrl);
            this.getView().setVisible(Boolean.FALSE, "branchflexpanelap", "giturllabel");
            this.getView().setVisible(Boolean.TRUE, "svnurllabel");
        }
    }

    /**
     * 打开菜单
     *
     * @param key 扩展点
     */
    private void openMenu(String key) {
        // Callers pass one of the six fixed keys from click, each of which has an entry in
        // guideItem.
        if (StringUtils.isBlank(key)) {
            return;
        }
        this.getView().openUrl(guideItem.get(key));
    }
}
