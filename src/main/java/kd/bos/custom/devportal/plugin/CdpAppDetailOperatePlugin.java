/*
 * Handles the events of an application detail page in the developer portal, where pages are listed
 * as cards ("entryentity") and as a grid ("gridentryentity") beside a tree of function groups.
 * registerListener wires the controls; click, itemClick, beforeDoOperation, hyperLinkClick,
 * treeNodeClick and treeSuffixIconClick route each key to a page or function-group operation after
 * permission gates. Most operations run in two steps: a modal or confirm box is opened with a
 * callback id while the ids it needs are put in the page cache, then closedCallBack or
 * confirmCallBack dispatches on that id and reads the cached ids back. Git, SVN and DCS work is
 * handed to proxies and utilities by operation key.
 */
package kd.bos.custom.devportal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.custom.designer.CusDevDesignerUtils;
import kd.bos.custom.home.CustomAppUtil;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.dao.GitSaveMetadata;
import kd.bos.designer.dcs.DCSApiHandleUtil;
import kd.bos.designer.dcs.plugin.DCSIconOperatePluginProxy;
import kd.bos.devportal.business.hosting.SvnOperationUtil;
import kd.bos.devportal.business.page.PageRebuild;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.common.DevportalCache;
import kd.bos.devportal.common.extplugin.IBizPageListExtPlugin;
import kd.bos.devportal.common.extplugin.event.GotoPageDesingerEvent;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.common.util.LightExtUtil;
import kd.bos.devportal.git.proxy.GitPagePluginProxy;
import kd.bos.devportal.util.DevportalPermissionUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.SVNManageUtil;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeSuffixIconClickEvent;
import kd.bos.form.control.events.TreeSuffixIconClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Style;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;

/**
 * 云-应用设计器-详情页面工具栏、工具条、树、卡片视图视图和列表视图操作
 */
public class CdpAppDetailOperatePlugin extends AbstractCdpAppDetailPlugin implements HyperLinkClickListener,
        RowClickEventListener, TreeNodeClickListener, TreeSuffixIconClickListener {
    /**
     * Shared logger; clearSubMetadata, copyPage, saveMetadataToRepository and writeLog catch their
     * failures and log them here instead of rethrowing, so the UI flow that called them carries
     * on.
     */
    private static final Log log = LogFactory.getLog(CdpAppDetailOperatePlugin.class);

    /**
     * Resource project name passed with every ResManager key lookup and MultiLangEnumBridge, so
     * all prompt texts of this plugin are localized from one bundle.
     */
    private static final String BOS_CUSTOM_DEVPORTAL_PLUGIN = "bos-custom-devportal-plugin";

    /**
     * Registers every control key this plugin reacts to; a key that is not registered here never
     * reaches click or itemClick, and a registered key with no matching case there is silently
     * ignored.
     */
    @Override
    public void registerListener(EventObject e) {
        // Plain click keys: page operations on the card view, the function-group "newbizunit"
        // vector, the card/grid view switches (both the buttons and the flex containers) and the
        // two DCS tip-panel buttons.
        super.addClickListeners(new String[]{"collected", "uncollected", "edit", "delete", "preview", "view", "enable",
                "disable", "gitoperate", "lock", "unlock", "morelayout", "newbizunit", "btngrid", "btncard",
                "cardiconflex", "gridiconflex", "dcsignore", "dcsapppull"});
        // The card entry and the grid show the same page list; each handler later reads the
        // selected row from the entry that raised the event, so both controls need their own
        // listeners.
        CardEntry cardEntry = getView().getControl("entryentity");
        cardEntry.addCardGroupOpsListeners(this);
        cardEntry.addHyperClickListener(this);
        cardEntry.addRowClickListener(this);
        EntryGrid entryGrid = getView().getControl("gridentryentity");
        entryGrid.addHyperClickListener(this);
        entryGrid.addItemClickListener(this);

        // Item clicks from these toolbars and vectors are split in itemClick by whether the source
        // is a Toolbar or a Vector.
        addItemClickListeners(new String[]{"toolbarap", "gitoperate", "svnoperate", "moreop", "dcsoperate"});
        TreeView treeView = getView().getControl("treeviewap");
        // The tree control may be absent from the form, so its listeners are only attached when
        // the lookup returns a control.
        if (treeView != null) {
            treeView.addTreeNodeClickListener(this);
            treeView.addTreeSuffixIconClickListeners(this);
        }
    }

    /**
     * A hyperlink in either grid opens the page designer for that grid's selected row; events
     * without a field name or from a non-grid source are ignored.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if (fieldName != null) {
            Object source = evt.getSource();
            if (source instanceof AbstractGrid) {
                AbstractGrid grid = (AbstractGrid) source;
                String entryKey = grid.getKey();
                // The grid's own key is used as the entry key, so a click in the card entry and
                // one in the grid each resolve the selection from their own rows.
                PageItem selectedPageItem = getSelectedPageItem(entryKey);
                if (selectedPageItem == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择一条记录。", "CdpAppDetailOperatePlugin_0", BOS_CUSTOM_DEVPORTAL_PLUGIN));
                    return;
                }
                gotoPageDesigner(selectedPageItem.number, selectedPageItem.formId, selectedPageItem.bizAppId,
                        selectedPageItem.bizUnitId);

            }
        }
    }

    /**
     * The clicked node id is a function-group id; caching it as cacheFocusUnitId makes it the
     * focus group used later by getNewObjBizUnitId, handleEditUnitWindowClose and
     * handlePageDeleteCallBack.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String focusUnitId = (String) evt.getNodeId();
        getPageCache().put("cacheFocusUnitId", focusUnitId);
        // Called with an empty page id after the focus group changes, as every refresh in this
        // class does when no particular page is to be targeted.
        renderFormPage("");
    }

    /**
     * Dispatches confirm boxes by callback id after the base class has handled the event. Unit
     * delete, SVN, Git and commit-and-push act only on Yes; the Git conflict branch passes the
     * whole event on, and the enable/forbid branch checks for Yes itself.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("unitDeleteCallBack".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                handleUnitDeleteConfirmCallBack();
            }
        } else if ("svnOperateCallBack".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                handleSvnOperateConfirmCallBack();
            }
        } else if ("gitOperateCallBack".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                handleGitOperateConfirmCallBack();
            }
        } else if ("gitConflictCallBack".equals(messageBoxClosedEvent.getCallBackId())) {
            handleGitConflictConfirmCallBack(messageBoxClosedEvent);
        } else if ("enableFormCallBack".equals(messageBoxClosedEvent.getCallBackId())
                || "forbiddenFormCallBack".equals(messageBoxClosedEvent.getCallBackId())) {
            handleEnableOrForbiddenFormConfirmCallBack(messageBoxClosedEvent);
        } else if ("gitCommitAndPushConfirmBack".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                handleGitCommitAndPushConfirmBack();
            }
        }
    }

    /**
     * The Git proxy is driven by method-name strings, so each name passed to invoke must match a
     * method the proxy resolves; the empty string is passed as its single argument.
     */
    private void handleGitCommitAndPushConfirmBack() {
        GitPagePluginProxy.getProxy(this).invoke("gitCommitAndPushConfirmBack", new Object[]{""});
    }

    /**
     * Runs after the enable or disable confirm. It reads the three ids publishForm put in the page
     * cache, flips the enabled flag on both the form and entity metadata, saves both, rebuilds
     * runtime metadata for the master id, writes a metadata log and refreshes the page list.
     */
    private void handleEnableOrForbiddenFormConfirmCallBack(MessageBoxClosedEvent event) {
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            String bizFormId = getPageCache().get("bizformid");
            String bizMasterId = getPageCache().get("masterid");
            String bizEntityId = getPageCache().get("bizentityid");
            DynamicObject formObject = BusinessDataServiceHelper.loadSingle(bizFormId, "bos_formmeta");
            DynamicObject entityObject = BusinessDataServiceHelper.loadSingle(bizEntityId, "bos_entitymeta");
            // The version is set to the current time in milliseconds, so every toggle gives the
            // form record a new, larger version value.
            formObject.set("version", System.currentTimeMillis());
            // The callback id decides the direction: "enableFormCallBack" sets both records to
            // TRUE, "forbiddenFormCallBack" to FALSE; the same id picked the confirm text in
            // publishForm.
            if ("enableFormCallBack".equals(event.getCallBackId())) {
                formObject.set("enabled", Boolean.TRUE);
                entityObject.set("enabled", Boolean.TRUE);
            } else if ("forbiddenFormCallBack".equals(event.getCallBackId())) {
                formObject.set("enabled", Boolean.FALSE);
                entityObject.set("enabled", Boolean.FALSE);
            }
            SaveServiceHelper.update(formObject);
            SaveServiceHelper.update(entityObject);
            // The rebuild is keyed by the master id cached by publishForm, not by the form id, so
            // the runtime metadata of the master form is regenerated.
            clearSubMetadata(bizMasterId);
            String formNumber = formObject.getString("number");
            // The number is read from the saved form object so the log entry carries both id and
            // number.
            writeLog(bizFormId, formNumber, MetaLogType.PageEnable);

            getPageCache().remove("bizformid");
            getPageCache().remove("masterid");
            getPageCache().remove("bizentityid");
            getView().showSuccessNotification(
                    ResManager.loadKDString("操作成功", "CdpAppDetailOperatePlugin_60", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            // 刷新当前表单
            renderFormPage("");
        }
    }

    /**
     * 清除子元数据
     *
     * @param formId 单据标识
     */
    private void clearSubMetadata(String formId) {
        // A blank id would give nothing to rebuild, so the method returns before any work is
        // queued.
        if (StringUtils.isBlank(formId)) {
            return;
        }

        // The synchronous rebuild of the single form comes first; its failure is logged and shown
        // to the user but does not stop the background rebuild queued after it.
        try {
            MetadataDao.rebuildRuntimeMetaById(formId);// 单个重构
        } catch (Exception e) {
            log.error(String.format("rebuild formId:%s error", formId), e);
            getView().showErrorNotification(e.getMessage());
        }
        // Queues a PageRebuild task on PageRebuild.es for this one id; the current RequestContext
        // is captured here and handed over because the task runs on the executor's thread.
        PageRebuild.es.execute(new PageRebuild(RequestContext.get(), Collections.singletonList(formId)));
    }

    private void handleGitConflictConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        GitPagePluginProxy.getProxy(this).invoke("gitConflictConfirmCallBack", new Object[]{messageBoxClosedEvent});
    }

    /**
     * Runs after Yes on the unit delete confirm. deleteUnitConfirm cached bizunitid and bizappid;
     * bizunitid is removed before deleting, but bizappid is removed only afterwards because
     * deleteUnit reads it from the cache.
     */
    private void handleUnitDeleteConfirmCallBack() {
        String bizUnitId = getPageCache().get("bizunitid");
        getPageCache().remove("bizunitid");
        this.deleteUnit(bizUnitId);
        getPageCache().remove("bizappid");
        // After deletion the static data is reloaded with no focus group and the page list
        // rendered again, since the previously focused group may be the one just deleted.
        fillStaticData("");
        renderFormPage("");
    }

    /**
     * Resumes an SVN operation after Yes: the operation id, type, key and session id are read from
     * the JSON stored under "svninfo", which is removed before the call so the entry is used only
     * once.
     */
    private void handleSvnOperateConfirmCallBack() {
        JSONObject svnInfo = JSONObject.parseObject(getPageCache().get("svninfo"));
        String id = svnInfo.getString("svnoperateid");
        String type = svnInfo.getString("svnoperatetype");
        String operateKey = svnInfo.getString("svnoperatekey");
        String sessionId = svnInfo.getString("svnoperatesessionid");
        getPageCache().remove("svninfo");
        // The false argument is passed unchanged to beforeSvnOperate, the same as the direct diff
        // and log path in svnOperate.
        SvnOperationUtil.beforeSvnOperate(operateKey, id, type, sessionId, false, this);
    }

    private void handleGitOperateConfirmCallBack() {
        GitPagePluginProxy.getProxy(this).invoke("gitOperateConfirmCallBack", new Object[0]);
    }

    /**
     * Dispatches closed child windows by action id. The more-layout window always triggers a
     * refresh; every other action needs both an action id and non-null return data, so closing a
     * dialog without a result does nothing except clear the lock entry key.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if ("morelayoutCloseCallBack".equals(actionId)) {
            renderFormPage("");
            return;
        }
        if ((null != actionId) && (null != e.getReturnData())) {
            switch (actionId) {
                case "newunitWindowClose":
                    handleNewUnitWindowClose(e);
                    break;
                case "editunitWindowClose":
                    handleEditUnitWindowClose(e);
                    break;
                case "exportsourcecallback":
                    handleExportSourceCallback(e);
                    break;
                case "movepagecallback":
                    handleMovePageCallback(e);
                    break;
                case "copypagecallback":
                    // Copy and inherit share one handler; the message text and the action id
                    // passed as type decide which success text is shown and which operation number
                    // is logged.
                    String copyMsg = ResManager.loadKDString("页面复制成功。", "CdpAppDetailOperatePlugin_3", BOS_CUSTOM_DEVPORTAL_PLUGIN);
                    handleCopyPageCallback(e, copyMsg, "copypagecallback");
                    break;
                case "viewPageInheritTree_close":
                    handleViewCallback(e);
                    break;
                case "pageDeleteCallBack":
                    handlePageDeleteCallBack(e);
                    break;
                case "inheritPageWindowClose":
                    String inheritMsg = ResManager.loadKDString("页面继承成功。", "CdpAppDetailOperatePlugin_4", BOS_CUSTOM_DEVPORTAL_PLUGIN);
                    handleCopyPageCallback(e, inheritMsg, "inheritPageWindowClose");
                    break;
                case "refreshpagelistcallback":
                    handleRefreshPageCallBack(e);
                    break;
                // New, extend and inherit-object wizards all return the same map shape, so they
                // share one handler that saves the new page and opens it in the designer.
                case "createPageCallBack":
                case "extendPageCallBack":
                case "inheritObjCallBack":
                    handleAppDetailsCreateCallBack(e);
                    break;
                case "gitlogincallback":
                    handleGitLoginCallback(e);
                    break;
                case "gitcommitcallback":
                    handleGitCommitCallback(e);
                    break;
                case "gitupdatecallback":
                    handleGitUpdateCallback(e);
                    break;
                case "gitCommitNewCallBack":
                    handleGitCommitNewCallBack(e);
                    break;
                case "gitPushNewCallBack":
                    // Git push results are handed to the proxy directly with the whole close
                    // event.
                    GitPagePluginProxy.getProxy(this).invoke("gitPushNewCallBack", new Object[]{e});
                    break;
                case "gitPullUpdateMetaCallBack":
                    handleGitPullUpdateMetaCallBack(e);
                    break;
                case "gitRestoreCallBack":
                    handleGitRestoreCallBack(e);
                    break;
                case "gitPullConflictCallBack":
                    handleGitPullConflictCallBack(e);
                    break;
                case "gitLoginInfoCallBack":
                    handleGitLoginInfoCallBack(e);
                    break;
                case "dcsapppullcallback":
                    // After a DCS application pull the diff tip is shown and the card entry is
                    // redrawn so changed rows appear.
                    showDiffTip();
                    getView().updateView("entryentity");
                    break;
                case "dcsPullCallback":
                    DCSIconOperatePluginProxy.proxy(this).handlePullCallback(e);
                    break;
                default:
                    break;
            }
        } else {
            // 关闭窗口
            if ("refreshpagelistcallback".equals(actionId)) {
                // The lock dialog was closed without return data, so the entry key stored by
                // lockFrom is dropped here to keep it from affecting a later refresh.
                getPageCache().remove("lockFormEntryKey");
            }
        }
    }

    private void handleGitCommitNewCallBack(ClosedCallBackEvent event) {
        GitPagePluginProxy.getProxy(this).invoke("gitCommitNewCallBack", new Object[]{event});
    }

    private void handleGitCommitCallback(ClosedCallBackEvent event) {
        GitPagePluginProxy.getProxy(this).invoke("gitCommitCallback", new Object[]{event});
    }

    private void handleGitPullUpdateMetaCallBack(ClosedCallBackEvent event) {
        GitPagePluginProxy.getProxy(this).invoke("gitPullUpdateMetaCallBack", new Object[]{event});
    }

    private void handleGitRestoreCallBack(ClosedCallBackEvent e) {
        GitPagePluginProxy.getProxy(this).invoke("gitRestoreCallBack", new Object[]{e});
    }

    private void handleGitPullConflictCallBack(ClosedCallBackEvent e) {
        GitPagePluginProxy.getProxy(this).invoke("gitPullConflictCallBack", new Object[]{e});
    }

    /**
     * Unlike the other Git callbacks, this one unwraps the return data as a String and passes only
     * that value to the proxy.
     */
    private void handleGitLoginInfoCallBack(ClosedCallBackEvent e) {
        String arg = (String) e.getReturnData();
        GitPagePluginProxy.getProxy(this).invoke("gitLoginInfoCallBack", new Object[]{arg});
    }

    private void handleGitUpdateCallback(ClosedCallBackEvent event) {
        GitPagePluginProxy.getProxy(this).invoke("gitUpdateCallback", new Object[]{event});
    }

    private void handleGitLoginCallback(ClosedCallBackEvent event) {
        GitPagePluginProxy.getProxy(this).invoke("gitLoginCallback", new Object[]{event});
    }

    /**
     * Handles the create, extend and inherit wizards. The return map uses camel-case keys
     * bizAppId, bizPageId and bizUnitId; the new page is saved to the repository, the list is
     * focused on its group and page, and the designer is opened.
     */
    private void handleAppDetailsCreateCallBack(ClosedCallBackEvent e) {
        @SuppressWarnings("unchecked")
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
        String bizAppId = (String) returnData.get("bizAppId");
        String formId = (String) returnData.get("bizPageId");
        String bizUnitId = (String) returnData.get("bizUnitId");
        saveMetadataToRepository(bizAppId, formId);
        fillStaticData(bizUnitId);
        renderFormPage(formId);
        // The page number is looked up by id after the save, since gotoPageDesigner opens the
        // designer by number rather than id.
        String pageNumber = MetadataDao.getNumberById(formId);
        gotoPageDesigner(pageNumber, formId, bizAppId, bizUnitId);
    }

    private void handleExportSourceCallback(ClosedCallBackEvent event) {
        String message = (String) event.getReturnData();
        // Only the exact string "EXPORT_SUCCESS" produces a notification; any other return value,
        // including a failure text, is silently ignored here.
        if (StringUtils.isNotBlank(message) && "EXPORT_SUCCESS".equals(message)) {
            getView().showSuccessNotification(
                    ResManager.loadKDString("导出成功。", "CdpAppDetailOperatePlugin_5", BOS_CUSTOM_DEVPORTAL_PLUGIN), Integer.valueOf(1000));
        }
    }

    /**
     * Runs after the lock/unlock dialog returns. On "SUCCESS" it clears the lock cache entries,
     * re-queries the lock state of the cached page number and toggles the lock and unlock items on
     * the row that was active in the entry recorded by lockFrom.
     */
    private void handleRefreshPageCallBack(ClosedCallBackEvent event) {
        String result = (String) event.getReturnData();
        if (StringUtils.equals("SUCCESS", result)) {
            // The general lock cache is cleared first, then the entry for the specific number
            // stored by lockFrom, and that number's page-cache entry is removed.
            DevportalCache.clearLock(true);
            String lock_number = getPageCache().get("lock_number");
            if (lock_number != null) {
                DevportalCache.clearLock(lock_number, false);
                getPageCache().remove(lock_number);
            }
            getView().showSuccessNotification(
                    ResManager.loadKDString("操作成功", "CdpAppDetailOperatePlugin_60", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            // Lock state is read again from the service rather than assumed from the dialog, so
            // the buttons match what is stored after the operation.
            boolean isLock = DevVerifyServiceHelper.isLockFormByNumber(lock_number);
            String entryKey = getPageCache().get("lockFormEntryKey");
            // The row index comes from the entry key cached by lockFrom but is applied to both the
            // card entry and the grid, which relies on both views listing the pages in the same
            // row order.
            int currentRowIndex = getModel().getEntryCurrentRowIndex(entryKey);
            CardEntry cardEntry = getView().getControl("entryentity");
            // Visibility is derived only from isLock: when it is true the "lock" item is visible
            // and "unlock" hidden on the card row, and the grid's "gridformop" column gets the
            // same split.
            cardEntry.setChildVisible(isLock, currentRowIndex, new String[]{"lock"});
            cardEntry.setChildVisible(!isLock, currentRowIndex, new String[]{"unlock"});
            EntryGrid entryGrid = (EntryGrid) getControl("gridentryentity");
            List<String> showOpItemKeys = new ArrayList(1);
            List<String> hideOpItemKeys = new ArrayList(1);
            if (isLock) {
                showOpItemKeys.add("lock");
                hideOpItemKeys.add("unlock");
            } else {
                showOpItemKeys.add("unlock");
                hideOpItemKeys.add("lock");
            }
            entryGrid.showOperateItems("gridformop", currentRowIndex, showOpItemKeys);
            entryGrid.hideOperateItems("gridformop", currentRowIndex, hideOpItemKeys);
        }
        // Removed on every path through this handler, so the next lock operation always stores a
        // fresh entry key.
        getPageCache().remove("lockFormEntryKey");
    }

    /**
     * Finishes a page delete after the confirm dialog. Nothing happens unless the map exists and
     * its "btn" value is "ok"; an error message in "msg" is shown but does not stop the delete
     * when "success" is also present.
     */
    private void handlePageDeleteCallBack(ClosedCallBackEvent event) {
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) event.getReturnData();
        if ((map == null) || (!"ok".equals(map.get("btn"))))
            return;

        String msg = (String) map.get("msg");
        String success = (String) map.get("success");
        Boolean isDelGITMetaData = (Boolean) map.get("isdelgitmetadata");
        if (msg != null) {
            getView().showErrorNotification(msg);
        }
        // The ids were cached by deletePageConfirm; note the app id is read under the key
        // "bizAppId", matching how it was stored there.
        String formId = getPageCache().get("formid");
        if (success != null) {
            String bizUnitId = getPageCache().get("bizunitid");
            // The collection flag was cached as a string; Boolean.valueOf maps a missing entry to
            // false.
            Boolean isCollection = Boolean.valueOf(getPageCache().get("iscollection"));
            String bizAppId = getPageCache().get("bizAppId");
            getPageCache().remove("formid");
            getPageCache().remove("iscollection");
            // The application's development type is passed to deletePage together with the page
            // type and form entity name.
            AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            String type = appMeta.getDevType();

            // The delete log entry is written before the delete call, so it exists even when the
            // delete reports a failure.
            writeLog(formId, null, MetaLogType.PageDelete);

            // 删除页面
            Map<String, Object> result = devportalUtil.deletePage(formId, bizUnitId, isCollection, bizAppId, type, "PAGE_TYPE",
                    "bos_formmeta");
            // A result is treated as failed only when it has a message and "success" is missing or
            // false; for example {message:"x", success:false} shows "x" and stops before any
            // refresh, while {message:"x", success:true} continues.
            if ((result != null) && (result.get("message") != null)
                    && ((result.get("success") == null) || (!(Boolean) result.get("success")))) {
                getView().showErrorNotification(result.get("message").toString());
                return;
            }
            // The refresh keeps the group the user had focused in the tree rather than the group
            // the deleted page belonged to.
            String focusBizUnitId = getPageCache().get("cacheFocusUnitId");
            fillStaticData(focusBizUnitId);
            renderFormPage("");

            // 处理sessionid
            String jSessionId = (String) map.get("jsessionid");
            // A session id returned by the dialog is forwarded to the client through the
            // SAVE_JSESSION_ID action under the key "svnmsg".
            if (StringUtils.isNotBlank(jSessionId)) {
                JSONObject sessionId = new JSONObject();
                sessionId.put("svnmsg", jSessionId);
                ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("SAVE_JSESSION_ID", sessionId);
            }
            // When the delete reports a problem under "rebuildruntimemeta", a tip with that text
            // is shown instead of the plain success notification.
            if ((result != null) && (result.get("rebuildruntimemeta") != null)) {
                getView().showTipNotification(String.format(
                        ResManager.loadKDString("删除成功,存在问题：%s", "CdpAppDetailOperatePlugin_6", BOS_CUSTOM_DEVPORTAL_PLUGIN),
                        new Object[]{result.get("rebuildruntimemeta")}));
            } else {
                getView().showSuccessNotification(
                        ResManager.loadKDString("删除成功。", "CdpAppDetailOperatePlugin_7", BOS_CUSTOM_DEVPORTAL_PLUGIN), Integer.valueOf(1000));
            }
        }
    }

    /**
     * Handles a jump chosen in the inheritance tree opened by view. If the target page belongs to
     * the application cached as currentAppId, the list is focused on its group and page; otherwise
     * the detail page of the other application is opened.
     */
    private void handleViewCallback(ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            String currentAppId = getPageCache().get("currentAppId");
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            String bizUnitId = (String) returnData.get("bizunitid");
            String bizAppId = (String) returnData.get("bizappid");
            String bizPageId = (String) returnData.get("bizpageid");
            String bizCloudId = (String) returnData.get("bizcloudid");
            if (StringUtils.equals(currentAppId, bizAppId)) {
                Map<String, Map<String, Object>> bizUnits = getBizUnits(bizAppId, true);
                // The target group must still exist in the application's group map; if it is
                // missing the user is asked to refresh instead of rendering an invalid focus.
                if ((bizUnits != null) && (bizUnits.containsKey(bizUnitId))) {
                    fillStaticData(bizUnitId);
                    renderFormPage(bizPageId);
                } else {
                    getView().showTipNotification(
                            ResManager.loadKDString("所选页面的功能分组不存在，请刷新。", "CdpAppDetailOperatePlugin_8", BOS_CUSTOM_DEVPORTAL_PLUGIN));
                }
            } else {
                CustomAppUtil.showAppDetail(getView(), bizCloudId, bizAppId, bizUnitId, bizPageId);
            }
        }
    }

    /**
     * Handles the copy and inherit dialogs. On success the target location is checked, the new
     * page is saved to the repository and an operation log is written; on failure the returned
     * message is shown.
     */
    @SuppressWarnings("unchecked")
    private void handleCopyPageCallback(ClosedCallBackEvent e, String msg, String type) {
        Map<String, Object> map = (Map<String, Object>) e.getReturnData();
        if (map != null) {
            // The "success" value is unboxed directly, so the dialog must always return it as a
            // Boolean.
            if ((Boolean) map.get("success")) {
                String bizCloudId = map.get("bizcloudid").toString();
                String bizAppId = map.get("bizappid").toString();
                String bizUnitId = map.get("bizunitid").toString();
                String bizPageId = map.get("bizpageid").toString();
                // The returned ids go through markTargetPage, which only verifies the target group
                // exists in its application before rendering.
                markTargetPage(bizCloudId, bizAppId, bizUnitId, bizPageId);
                saveMetadataToRepository(bizAppId, bizPageId);
                getView().showSuccessNotification(msg);

                MultiLangEnumBridge opName = new MultiLangEnumBridge();
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge();
                String opNumber = "";
                // The type maps to the logged operation: "inheritPageWindowClose" logs "inherit",
                // "copypagecallback" logs "copy"; closedCallBack only ever passes these two
                // values.
                if ("inheritPageWindowClose".equals(type)) {
                    opNumber = "inherit";
                    opName = new MultiLangEnumBridge("继承", "CdpAppDetailOperatePlugin_9", BOS_CUSTOM_DEVPORTAL_PLUGIN);
                    opDesc = new MultiLangEnumBridge("继承页面", "CdpAppDetailOperatePlugin_10", BOS_CUSTOM_DEVPORTAL_PLUGIN);
                } else if ("copypagecallback".equals(type)) {
                    opNumber = "copy";
                    opName = new MultiLangEnumBridge("复制", "CdpAppDetailOperatePlugin_11", BOS_CUSTOM_DEVPORTAL_PLUGIN);
                    opDesc = new MultiLangEnumBridge("复制页面", "CdpAppDetailOperatePlugin_12", BOS_CUSTOM_DEVPORTAL_PLUGIN);
                }
                AppUtils.addOpLog("bos_formmeta", opNumber, "bos_formmeta", "1", opName, opDesc, new String[0]);
            } else if (!(Boolean) map.get("success")) {
                getView().showErrorNotification(map.get("message").toString());
            }
        }
    }

    /**
     * The move dialog returns a JSONObject with bizpageid, bizappid and bizunitid; the moved page
     * is saved to the repository before the list is re-rendered.
     */
    private void handleMovePageCallback(ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            JSONObject arg = (JSONObject) event.getReturnData();
            String bizPageId = arg.getString("bizpageid");
            String bizAppId = arg.getString("bizappid");
            saveMetadataToRepository(bizAppId, bizPageId);
            locateResourcePos(arg);
            getView().showSuccessNotification(
                    ResManager.loadKDString("移动成功。", "CdpAppDetailOperatePlugin_13", BOS_CUSTOM_DEVPORTAL_PLUGIN));
        }
    }

    /**
     * Reads only bizunitid and bizappid from the argument. If that group is not in the
     * application's group map, a message is shown and nothing is rendered; otherwise the list is
     * rendered with no particular page.
     */
    private void locateResourcePos(JSONObject arg) {
        String bizUnitId = arg.getString("bizunitid");
        String bizAppId = arg.getString("bizappid");
        Map<String, Map<String, Object>> bizUnits = getBizUnits(bizAppId, true);
        Map<String, Object> targetUnit = (Map) bizUnits.get(bizUnitId);
        if (targetUnit == null) {
            getView().showMessage(
                    ResManager.loadKDString("当前页面所属功能分组不存在，无法跳转。", "CdpAppDetailOperatePlugin_14", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }
        renderFormPage("");
    }

    /**
     * A new group chosen in the dialog is returned as "selectedUnit" in a JSONObject; when present
     * it becomes the focus, otherwise the static data is reloaded with an empty focus.
     */
    private void handleNewUnitWindowClose(ClosedCallBackEvent event) {
        String newBizUnitId = "";
        if ((event.getReturnData() instanceof JSONObject)) {
            JSONObject returnData = (JSONObject) event.getReturnData();
            String selectedUnit = (String) returnData.get("selectedUnit");
            if (selectedUnit != null) {
                newBizUnitId = selectedUnit;
            }
        }
        // Removes the app id cached by openUnitEditWindow before reloading.
        getPageCache().remove("bizappid");
        fillStaticData(newBizUnitId);
        renderFormPage("");
    }

    /**
     * After editing a group the focus stays on the group the tree had selected, read from
     * cacheFocusUnitId.
     */
    private void handleEditUnitWindowClose(ClosedCallBackEvent event) {
        getPageCache().remove("bizappid");
        String focusUnitId = getPageCache().get("cacheFocusUnitId");
        fillStaticData(focusUnitId);
        renderFormPage("");
    }

    /**
     * Packs the four ids into the same JSON shape the move dialog returns, so copy and inherit
     * results reuse locateResourcePos.
     */
    private void markTargetPage(String bizCloudId, String bizAppId, String bizUnitId, String bizPageId) {
        JSONObject arg = new JSONObject();
        arg.put("bizcloudid", bizCloudId);
        arg.put("bizappid", bizAppId);
        arg.put("bizunitid", bizUnitId);
        arg.put("bizpageid", bizPageId);
        arg.put("isneedguide", Boolean.TRUE);
        locateResourcePos(arg);
    }

    /**
     * Item clicks are split by source type: toolbar items create, extend or inherit objects,
     * vector items act on the selected card. A blank item key shows an error instead.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.isNotBlank(itemKey)) {
            Object source = evt.getSource();
            if ((source instanceof Toolbar)) {
                toolBarItemClick(itemKey, evt);
            } else if ((source instanceof Vector)) {
                vectorItemClick(itemKey, evt);
            }
        } else {
            getView().showErrorNotification(
                    ResManager.loadKDString("传入参数为空。", "CdpAppDetailOperatePlugin_15", BOS_CUSTOM_DEVPORTAL_PLUGIN));
        }
    }

    /**
     * Toolbar actions apply to the whole application, whose id comes from the form's show
     * parameter; checkOpPerm gets an empty form id, which skips its light-extension check.
     */
    private void toolBarItemClick(String itemKey, ItemClickEvent evt) {
        String bizAppId = (String) getView().getFormShowParameter().getCustomParam("bizappid");
        if (!checkOpPerm(itemKey, "")) {
            return;
        }

        switch (itemKey) {
            case "extobj":
                gotoExtendEntrance(bizAppId);
                break;
            case "newobj":
                gotoCreateEntrance(bizAppId);
                break;
            case "inheritobj":
                gotoInheritPage(bizAppId);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the inherit-object wizard. Gates run in order: add permission, application permission
     * (no lock check, since no page number is given), and ownership by the current developer; then
     * the target group is resolved.
     */
    private void gotoInheritPage(String bizAppId) {
        if (!checkAddPermission()) {
            return;
        }
        if (!verifyPermissionAndLock(bizAppId, "", null)) {
            return;
        }
        boolean isOwner = AppUtils.checkResourceBelongsToCurDeveloper(bizAppId);
        if (!isOwner) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前应用不属于当前开发商，禁止新建、继承对象。",
                            "CdpAppDetailOperatePlugin_66", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_cdp_inheritobj");
        parameter.setCaption(
                ResManager.loadKDString("继承对象", "CdpAppDetailOperatePlugin_65", BOS_CUSTOM_DEVPORTAL_PLUGIN));
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        String bizUnitId = getNewObjBizUnitId(bizAppId);
        if (StringUtils.isBlank(bizUnitId)) {
            // A blank group id means getNewObjBizUnitId has already shown its tip, so the wizard
            // is not opened.
            return;
        }
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String sourceAppId = bizAppId;
        // For an extension application (dev type "2") the wizard works on its master. Example:
        // extension E with master M gives app and bizAppId = M and bizExtAppId = E; for any other
        // application all three are E.
        if ("2".equals(appMetadata.getDevType())) {
            sourceAppId = appMetadata.getMasterId();
        }
        parameter.setCustomParam("app", sourceAppId);
        parameter.setCustomParam("bizAppId", sourceAppId);
        parameter.setCustomParam("bizExtAppId", bizAppId);
        parameter.setCustomParam("bizunitid", bizUnitId);
        parameter.setCustomParam("fungroup", bizUnitId);
        CloseCallBack callBack = new CloseCallBack(this, "inheritObjCallBack");
        parameter.setCloseCallBack(callBack);
        getView().showForm(parameter);
    }

    /**
     * Opens the new-object guide with the same gates and group resolution as gotoInheritPage; here
     * only app and bizExtAppId carry application ids.
     */
    private void gotoCreateEntrance(String bizAppId) {
        if (!checkAddPermission()) {
            return;
        }
        if (!verifyPermissionAndLock(bizAppId, "", null)) {
            return;
        }
        boolean isOwner = AppUtils.checkResourceBelongsToCurDeveloper(bizAppId);
        if (!isOwner) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前应用不属于当前开发商，禁止新建、继承对象。",
                            "CdpAppDetailOperatePlugin_66", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_cdp_pagenewguide");

        String bizUnitId = getNewObjBizUnitId(bizAppId);
        if (StringUtils.isBlank(bizUnitId)) {
            return;
        }
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String sourceAppId = bizAppId;
        if ("2".equals(appMetadata.getDevType())) {
            sourceAppId = appMetadata.getMasterId();
        }
        fsp.setCustomParam("app", sourceAppId);
        fsp.setCustomParam("bizExtAppId", bizAppId);
        fsp.setCustomParam("bizunitid", bizUnitId);
        fsp.setCustomParam("fungroup", bizUnitId);
        fsp.setCaption(ResManager.loadKDString("新建对象", "CdpAppDetailOperatePlugin_17", BOS_CUSTOM_DEVPORTAL_PLUGIN));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "createPageCallBack"));
        getView().showForm(fsp);
    }

    /**
     * Opens the extension guide. It requires modify permission, application permission and
     * ownership, then loads the application record and allows only applications whose type is "2";
     * a missing record asks the user to refresh.
     */
    private void gotoExtendEntrance(String bizAppId) {
        if (!checkModifyPermission()) {
            return;
        }
        if (!verifyPermissionAndLock(bizAppId, "", null)) {
            return;
        }
        boolean isOwner = AppUtils.checkResourceBelongsToCurDeveloper(bizAppId);
        if (!isOwner) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前应用不属于当前开发商，禁止扩展。",
                            "CdpAppDetailOperatePlugin_22", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }

        DynamicObject app = BusinessDataServiceHelper.loadSingle(
                bizAppId, "bos_devportal_bizapp", "type, masterid");

        if (app == null) {
            getView().showErrorNotification(
                    ResManager.loadKDString("应用不存在，请刷新页面。", "CdpAppDetailOperatePlugin_23", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }

        boolean isExtApp = "2".equals(app.getString("type"));
        if (!isExtApp) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前应用不是扩展应用，禁止扩展。", "CdpAppDetailOperatePlugin_24", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }

        // The guide receives the master application as bizAppId and the current extension
        // application as bizExtAppId.
        String masterId = app.getString("masterid");
        FormShowParameter showExtendParameter = new FormShowParameter();
        showExtendParameter.getOpenStyle().setShowType(ShowType.Modal);
        showExtendParameter.setFormId("bos_cusdev_extguide");
        showExtendParameter.setCustomParam("bizAppId", masterId);
        showExtendParameter.setCustomParam("bizExtAppId", bizAppId);
        CloseCallBack extendCallBack = new CloseCallBack(this, "extendPageCallBack");
        showExtendParameter.setCloseCallBack(extendCallBack);
        getView().showForm(showExtendParameter);
    }

    /**
     * Picks the group for a new object: the focused tree group, unless it is blank or the "all"
     * node. In that case it takes the first non-blank key in the iteration order of the
     * application's group map; with no usable key it shows a tip and returns "".
     */
    private String getNewObjBizUnitId(String bizAppId) {
        String bizUnitId = getPageCache().get("cacheFocusUnitId");
        if ("all".equals(bizUnitId) || StringUtils.isBlank(bizUnitId)) {
            Map<String, Map<String, Object>> bizUnits = getBizUnits(bizAppId, false);
            for (Map.Entry<String, Map<String, Object>> unitEntry : bizUnits.entrySet()) {
                String unitId = unitEntry.getKey();
                if (StringUtils.isNotBlank(unitId)) {
                    bizUnitId = unitId;
                    break;
                }
            }
            if (StringUtils.isBlank(bizUnitId)) {
                getView().showTipNotification(ResManager.getKDString("CdpAppDetailOperatePlugin_16", BOS_CUSTOM_DEVPORTAL_PLUGIN));
                return "";
            }
            return bizUnitId;
        }
        return bizUnitId;
    }

    /**
     * Handles items of the card-view vectors; the selection is always read from the card entry.
     * Git and SVN items build an argument with the page id, type "page", the item key and the
     * session id cached for that tool.
     */
    private void vectorItemClick(String itemKey, ItemClickEvent evt) {
        Vector vector = (Vector) evt.getSource();
        String vectorKey = vector.getKey();
        PageItem selectedPageItem = this.getSelectedPageItem("entryentity");
        if (selectedPageItem == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择一条记录。", "CdpAppDetailOperatePlugin_25", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }
        // Permission is checked with the item key as the operation key, so checkOpPerm applies its
        // production-edit and light-extension rules to these items too.
        if (!checkOpPerm(itemKey, selectedPageItem.formId)) {
            return;
        }
        JSONObject arg;
        switch (vectorKey) {
            case "gitoperate":
                arg = new JSONObject();
                arg.put("id", selectedPageItem.formId);
                arg.put("type", "page");
                arg.put("gitoperatekey", itemKey);
                arg.put("gitmsg", getPageCache().get("gitSessionId"));
                gitOperate(arg, selectedPageItem);
                break;
            case "svnoperate":
                arg = new JSONObject();
                arg.put("id", selectedPageItem.formId);
                arg.put("type", "page");
                arg.put("svnoperatekey", itemKey);
                arg.put("svnmsg", getPageCache().get("svnSessionId"));
                svnOperate(arg, selectedPageItem);
                break;
            // Items under "moreop" are dispatched again by item key; "movepage", "exportpage" and
            // "copy" are the keys handled.
            case "moreop":
                switch (itemKey) {
                    case "movepage":
                        movePage(selectedPageItem);
                        break;
                    case "exportpage":
                        exportPage(selectedPageItem);
                        break;
                    case "copy":
                        copyPage(selectedPageItem);
                    default:
                        break;
                }
                break;
            case "dcsoperate":
                JSONObject dcsArg = new JSONObject();
                dcsArg.put("id", selectedPageItem.formId);
                dcsArg.put("dcsoperatekey", itemKey);
                dcsOperate(dcsArg, selectedPageItem);
                break;
            default:
                break;
        }
    }

    /**
     * Central gate for operation keys. In a production environment keys in editOp are refused,
     * except "extend", which opens the patch guide instead. Keys in lightExt are refused for a
     * light-extension form outside production, and every key needs the development-portal view
     * permission; true only when all three checks pass.
     */
    private boolean checkOpPerm(String operateKey, String formId) {
        if (editOp.contains(operateKey) && EnvTypeHelper.isProductEnv()) {
            if ("extend".equals(operateKey)) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("ide_secdev_patch_guide");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(parameter);
                return false;
            }
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。",
                    "CdpAppDetailOperatePlugin_26", BOS_CUSTOM_DEVPORTAL_PLUGIN);
            getView().showErrorNotification(errorMsg);
            return false;
        }

        /* LightExt检查 */
        if (lightExt.contains(operateKey) && !EnvTypeHelper.isProductEnvIgnoreKingDeeIsv() && StringUtils.isNotBlank(formId)) {
            if (LightExtUtil.isLightExt(formId)) {
                getView().showErrorNotification(LightExtUtil.getTipsInDev());
                return false;
            }
        }

        /* 检查有无开发权限 */
        boolean isHasPermission = DevportalPermissionUtils.isDevportalViewPermission("47150e89000000ac");
        if (!isHasPermission) {
            getView().showErrorNotification(
                    ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。",
                            "CdpAppDetailOperatePlugin_27", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return false;
        }

        return true;
    }

    /**
     * Plain clicks: vectors either switch between card and grid view, open the new-group window,
     * or act on the selected card; the two flex containers switch the view directly; the DCS
     * buttons hide the tip panel or open the pull window.
     */
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if ((source instanceof Control)) {
            if ((source instanceof Vector)) {
                Vector vector = (Vector) source;
                String vectorKey = vector.getKey();
                if (!"btncard".equals(vectorKey) && !"btngrid".equals(vectorKey)) {
                    if ("newbizunit".equals(vectorKey)) {
                        String bizAppId = (String) getView().getFormShowParameter().getCustomParam("bizappid");
                        openUnitEditWindow(vectorKey, bizAppId, "");
                    } else {
                        cardPageVectorClick(vector);
                    }
                } else {
                    String currentEntryView = getPageCache().get("currentEntryView");
                    // The view state is stored as the container key. Example: clicking "btncard"
                    // targets "cardiconflex"; if currentEntryView already holds that value nothing
                    // is redrawn.
                    String nextEntryView = "btncard".equals(vectorKey) ? "cardiconflex" : "gridiconflex";
                    if (!StringUtils.equals(nextEntryView, currentEntryView)) {
                        getPageCache().put("currentEntryView", nextEntryView);
                        setEntryViewVisible();
                    }
                }

            } else if ((source instanceof Container)) {
                Container container = (Container) source;
                String containerKey = container.getKey();
                if ("cardiconflex".equals(containerKey) || "gridiconflex".equals(containerKey)) {
                    String currentEntryView = getPageCache().get("currentEntryView");
                    if (!StringUtils.equals(containerKey, currentEntryView)) {
                        getPageCache().put("currentEntryView", containerKey);
                        setEntryViewVisible();
                    }
                }
            } else if (source instanceof Button) {
                Button button = (Button) source;
                String key = button.getKey();
                switch (key) {
                    case "dcsignore":
                        getView().setVisible(false, "dcstipspanel");
                        break;
                    case "dcsapppull":
                        showDcsAppPull();
                        break;
                }
            }
        }
    }

    /**
     * Opens the DCS warehouse window for pulling the application. When no login info is available
     * the method returns without opening anything.
     */
    private void showDcsAppPull() {
        Map<String, Object> loginInfo = DCSApiHandleUtil.getLoginInfoOrShow(this);
        if (loginInfo == null) {
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        fsp.setOpenStyle(openStyle);

        Map<String, Object> filterVersion = new HashMap<>(2);
        String cloudNumber = this.getPageCache().get("diffFilterCloudNumber");
        String appNumber = this.getPageCache().get("diffFilterAppNumber");
        filterVersion.put("cloudNumber", cloudNumber);
        // The filter is serialized as JSON: the cloud number as cached, and the app number as a
        // one-element list, or an empty set when no app number is cached.
        filterVersion.put("appNumber", appNumber == null ? Collections.emptySet() : Collections.singletonList(appNumber));
        fsp.setCustomParam("filterVersion", SerializationUtils.toJsonString(filterVersion));

        Map<String, Object> projectInfo = DCSApiHandleUtil.getProjectInfo(appNumber, "app", cloudNumber);
        // An empty project number is sent when no DCS project is found for the app.
        fsp.setCustomParam("projectNumber", projectInfo == null ? "" : projectInfo.get("projectNumber"));

        fsp.setFormId("dcsplat_warehousemanage");
        fsp.setCloseCallBack(new CloseCallBack(this, "dcsapppullcallback"));
        getView().showForm(fsp);
    }

    /**
     * Handles the icons on a tree node: the node id is the group id and the icon id the operation
     * key. Either one blank shows a parameter tip before any permission check.
     */
    @Override
    public void treeSuffixIconClick(TreeSuffixIconClickEvent treeSuffixIconClickEvent) {
        String bizUnitId = (String) treeSuffixIconClickEvent.getNodeId();
        String operateKey = (String) treeSuffixIconClickEvent.getIconId();
        if ((StringUtils.isBlank(bizUnitId)) || (StringUtils.isBlank(operateKey))) {
            getView().showTipNotification(
                    ResManager.loadKDString("参数异常", "CdpAppDetailOperatePlugin_28", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }
        if (!checkOpPerm(operateKey, "")) {
            return;
        }
        String bizAppId = (String) getView().getFormShowParameter().getCustomParam("bizappid");
        switch (operateKey) {
            case "codemanage":
                codeManage(bizUnitId, bizAppId);
                break;
            case "editunit":
                openUnitEditWindow(operateKey, bizAppId, bizUnitId);
                break;
            case "deleteunit":
                deleteUnitConfirm(bizUnitId, bizAppId);
                break;
            default:
                break;
        }
    }

    /**
     * Handles the grid's row operations, which arrive as Donothing operations; other operation
     * sources are ignored. The selection check runs before the blank-key check, so a missing
     * selection shows a tip even for a blank key.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if ((source instanceof Donothing)) {
            Donothing op = (Donothing) source;
            String operateKey = op.getOperateKey();
            String entryKey = "gridentryentity";
            PageItem selectedPageItem = getSelectedPageItem(entryKey);
            if (selectedPageItem == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择一条记录。", "CdpAppDetailOperatePlugin_25", BOS_CUSTOM_DEVPORTAL_PLUGIN));
                return;
            }
            if (StringUtils.isBlank(operateKey)) {
                return;
            }
            if (!checkOpPerm(operateKey, selectedPageItem.formId)) {
                return;
            }
            JSONObject arg;
            switch (operateKey) {
                case "preview":
                    preview(selectedPageItem);
                    break;
                case "view":
                    view(selectedPageItem);
                    break;
                case "morelayout":
                    moreLayout(selectedPageItem);
                    break;
                case "lock":
                case "unlock":
                    lockFrom(selectedPageItem, entryKey);
                    break;
                case "enable":
                case "disable":
                    publishForm(selectedPageItem);
                    break;
                case "collected":
                case "uncollected":
                    collectPage(selectedPageItem, entryKey);
                    break;
                case "copy":
                    copyPage(selectedPageItem);
                    break;
                case "delete":
                    deletePageConfirm(selectedPageItem);
                    break;
                case "movepage":
                    movePage(selectedPageItem);
                    break;
                case "exportpage":
                    exportPage(selectedPageItem);
                    break;
                // Git operation keys from the grid build the same argument as the card vector path
                // and go through gitOperate.
                case "commit":
                case "push":
                case "revert":
                case "pull":
                case "log":
                    arg = new JSONObject();
                    arg.put("id", selectedPageItem.formId);
                    arg.put("type", "page");
                    arg.put("gitoperatekey", operateKey);
                    arg.put("gitmsg", getPageCache().get("gitSessionId"));
                    gitOperate(arg, selectedPageItem);
                    break;
                // SVN keys from the grid build the SVN argument; svnOperate later splits them into
                // direct and confirmed operations.
                case "svndiff":
                case "svnlog":
                case "svnrevert":
                case "svndelete":
                case "svnlock":
                case "svnunlock":
                case "svnclean":
                    arg = new JSONObject();
                    arg.put("id", selectedPageItem.formId);
                    arg.put("type", "page");
                    arg.put("svnoperatekey", operateKey);
                    arg.put("svnmsg", getPageCache().get("svnSessionId"));
                    svnOperate(arg, selectedPageItem);
                    break;
                case "dcspull":
                    JSONObject dcsArg = new JSONObject();
                    dcsArg.put("id", selectedPageItem.formId);
                    dcsArg.put("dcsoperatekey", "dcspull");
                    dcsOperate(dcsArg, selectedPageItem);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Card-view counterpart of beforeDoOperation, keyed by the clicked vector; "edit" opens the
     * designer directly.
     */
    private void cardPageVectorClick(Vector vector) {
        String clickKey = vector.getKey();
        String entryKey = "entryentity";
        PageItem selectedPageItem = getSelectedPageItem(entryKey);
        if (selectedPageItem == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择一条记录。", "CdpAppDetailOperatePlugin_25", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }
        if (!checkOpPerm(clickKey, selectedPageItem.formId)) {
            return;
        }
        switch (clickKey) {
            case "collected":
            case "uncollected":
                collectPage(selectedPageItem, entryKey);
                break;
            case "edit":
                gotoPageDesigner(selectedPageItem.number, selectedPageItem.formId, selectedPageItem.bizAppId, selectedPageItem.bizUnitId);
                break;
            case "delete":
                deletePageConfirm(selectedPageItem);
                break;
            case "preview":
                preview(selectedPageItem);
                break;
            case "view":
                view(selectedPageItem);
                break;
            case "enable":
            case "disable":
                publishForm(selectedPageItem);
                break;
            case "lock":
            case "unlock":
                lockFrom(selectedPageItem, entryKey);
                break;
            case "morelayout":
                moreLayout(selectedPageItem);
                break;
            default:
                break;
        }
    }

    /**
     * The more-layout window opens only for bill and base-data form models, in a fixed 980x750
     * pixel modal; its close callback re-renders the list whether or not anything is returned.
     */
    private void moreLayout(PageItem selectedPageItem) {
        if (("BillFormModel".equals(selectedPageItem.modelType)) || ("BaseFormModel".equals(selectedPageItem.modelType))) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_cdp_morelayout2");
            StyleCss formConfig = new StyleCss();
            formConfig.setWidth("980px");
            formConfig.setHeight("750px");
            fsp.getOpenStyle().setInlineStyleCss(formConfig);

            fsp.setCaption(ResManager.getKDString("CdpAppDetailOperatePlugin_30", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            fsp.setCustomParam("fromAppDetail", "true");
            fsp.setCustomParam("formId", selectedPageItem.formId);
            fsp.setCustomParam("entityId", selectedPageItem.entityId);
            String bizAppId = (String) getView().getFormShowParameter().getCustomParam("bizappid");
            fsp.setCustomParam("bizAppId", bizAppId);
            fsp.setCustomParam("bizUnitId", selectedPageItem.bizUnitId);
            fsp.setCustomParam("modelType", selectedPageItem.modelType);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(this, "morelayoutCloseCallBack"));
            getView().showForm(fsp);
        } else {
            getView().showTipNotification(ResManager.getKDString("CdpAppDetailOperatePlugin_29", BOS_CUSTOM_DEVPORTAL_PLUGIN));
        }
    }

    /**
     * Opens source-control management for a group. The session id is taken from the Git or SVN
     * cache entry depending on the manage type, and the app id, app number and group id are cached
     * for later steps.
     */
    private void codeManage(String bizUnitId, String bizAppId) {

        if (!verifyPermissionAndLock(bizAppId, "", null)) {
            return;
        }

        String svnmsg = null;
        boolean isGitManageType = DevportalCommonUtil.isGitManageType();
        if (isGitManageType) {
            svnmsg = getPageCache().get("gitSessionId");
        } else {
            svnmsg = getPageCache().get("svnSessionId");
        }
        String bizAppNumber = AppMetadataCache.getAppNumberById(bizAppId);
        getPageCache().put("bizappid", bizAppId);
        getPageCache().put("bizappnumber", bizAppNumber);
        getPageCache().put("bizunitid", bizUnitId);
        String codeManageType = "svn";
        if (isGitManageType) {
            codeManageType = "git";
        }
        // For SVN the manager is always opened; for Git it is opened only when the new Git mode is
        // enabled, otherwise nothing happens.
        if ("svn".equals(codeManageType)) {
            SVNManageUtil.svnManage(bizAppId, bizAppNumber, svnmsg, this);
        } else {
            if (DevportalCommonUtil.isEnableNewGit()) {
                JSONObject arg = new JSONObject();
                arg.put("bizappid", bizAppId);
                arg.put("bizunitid", bizUnitId);
                arg.put("gitmsg", svnmsg);
                GitPagePluginProxy.getProxy(this).invoke("gitManagerNew", new Object[]{arg});
            }
        }
    }

    /**
     * Opens the lock/unlock dialog for a page after permission, lock and ownership checks. The
     * current lock state decides the caption and prompt; the page number and entry key are cached
     * for handleRefreshPageCallBack.
     */
    private void lockFrom(PageItem selectedPageItem, String entryKey) {
        if (!verifyPermissionAndLock(selectedPageItem.bizAppId, selectedPageItem.number, null)) {
            return;
        }
        boolean isOwner = AppUtils.checkResourceBelongsToCurDeveloper(selectedPageItem.bizAppId);
        if (!isOwner) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前开发商没有该资源权限。", "CdpAppDetailOperatePlugin_67", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }
        String bizAppId = selectedPageItem.bizAppId;
        String bizId = selectedPageItem.formId;
        String bizunitid = selectedPageItem.bizUnitId;
        // The number is read from the cached form metadata, and that value, not the list item's
        // number, is used for the lock check, the dialog and the cache.
        DynamicObject formObj = BusinessDataServiceHelper.loadSingleFromCache(bizId, "bos_formmeta");
        String number = formObj.getString("number");
        boolean flag = DevVerifyServiceHelper.isLockFormByNumber(number);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devportal_lockapp");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("bizAppId", bizAppId);
        parameter.setCustomParam("bizId", bizId);
        parameter.setCustomParam("bizUnitId", bizunitid);
        parameter.setCustomParam("type", "sys");
        parameter.setCustomParam("flag", Boolean.valueOf(flag));
        parameter.setCustomParam("number", number);
        parameter.setCustomParam("notShowMessage", "true");
        getPageCache().put("lock_number", number);
        if (flag) {
            parameter.setCaption(ResManager.loadKDString("解锁页面", "CdpAppDetailOperatePlugin_31", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            parameter.setCustomParam("message",
                    String.format(ResManager.loadKDString("确认要解锁“%s”吗？", "CdpAppDetailOperatePlugin_32", BOS_CUSTOM_DEVPORTAL_PLUGIN), new Object[]{number}));
        } else {
            parameter.setCaption(ResManager.loadKDString("锁定页面", "CdpAppDetailOperatePlugin_33", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            parameter.setCustomParam("message",
                    String.format(ResManager.loadKDString("确认要锁定“%s”吗？", "CdpAppDetailOperatePlugin_34", BOS_CUSTOM_DEVPORTAL_PLUGIN), new Object[]{number}));
        }
        // The lock cache entry for this number is cleared before the dialog opens, so the dialog
        // works from current lock state.
        DevportalCache.clearLock(number, false);
        getPageCache().put("lockFormEntryKey", entryKey);
        parameter.setCloseCallBack(new CloseCallBack(this, "refreshpagelistcallback"));
        getView().showForm(parameter);
    }

    /**
     * Runs an SVN operation on the selected page after permission, lock and ownership checks. Diff
     * and log go straight to beforeSvnOperate; revert, delete, move, lock, unlock and clean go
     * through svnConfirmOperate; other keys do nothing.
     */
    private void svnOperate(JSONObject arg, PageItem selectPageItem) {
        if (!verifyPermissionAndLock(selectPageItem.bizAppId, selectPageItem.number, "gitoperate")) {
            return;
        }
        boolean isOwner = AppUtils.checkResourceBelongsToCurDeveloper(selectPageItem.bizAppId);
        if (!isOwner) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前开发商没有该资源权限。", "CdpAppDetailOperatePlugin_67", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }
        String sessionId = arg.getString("svnmsg");
        String type = arg.getString("type");
        String id = arg.getString("id");
        String operateKey = arg.getString("svnoperatekey");
        switch (operateKey) {
            case "svndiff":
            case "svnlog":
                SvnOperationUtil.beforeSvnOperate(operateKey, id, type, sessionId, false, this);
                break;
            case "svnrevert":
            case "svndelete":
            case "svnmove":
            case "svnlock":
            case "svnunlock":
            case "svnclean":
                SvnOperationUtil.svnConfirmOperate(id, type, operateKey, sessionId, this);
                break;
            default:
                break;
        }
    }

    /**
     * Checks application permission for the given item, which may be null, then, only when a page
     * number is given, whether the page is locked. A locked page shows a tip naming the locking
     * user and returns false; for example formNumber "" skips the lock check entirely.
     */
    private boolean verifyPermissionAndLock(String bizAppId, String formNumber, String item) {
        boolean isPermission = DevVerifyServiceHelper.verifyPermission(item, bizAppId);
        if (!isPermission) {
            getView().showTipNotification(DevportalVerify.getNoPermissionTip());
            return false;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> lockInfo;
        if (StringUtils.isNotBlank(formNumber)) {
            lockInfo = DevVerifyServiceHelper.verifyLock(item, formNumber);
            if ((Boolean) lockInfo.get("result")) {
                String userName = (String) lockInfo.get("username");
                getView().showTipNotification(DevportalVerify.getLockTip(userName));
                return false;
            }
        }
        return true;
    }

    /**
     * DCS operations require permission and an unlocked page but, unlike Git and SVN, no ownership
     * check.
     */
    private void dcsOperate(JSONObject dcsArg, PageItem selectedPageItem) {
        if (!verifyPermissionAndLock(selectedPageItem.bizAppId, selectedPageItem.number, "dcsoperate")) {
            return;
        }
        DCSIconOperatePluginProxy.proxy(this).formIconOperate(dcsArg);
    }

    /**
     * Git operations pass through permission, lock and ownership checks and then go to the proxy's
     * "gitOperate" with the prepared argument.
     */
    private void gitOperate(JSONObject arg, PageItem selectedPageItem) {
        if (!verifyPermissionAndLock(selectedPageItem.bizAppId, selectedPageItem.number, "gitoperate")) {
            return;
        }
        boolean isOwner = AppUtils.checkResourceBelongsToCurDeveloper(selectedPageItem.bizAppId);
        if (!isOwner) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前开发商没有该资源权限。", "CdpAppDetailOperatePlugin_67", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }
        GitPagePluginProxy.getProxy(this).invoke("gitOperate", new Object[]{arg});
    }

    /**
     * Asks for confirmation before toggling a form's enabled state. The form, entity and master
     * ids are cached for handleEnableOrForbiddenFormConfirmCallBack; an enabled form gets the
     * disable prompt and callback, a disabled one the enable prompt.
     */
    private void publishForm(PageItem selectedPageItem) {
        String bizFormId = selectedPageItem.formId;
        String bizEntityId = selectedPageItem.entityId;
        String bizMasterId = selectedPageItem.masterId;
        String bizFormName = selectedPageItem.name;
        Boolean enabled = selectedPageItem.enable;
        boolean isOwner = AppUtils.checkResourceBelongsToCurDeveloper(selectedPageItem.bizAppId);
        if (!isOwner) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前开发商没有该资源权限。", "CdpAppDetailOperatePlugin_67", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }

        Map<String, String> publishParams = new HashMap<>();
        publishParams.put("bizformid", bizFormId);
        publishParams.put("bizentityid", bizEntityId);
        publishParams.put("masterid", bizMasterId);
        getPageCache().put(publishParams);
        // The Boolean is unboxed here, so a list item must always carry a non-null enable value.
        if (enabled) {
            getView().showConfirm(String.format(ResManager.loadKDString("确认禁用表单【%s】？", "CdpAppDetailOperatePlugin_35", BOS_CUSTOM_DEVPORTAL_PLUGIN), new Object[]{bizFormName}),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("forbiddenFormCallBack"));
        } else {
            getView().showConfirm(String.format(ResManager.loadKDString("确认要启用表单“%s”吗？", "CdpAppDetailOperatePlugin_36", BOS_CUSTOM_DEVPORTAL_PLUGIN), new Object[]{bizFormName}),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("enableFormCallBack"));
        }
    }

    /**
     * Opens the function-group window to add ("newbizunit") or edit ("editunit") a group; other
     * keys do nothing. Both paths check the operation, application permission for "addnewunit",
     * and a non-blank app id, and cache the app id that the close handlers remove.
     */
    private void openUnitEditWindow(String operateKey, String bizAppId, String bizUnitId) {
        if (!checkOpPerm(operateKey, "")) {
            return;
        }
        if (!verifyPermissionAndLock(bizAppId, "", "addnewunit")) {
            return;
        }
        if (StringUtils.isBlank(bizAppId)) {
            getView().showTipNotification(
                    ResManager.loadKDString("该业务云下没有业务应用。", "CdpAppDetailOperatePlugin_37", BOS_CUSTOM_DEVPORTAL_PLUGIN));
        } else {
            if (operateKey.equals("newbizunit")) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bos_devp_metadataunit");
                parameter.setCustomParam("bizappid", bizAppId);
                getPageCache().put("bizappid", bizAppId);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack callBack = new CloseCallBack(this, "newunitWindowClose");
                parameter.setCloseCallBack(callBack);
                parameter.setCaption(ResManager.loadKDString("新增功能分组", "CdpAppDetailOperatePlugin_38", BOS_CUSTOM_DEVPORTAL_PLUGIN));
                parameter.setStatus(OperationStatus.ADDNEW);
                getView().showForm(parameter);
            } else if (operateKey.equals("editunit")) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bos_devp_metadataunit");
                parameter.setCustomParam("bizappid", bizAppId);
                getPageCache().put("bizappid", bizAppId);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack callBack = new CloseCallBack(this, "editunitWindowClose");
                parameter.setCloseCallBack(callBack);
                parameter.setCaption(ResManager.loadKDString("修改功能分组", "CdpAppDetailOperatePlugin_39", BOS_CUSTOM_DEVPORTAL_PLUGIN));
                // Edit mode additionally passes the group being edited as "thisunitid".
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setCustomParam("thisunitid", bizUnitId);
                getView().showForm(parameter);
            }
        }
    }

    /**
     * Refuses to delete a group that lacks permission or ownership, has child groups, has pages or
     * has scripts, checked in that order. Otherwise it caches the group and app ids and asks
     * Yes/No; handleUnitDeleteConfirmCallBack does the deletion.
     */
    private void deleteUnitConfirm(String bizUnitId, String bizAppId) {
        if (!verifyPermissionAndLock(bizAppId, "", null)) {
            return;
        }
        // 开发平台-用户不属于应用的扩展开发商 提示无权限
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }
        Boolean isParentUnit = isParentUnit(bizUnitId, bizAppId);
        if (isParentUnit) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前功能分组包含子节点，不能删除。", "CdpAppDetailOperatePlugin_40", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }
        Boolean hasPageList = hasPageList(bizUnitId);
        if (hasPageList) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前功能分组包含页面，不能删除。", "CdpAppDetailOperatePlugin_41", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }
        Boolean hasScriptList = hasScriptList(bizUnitId);
        if (hasScriptList) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前功能分组包含脚本，不能删除。", "CdpAppDetailOperatePlugin_42", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }
        String bizUnitName = "";
        // The group name shown in the prompt is its locale value; when the group cannot be found
        // the prompt is built with an empty name.
        AppFunctionPacketElement functionPacket = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
        if (functionPacket != null) {
            bizUnitName = functionPacket.getName().getLocaleValue();
        }
        getPageCache().put("bizunitid", bizUnitId);
        getPageCache().put("bizappid", bizAppId);
        getView().showConfirm(String.format(ResManager.loadKDString("确定删除%s吗？", "CdpAppDetailOperatePlugin_43", BOS_CUSTOM_DEVPORTAL_PLUGIN), new Object[]{bizUnitName}),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("unitDeleteCallBack"));
    }

    private Boolean hasScriptList(String bizUnitId) {
        QFilter q = new QFilter("bizunitid", "=", bizUnitId);
        QFilter[] filters = new QFilter[]{q};
        // True when any plugin script record references the group in its bizunitid field.
        return QueryServiceHelper.exists("ide_pluginscript", filters);
    }

    /**
     * Scans every function group of the application for one whose parent id equals the given id.
     * Example: groups A (no parent) and B (parent A) make A a parent, while B is not.
     */
    private Boolean isParentUnit(String bizUnitId, String bizAppId) {
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        List<AppFunctionPacketElement> appFunctionPackets = appMetadata.getAppFunctionPackets();
        for (AppFunctionPacketElement appFunctionPacket : appFunctionPackets) {
            String parentId = appFunctionPacket.getParentId();
            if ((parentId != null) && (parentId.equals(bizUnitId))) {
                return Boolean.valueOf(true);
            }
        }
        return Boolean.valueOf(false);
    }

    private Boolean hasPageList(String bizUnitId) {
        QFilter f1 = new QFilter("bizunit", "=", bizUnitId);
        QFilter[] filter = {f1};
        // True when any page relation record points at the group.
        return ORM.create().exists("bos_devportal_unitrelform", filter);
    }

    /**
     * Removes the function group from the application metadata, with the app id read from the page
     * cache written by deleteUnitConfirm, then writes an operation log and a success notification.
     */
    private void deleteUnit(String bizUnitId) {
        String bizAppId = getPageCache().get("bizappid");
        AppMetaServiceHelper.deleteFunctionPacketById(bizUnitId, bizAppId);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "CdpAppDetailOperatePlugin_44", BOS_CUSTOM_DEVPORTAL_PLUGIN);
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("删除功能分组", "CdpAppDetailOperatePlugin_45", BOS_CUSTOM_DEVPORTAL_PLUGIN);
        AppUtils.addOpLog("bos_devportal_bizunit", "delete", "bos_devportal_bizunit", "1", opName, opDesc, new String[0]);
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "CdpAppDetailOperatePlugin_46", BOS_CUSTOM_DEVPORTAL_PLUGIN));
    }

    /**
     * Opens the delete confirmation for a page after checking permission, lock, environment,
     * ownership, delete permission and resource references. In a production environment only
     * print-model pages may be deleted.
     */
    private void deletePageConfirm(PageItem selectedPageItem) {
        String bizAppId = selectedPageItem.bizAppId;
        if (!verifyPermissionAndLock(selectedPageItem.bizAppId, selectedPageItem.number, "deletepage")) {
            return;
        }
        if (EnvTypeHelper.isProductEnv()) {
            boolean enableDelete = false;
            String formId = selectedPageItem.formId;
            if (StringUtils.isNotBlank(formId)) {
                DynamicObject form = BusinessDataServiceHelper.loadSingleFromCache(formId, "bos_formmeta", "modeltype");
                // A form that cannot be loaded counts as having no model type, so in production it
                // cannot be deleted.
                String modelType = form == null ? "" : form.getString("modeltype");
                // 生产环境仅允许删除打印页面
                if (StringUtils.isNotBlank(modelType) && "PrintModel".equals(modelType)) {
                    enableDelete = true;
                }
            }
            if (!enableDelete) {
                String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。",
                        "CusDevDesignerPlugin_7", BOS_CUSTOM_DEVPORTAL_PLUGIN);
                getView().showErrorNotification(errorMsg);
                return;
            }
        }

        // 开发平台-用户不属于应用的扩展开发商 提示无权限
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }

        if (!checkDeletePermission()) {
            return;
        }
        String formId = selectedPageItem.formId;

        // checkDeleteResource receives the view and reports its own messages; false stops the
        // delete here.
        boolean checkDeleteResource = AppUtils.checkDeleteResource(formId, bizAppId, getView(), "page", "cdp_devportal");
        if (!checkDeleteResource) {
            return;
        }
        String formName = selectedPageItem.name;
        String bizUnitId = selectedPageItem.bizUnitId;
        boolean isCollection = selectedPageItem.isCollected;
        String jSessionKey = "svnSessionId";
        if (DevportalCommonUtil.isGitManageType()) {
            jSessionKey = "gitSessionId";
        }
        String jSessionId = getPageCache().get(jSessionKey);
        // Each source entry is "formId-isCollection", for example "abc-true", placed in a
        // one-element JSON array for the dialog.
        String source = formId + "-" + isCollection;
        JSONArray pageArray = new JSONArray();
        pageArray.add(source);
        // These cache entries are read back by handlePageDeleteCallBack once the dialog closes.
        getPageCache().put("bizAppId", bizAppId);
        getPageCache().put("formid", formId);
        getPageCache().put("bizunitid", bizUnitId);
        getPageCache().put("iscollection", String.valueOf(isCollection));
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devportal_confirmdel");
        parameter.setCustomParam("message",
                String.format(ResManager.loadKDString("确定删除页面%s吗？", "CdpAppDetailOperatePlugin_47", BOS_CUSTOM_DEVPORTAL_PLUGIN), new Object[]{formName}));
        parameter.setCustomParam("source", pageArray.toJSONString());
        parameter.setCustomParam("type", "page");
        parameter.setCustomParam("bizappid", bizAppId);
        parameter.setCustomParam("bizunitid", bizUnitId);
        parameter.setCustomParam("jsessionid", jSessionId);
        parameter.setCustomParam("isCustomDev", "true");
        parameter.setCloseCallBack(new CloseCallBack(this, "pageDeleteCallBack"));
        getView().showForm(parameter);
    }

    /**
     * Toggles the current user's shortcut for a page: an existing record for this app, user and
     * page is deleted, otherwise one is created, each with its own operation log. The item
     * visibility on the card and grid is then switched using exists, the state before the toggle.
     */
    private void collectPage(PageItem selectedPageItem, String entryKey) {
        String bizAppId = selectedPageItem.bizAppId;
        String bizPageId = selectedPageItem.formId;
        String userid = RequestContext.get().getUserId();
        QFilter q1 = new QFilter("bizapp", "=", bizAppId);
        // The user id is parsed to a Long, the type of the shortcut's user field.
        QFilter q2 = new QFilter("user", "=", Long.valueOf(userid));
        QFilter q3 = new QFilter("bizpage", "=", bizPageId);
        QFilter[] filters = new QFilter[]{q1, q2, q3};
        boolean exists = QueryServiceHelper.exists("bos_devportal_shortcut", filters);
        // The row index is read before the write so the same row is updated afterwards.
        int currentRowIndex = getModel().getEntryCurrentRowIndex(entryKey);
        if (exists) {
            String pkId = QueryServiceHelper.queryOne("bos_devportal_shortcut", "id", filters).getString("id");
            Object[] pkIds = new Object[]{pkId};
            MainEntityType met = EntityMetadataCache.getDataEntityType("bos_devportal_shortcut");
            DeleteServiceHelper.delete(met, pkIds);
            MultiLangEnumBridge opName = new MultiLangEnumBridge("取消收藏", "CdpAppDetailOperatePlugin_48", BOS_CUSTOM_DEVPORTAL_PLUGIN);
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("取消表单的收藏", "CdpAppDetailOperatePlugin_49", BOS_CUSTOM_DEVPORTAL_PLUGIN);
            AppUtils.addOpLog("bos_formmeta", "cancelCollection", "bos_formmeta", "1", opName, opDesc, new String[0]);
        } else {
            DynamicObject shortcut = BusinessDataServiceHelper.newDynamicObject("bos_devportal_shortcut");
            shortcut.set("user", Long.valueOf(userid));
            shortcut.set("bizapp", bizAppId);
            shortcut.set("bizpage", bizPageId);
            MainEntityType met = EntityMetadataCache.getDataEntityType("bos_devportal_shortcut");
            SaveServiceHelper.save(met, new DynamicObject[]{shortcut});
            MultiLangEnumBridge opName = new MultiLangEnumBridge("收藏", "CdpAppDetailOperatePlugin_50", BOS_CUSTOM_DEVPORTAL_PLUGIN);
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存表单的收藏", "CdpAppDetailOperatePlugin_51", BOS_CUSTOM_DEVPORTAL_PLUGIN);
            AppUtils.addOpLog("bos_formmeta", "collection", "bos_formmeta", "1", opName, opDesc, new String[0]);
        }
        this.getView().showSuccessNotification(
                ResManager.loadKDString("操作成功", "CdpAppDetailOperatePlugin_60", BOS_CUSTOM_DEVPORTAL_PLUGIN));
        // 根据收藏状态切换收藏、取消收藏按钮的显示
        CardEntry cardEntry = (CardEntry) getView().getControl("entryentity");
        cardEntry.setChildVisible(exists, currentRowIndex, new String[]{"uncollected"});
        cardEntry.setChildVisible(!exists, currentRowIndex, new String[]{"collected"});
        EntryGrid entryGrid = (EntryGrid) getControl("gridentryentity");
        List<String> showOpItemKeys = new ArrayList(1);
        List<String> hideOpItemKeys = new ArrayList(1);
        if (exists) {
            showOpItemKeys.add("uncollected");
            hideOpItemKeys.add("collected");
        } else {
            showOpItemKeys.add("collected");
            hideOpItemKeys.add("uncollected");
        }
        entryGrid.showOperateItems("gridmoreoperate", currentRowIndex, showOpItemKeys);
        entryGrid.hideOperateItems("gridmoreoperate", currentRowIndex, hideOpItemKeys);
    }

    /**
     * Opens a preview for the selected page. Card models are sent directly to the client as a
     * "showForm" action built from the form's root settings; other models open the preview dialog
     * with name, number, dev type, form id and model type.
     */
    private void preview(PageItem selectPageItem) {
        if (selectPageItem != null) {
            Map<String, Object> map = new HashMap(16);
            String devType = selectPageItem.type;
            String modelType = selectPageItem.modelType;
            String tag = "1";
            if ("CardModel".equals(modelType)) {
                String formNumber = selectPageItem.number;
                // A card model without a number is not previewed at all.
                if (StringUtils.isBlank(formNumber)) {
                    return;
                }

                String formId = selectPageItem.formId;
                FormMetadata meta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
                Map<String, Object> config = new HashMap<>(16);
                config.put("type", "cardform");
                config.put("formId", formNumber);
                config.put("appId", BizAppServiceHelp.getAppIdByFormNum(formNumber));
                config.put("pageId", getView().getPageId());
                config.put("language", meta.getRootAp().getLanguage());
                // Width, height and style are added only when the root control defines them; the
                // background colour is always added.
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
                IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
                clientViewProxy.addAction("showForm", config);
                return;
            }
            // For dev type "2" the name and number come from the master form's config and root
            // control when both are found; otherwise, and for other dev types, the list item's own
            // name and number are used.
            if (("2".equals(devType)) || (("1".equals(devType)) && ("2".equals(tag)))) {
                String masterId = selectPageItem.masterId;
                String formNumber = MetadataDao.getNumberById(masterId);
                FormConfig formConfig = FormMetadataCache.getFormConfig(formNumber);
                FormRoot formRoot = FormMetadataCache.getRootControl(formNumber);
                String name = selectPageItem.name;
                String number = selectPageItem.number;
                if ((formConfig != null) && (formRoot != null)) {
                    name = formConfig.getCaption().getLocaleValue();
                    number = formRoot.getKey();
                }
                map.put("formname", name);
                map.put("formnumber", number);
            } else {
                map.put("formname", selectPageItem.name);
                map.put("formnumber", selectPageItem.number);
            }
            map.put("devtype", devType);
            map.put("formid", selectPageItem.formId);

            // A bill or base-data page whose form id differs from its entity id is a layout and is
            // previewed as "PCLayout"; for example form id F1 with entity E1 is sent as PCLayout,
            // while form id E1 with entity E1 keeps its model type.
            if ((("BillFormModel".equals(modelType)) || ("BaseFormModel".equals(modelType)))
                    && (!StringUtils.equals(selectPageItem.formId, selectPageItem.entityId))) {
                modelType = "PCLayout";
            }

            map.put("modeltype", modelType);

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_pagepreview");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParams(map);
            parameter.setCaption(ResManager.loadKDString("预览与调试", "CdpAppDetailOperatePlugin_52", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            getView().showForm(parameter);
        }
    }

    /**
     * Opens the export dialog for a page after permission and lock checks; the export operation
     * log is written as soon as the dialog is shown, before the export result is known.
     */
    private void exportPage(PageItem selectedPageItem) {
        if (!verifyPermissionAndLock(selectedPageItem.bizAppId, selectedPageItem.number, null)) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("导出页面", "CdpAppDetailOperatePlugin_53", BOS_CUSTOM_DEVPORTAL_PLUGIN));
        parameter.setCustomParam("bizappid", selectedPageItem.bizAppId);
        parameter.setCustomParam("bizunitid", selectedPageItem.bizUnitId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_exportsource");
        parameter.setCustomParam("bizid", selectedPageItem.formId);
        parameter.setCustomParam("bizformnumber", selectedPageItem.number);
        parameter.setCustomParam("type", "PAGE_TYPE");
        CloseCallBack callBack = new CloseCallBack(this, "exportsourcecallback");
        parameter.setCloseCallBack(callBack);
        getView().showForm(parameter);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("导出", "CdpAppDetailOperatePlugin_54", BOS_CUSTOM_DEVPORTAL_PLUGIN);
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("导出表单", "CdpAppDetailOperatePlugin_55", BOS_CUSTOM_DEVPORTAL_PLUGIN);
        AppUtils.addOpLog("bos_formmeta", "export", "bos_formmeta", "1", opName, opDesc, new String[0]);
    }

    /**
     * Saves the page's metadata to the repository with the cached Git session id. Any failure is
     * logged and swallowed, so create, copy and move callbacks still finish.
     */
    private void saveMetadataToRepository(String bizAppId, String id) {
        try {
            GitSaveMetadata saveMetadata = new GitSaveMetadata();
            String gitSessionId = getPageCache().get("gitSessionId");
            saveMetadata.saveMetadataToRepository(gitSessionId, bizAppId, id, "page");
        } catch (Exception e) {
            log.info("git save metadata error", e);
        }
    }

    /**
     * Opens the copy dialog after add permission, permission, lock and ownership checks. The
     * page's design record decides whether it may be copied and which dialog is used.
     */
    private void copyPage(PageItem selectedPageItem) {
        if (!checkAddPermission()) {
            return;
        }
        // 检查权限和锁定
        if (!verifyPermissionAndLock(selectedPageItem.bizAppId, selectedPageItem.number, null)) {
            return;
        }

        boolean isOwner = AppUtils.checkResourceBelongsToCurDeveloper(selectedPageItem.bizAppId);
        if (!isOwner) {
            getView().showTipNotification(ResManager.loadKDString("当前开发商没有该资源权限。", "CdpAppDetailOperatePlugin_67", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }

        // 判断 modeltype
        String id = selectedPageItem.formId;
        String modelType = "";
        if (StringUtils.isNotBlank(id)) {
            // The design record is read directly from t_meta_formdesign by id to get the model
            // type, extension type and entity id.
            String selectSql = " select fid,fentityid,fmodeltype,ftype from t_meta_formdesign where fid= ? ";
            List<SqlParameter> params = new ArrayList(10);
            params.add(new SqlParameter("fid", Types.VARCHAR, id));
            // try-with-resources closes the DataSet on every path, including the early returns
            // below; only the first row is used.
            try (DataSet dataSet = DB.queryDataSet(CdpAppDetailPlugin.class.getName(), DBRoute.meta, selectSql, (SqlParameter[]) params.toArray(new SqlParameter[]{}))) {
                Row firstRow = null;
                if (dataSet.hasNext()) {
                    firstRow = dataSet.next();
                }
                if (firstRow != null) {
                    modelType = firstRow.getString("fmodeltype");
                    // Print models can be copied unless the design service reports old print
                    // closed.
                    if ("PrintModel".equals(modelType)) {
                        // 打印模版
                        if (getOrCreateDesignService().isOldPrintClose()) {
                            getView().showTipNotification(ResManager.loadKDString("旧打印模版已不再支持复制，请使用新打印。", "CdpAppDetailOperatePlugin_56", BOS_CUSTOM_DEVPORTAL_PLUGIN));
                            return;
                        }
                    } else {
                        // 仅单据、基础资料页面支持复制
                        if (!enableCopy(modelType)) {
                            getView().showTipNotification(ResManager.loadKDString("该单据类型不支持复制。", "CdpAppDetailOperatePlugin_57", BOS_CUSTOM_DEVPORTAL_PLUGIN));
                            return;
                        }
                        // 如果 ftype 为 2，不支持复制
                        if (StringUtils.equals("2", firstRow.getString("ftype"))) {
                            getView().showTipNotification(ResManager.loadKDString("扩展单据不支持复制。", "CdpAppDetailOperatePlugin_58", BOS_CUSTOM_DEVPORTAL_PLUGIN));
                            return;
                        }

                        // fid 与 fentityid 不同代表布局
                        if (!StringUtils.equals(firstRow.getString("fid"), firstRow.getString("fentityid"))) {
                            getView().showTipNotification(ResManager.loadKDString("布局不支持复制。", "CdpAppDetailOperatePlugin_59", BOS_CUSTOM_DEVPORTAL_PLUGIN));
                            return;
                        }
                    }

                } else {
                    // With no design record the copy ends silently, with no message.
                    return;
                }
            } catch (Exception e) {
                log.error(e);
            }
        }

        FormShowParameter parameter = new FormShowParameter();
        // Print models open the copy-page wizard; every other model opens the form copy dialog.
        if (StringUtils.equals("PrintModel", modelType)) {
            parameter.setFormId("bos_devportal_copypage"); // 复制页面向导
        } else {
            parameter.setFormId("bos_devportal_formcopy"); // 复制表单
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("pagename", selectedPageItem.name);
        parameter.setCustomParam("pagenumber", selectedPageItem.number);
        parameter.setCustomParam("bizappid", selectedPageItem.bizAppId);
        parameter.setCustomParam("bizunitid", selectedPageItem.bizUnitId);
        parameter.setCustomParam("bizformid", selectedPageItem.formId);
        // The group id is cached alongside the dialog parameters.
        this.getPageCache().put("bizunitid", selectedPageItem.bizUnitId);
        CloseCallBack callBack = new CloseCallBack(this, "copypagecallback");
        parameter.setCloseCallBack(callBack);
        getView().showForm(parameter);
    }

    /**
     * 元数据类型枚举 可以复制的页面
     */
    private boolean enableCopy(String modelType) {
        // Only bill and base-data models can be copied; every other model type returns false.
        switch (modelType) {
            case "BaseFormModel":
            case "BillFormModel":
                return true;
            default:return false;
        }
    }

    /**
     * Opens the move dialog after modify permission, a selection check, permission and lock
     * checks, and ownership; handleMovePageCallback finishes the move.
     */
    private void movePage(PageItem selectedPageItem) {
        if (!checkModifyPermission()) {
            return;
        }
        if (selectedPageItem == null) {
            getView().showMessage(
                    ResManager.loadKDString("请选择一条记录。", "CdpAppDetailOperatePlugin_25", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }
        if (!verifyPermissionAndLock(selectedPageItem.bizAppId, selectedPageItem.number, null)) {
            return;
        }
        boolean isOwner = AppUtils.checkResourceBelongsToCurDeveloper(selectedPageItem.bizAppId);
        if (!isOwner) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前开发商没有该资源权限。", "CdpAppDetailOperatePlugin_67", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }
        String bizAppId = selectedPageItem.bizAppId;
        String bizUnitId = selectedPageItem.bizUnitId;
        String bizFormId = selectedPageItem.formId;
        String entityId = selectedPageItem.entityId;
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devportal_movepage");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("bizappid", bizAppId);
        parameter.setCustomParam("bizunitid", bizUnitId);
        parameter.setCustomParam("bizformid", bizFormId);
        parameter.setCustomParam("bizentityid", entityId);
        CloseCallBack callBack = new CloseCallBack(this, "movepagecallback");
        parameter.setCloseCallBack(callBack);
        getView().showForm(parameter);
    }

    /**
     * Opens the inheritance tree for a page; the page's application is cached as currentAppId so
     * handleViewCallback can tell whether a chosen target is in this application.
     */
    private void view(PageItem selectedPageItem) {
        String formId = selectedPageItem.formId;
        String currentAppId = selectedPageItem.bizAppId;
        getPageCache().put("currentAppId", currentAppId);
        FormShowParameter showInheritParameter = new FormShowParameter();
        showInheritParameter.getOpenStyle().setShowType(ShowType.Modal);
        showInheritParameter.setFormId("bos_devp_hierarchy_new");
        showInheritParameter.setCustomParam("formid", formId);
        CloseCallBack inheritCallBack = new CloseCallBack(this, "viewPageInheritTree_close");
        showInheritParameter.setCloseCallBack(inheritCallBack);
        getView().showForm(showInheritParameter);
    }

    /**
     * Adds a form metadata log entry with a new global id. A failure is logged with its stack
     * trace and not rethrown, so the enable and delete flows continue.
     */
    private void writeLog(String formId, String formNumber, MetaLogType type) {
        try {
            long fid = DB.genGlobalLongId();
            MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
            logService.addMetaLog(formId, formNumber, type.getValue(), fid, MetaType.Form.getValue());
        } catch (Exception e) {
            log.info("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * The add, modify and delete checks each test one permission item on the
     * "bos_devportal_bizpagelist" page and show their own message when it is missing.
     */
    private boolean checkAddPermission() {
        boolean hasPermission = AppUtils.checkPagePermission("bos_devportal_bizpagelist", "47156aff000000ac");
        if (!hasPermission) {
            getView().showMessage(ResManager.getKDString("CdpAppDetailOperatePlugin_61", BOS_CUSTOM_DEVPORTAL_PLUGIN));
        }
        return hasPermission;
    }

    private boolean checkModifyPermission() {
        boolean hasPermission = AppUtils.checkPagePermission("bos_devportal_bizpagelist", "4715a0df000000ac");
        if (!hasPermission) {
            getView().showMessage(ResManager.getKDString("CdpAppDetailOperatePlugin_62", BOS_CUSTOM_DEVPORTAL_PLUGIN));
        }
        return hasPermission;
    }

    private boolean checkDeletePermission() {
        boolean hasPermission = AppUtils.checkPagePermission("bos_devportal_bizpagelist", "4715e1f1000000ac");
        if (!hasPermission) {
            getView().showMessage(ResManager.getKDString("CdpAppDetailOperatePlugin_63", BOS_CUSTOM_DEVPORTAL_PLUGIN));
        }
        return hasPermission;
    }

    /**
     * Double-clicking a card opens the page designer for the selected row.
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        PageItem selectedPageItem = getSelectedPageItem("entryentity");
        if (selectedPageItem == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择一条记录。", "CdpAppDetailOperatePlugin_25", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }
        gotoPageDesigner(selectedPageItem.number, selectedPageItem.formId, selectedPageItem.bizAppId,
                selectedPageItem.bizUnitId);
    }

    /**
     * Opens the designer for a page. Extension plugins get a GotoPageDesingerEvent with the app,
     * page and group ids first; when any of them cancels it, the default designer is not opened.
     */
    private void gotoPageDesigner(String formNumber, String bizPageId, String bizAppId, String bizUnitId) {
        Map<String, Object> args = new HashMap<>(8);
        args.put("bizappid", bizAppId);
        args.put("bizpageid", bizPageId);
        // The page id is passed both as "bizpageid" and as "id".
        args.put("id", bizPageId);
        args.put("bizunitid", bizUnitId);

        GotoPageDesingerEvent event = new GotoPageDesingerEvent();
        event.setFormView(getView());
        event.setArgs(args);
        getExtPluginPluginProxy().callReplace(extPlugin -> {
            ((IBizPageListExtPlugin) extPlugin).gotoPageDesinger(event);
            return null;
        });
        if (event.isCancel()) {
            return;
        }
        // The default designer is opened by form number, not by id.
        CusDevDesignerUtils.openDesigner(getView(), formNumber);
    }
}
