/*
 * Drives the app detail page of the custom development portal. It lists an app's pages as cards
 * grouped by function group and narrowed by group, device, page type and sort order, and it routes
 * card and group actions to modal dialogs and helper services. afterCreateNewData fills the header
 * and group combo through fillStaticData and then calls renderFormPage. renderFormPage uses
 * queryFormDesignMeta to join form metadata, group relations and the user's shortcuts into
 * PageItem rows. entryGridBindData then builds the group rows and uses genOperateItemVisible to
 * decide which icons each card shows. A click re-queries the selected page, runs permission and
 * lock checks and opens a dialog, and the answer returns through closedCallBack or
 * confirmCallBack. Values pass from the click to its callback through the page cache: keys such as
 * bizunitid, formid and bizappid, plus session ids that clientCallBack reads from client local
 * storage.
 */
package kd.bos.custom.devportal.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.custom.designer.CusDevDesignerUtils;
import kd.bos.custom.devportal.util.CustDevportalModelTypes;
import kd.bos.custom.home.CustomAppUtil;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.dao.GitSaveMetadata;
import kd.bos.devportal.business.hosting.SvnOperationUtil;
import kd.bos.devportal.business.page.PageRebuild;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.devportal.common.DevportalCache;
import kd.bos.devportal.common.extplugin.IBizPageListExtPlugin;
import kd.bos.devportal.common.extplugin.IPluginProxyUtil;
import kd.bos.devportal.common.extplugin.PluginProxyImpl;
import kd.bos.devportal.common.extplugin.event.GotoPageDesingerEvent;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.common.util.LightExtUtil;
import kd.bos.devportal.git.proxy.GitPagePluginProxy;
import kd.bos.devportal.util.DevportalPermissionUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.DevportalUtilProxy;
import kd.bos.devportal.util.IDevportalUtil;
import kd.bos.devportal.util.SVNManageUtil;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.cardentry.CardGroupRow;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.Vector;
import kd.bos.form.control.VectorDropItem;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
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
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IFormDesignService;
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
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;

/**
 * The plugin registers itself as the confirm, card-binding, hyperlink and row-click listener, so
 * every event on the page comes back into this one class. The instance holds only the helper
 * proxies and the lazily created extension proxy. All other state between a click and its callback
 * lives in the page cache or in the model, because a new plugin instance may serve the callback
 * request.
 */
public class CusDevAppDetailPlugin extends AbstractFormPlugin implements IConfirmCallBack, EntryGridBindDataListener, HyperLinkClickListener, RowClickEventListener {
    private static final Log log = LogFactory.getLog(CusDevAppDetailPlugin.class);
    /**
     * Resource project key passed to every ResManager lookup in this class, so all localized
     * messages resolve from one bundle.
     */
    private static final String BOS_CUSTOM_DEVPORTAL_PLUGIN = "bos-custom-devportal-plugin";
    private static final String PAGETYPE = "PAGE_TYPE";
    private static final String FORBIDDENFORMCALLBACK = "forbiddenFormCallBack";
    private static final String ENABLEFORMCALLBACK = "enableFormCallBack";
    private static final String KEY_BIZFORMID = "bizformid";
    private static final String KEY_MASTERID = "masterid";
    private static final String KEY_BIZENTITYID = "bizentityid";
    private static final String KEY_BIZAPPID = "bizappid";
    private static final String BOS_FORMMETA = "bos_formmeta";
    private static final String KEY_ENABLED = "enabled";
    private static final String PAGENUMBER = "pagenumber";
    private static final String SVNOPERATEKEY = "svnoperatekey";
    private static final String NEW_UNITWINDOWCLOSE = "newunitWindowClose";
    private static final String EDIT_UNITWINDOWCLOSE = "editunitWindowClose";
    private static final String INHERITPAGEWINDOWCLOSE = "inheritPageWindowClose";
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_MESSAGE = "message";
    private static final String BIZID = "bizid";
    private static final String SVNMSG = "svnmsg";
    private static final String FORMID = "formid";
    private static final String ISCOLLECTION = "iscollection";
    private static final String BIZAPPID = "bizAppId";
    private static final String JSESSIONID = "jsessionid";
    private static final String KEY_SOURCE = "source";
    private static final String BIZ_CLOUDID = "bizcloudid";
    private static final String BIZPAGEID = "bizpageid";
    private static final String BIZUNITID = "bizUnitId";
    private static final String BOS_DEVPORTAL_BIZPAGELIST = "bos_devportal_bizpagelist";
    private static final String DEVTYPE = "devtype";
    private static final String MODELTYPE = "modeltype";
    private static final String ENTITYID = "entityid";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String BIZCLOUDID = "bizCloudId";
    private static final String ID_NAME = "id,name";
    private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";
    private static final String BIZAPP = "bizapp";
    private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";
    private static final String FORMNAME = "formname";
    private static final String SAVE_JSESSION_ID = "SAVE_JSESSION_ID";
    private static final String BIZAPPNUMBER = "bizappnumber";
    private static final String GITMSG = "gitmsg";
    private static final String GITSESSIONID = "gitSessionId";
    private static final String SVNSESSIONID = "svnSessionId";
    private static final String KEY_EXTOBJ = "extobj";
    private static final String KEY_NEW = "new";
    private static final String KEY_NEW_OBJ = "newobj";
    private static final String KEY_NEW_LAYOUT = "newlayout";
    private static final String KEY_NEW_PAGE = "newpage";
    private static final String KEY_NEW_REPORT = "newreport";
    private static final String KEY_NEW_PARAM = "newparam";
    private static final String KEY_NEW_BIZUNIT = "newbizunit";
    private static final String GIT_OPERATE = "gitOperate";
    private static final String GIT_OPERATE_CONFIRM_CALLBACK = "gitOperateConfirmCallBack";
    private static final String GIT_CONFLICT_CONFIRM_CALLBACK = "gitConflictConfirmCallBack";
    private static final String GIT_COMMIT_NEW_CALLBACK = "gitCommitNewCallBack";
    private static final String GIT_PUSH_NEW_CALLBACK = "gitPushNewCallBack";
    private static final String GIT_COMMIT_PUSH_CONFIRM_BACK = "gitCommitAndPushConfirmBack";
    private static final String GIT_PULL_UPDATEMETA_CALL_BACK = "gitPullUpdateMetaCallBack";
    private static final String GIT_PULL_CONFLICT_CALLBACK = "gitPullConflictCallBack";
    private static final String GIT_LOGIN_CALLBACK = "gitLoginCallback";
    private static final String GIT_COMMIT_CALLBACK = "gitCommitCallback";
    private static final String GIT_UPDATE_CALLBACK = "gitUpdateCallback";
    private static final String GIT_RESTORE_CALL_BACK = "gitRestoreCallBack";
    private static final String GIT_LOGIN_INFO_CALLBACK = "gitLoginInfoCallBack";
    private static final String GIT_DELETE = "gitDelete";
    private static final String MORELAYOUT_CLOSECALLBACK = "morelayoutCloseCallBack";
    private static final String KEY_BIZUNIT = "bizunit";
    private static final String KEY_PAGETYPE = "pagetype";
    private static final String KEY_DEVICE = "device";
    private static final String KEY_SORTBIGPAGE = "sortbizpage";
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String KEY_NAME = "name";
    private static final String KEY_FORMID = "formid";
    private static final String KEY_BIZUNITID = "bizunitid";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_MODELTYPE = "modeltype";
    private static final String KEY_PARENTNUMBER = "parentnumber";
    private static final String KEY_MODIFIER = "modifier";
    private static final String KEY_MODIFYDATE = "modifydate";
    private static final String KEY_ISCOLLECTED = "iscollected";
    private static final String KEY_ISENABLEEXTENDED = "isenableextended";
    private static final String KEY_ISENABLEINHERIT = "isenableinherit";
    private static final String KEY_ISENABLE = "isenable";
    private static final String KEY_TYPE = "type";
    private static final String KEY_ISV = "isv";
    private static final String KEY_COLLECTED = "collected";
    private static final String KEY_UNCOLLECTED = "uncollected";
    private static final String KEY_EDIT = "edit";
    private static final String KEY_DELETE = "delete";
    private static final String KEY_PREVIEW = "preview";
    private static final String KEY_VIEW = "view";
    private static final String KEY_EXTEND = "extend";
    private static final String KEY_ENABLE = "enable";
    private static final String KEY_DISABLE = "disable";
    private static final String KEY_COPY = "copy";
    private static final String KEY_TOOLBARAP = "toolbarap";
    private static final String KEY_GITOPERATE = "gitoperate";
    private static final String KEY_GITOPERATE_COMMIT = "commit";
    private static final String KEY_GITOPERATE_PUSH = "push";
    private static final String KEY_GITOPERATE_REVERT = "revert";
    private static final String KEY_GITOPERATE_PULL = "pull";
    private static final String KEY_GITOPERATE_LOG = "log";
    private static final String KEY_SVNOPERATE = "svnoperate";
    private static final String KEY_SVNOPERATE_SVNDIFF = "svndiff";
    private static final String KEY_SVNOPERATE_SVNLOG = "svnlog";
    private static final String KEY_SVNOPERATE_SVNREVERT = "svnrevert";
    private static final String KEY_SVNOPERATE_SVNDELETE = "svndelete";
    private static final String KEY_SVNOPERATE_SVNLOCK = "svnlock";
    private static final String KEY_SVNOPERATE_SVNUNLOCK = "svnunlock";
    private static final String KEY_SVNOPERATE_SVNCLEAN = "svnclean";
    private static final String KEY_MOREOP = "moreop";
    private static final String KEY_MOREOP_MOVEPAGE = "movepage";
    private static final String KEY_MOREOP_EXPORTPAGE = "exportpage";
    private static final String KEY_LOCK = "lock";
    private static final String KEY_UNLOCK = "unlock";
    private static final String KEY_MORELAYOUT = "morelayout";
    private static final String KEY_CODEMANAGE = "codemanage";
    private static final String KEY_EDITUNIT = "editunit";
    private static final String KEY_DELETEEUNIT = "deleteunit";
    private static final String KEY_FOCUSFORMINDEX = "focusFormIndex";
    private static final String KEY_HASGROUPROWS = "hasGroupRows";
    private static final String KEY_ALL = "all";
    /**
     * Value that the app and form "type" fields are compared against to detect extension apps and
     * extension pages. The methods below compare against the literal "2" directly rather than
     * through this constant, so both must be changed together.
     */
    private static final String EXT_TYPE = "2";
    /**
     * Lazily created by getOrCreateDesignService with double-checked locking. volatile makes the
     * instance assigned inside the synchronized block visible to threads that read the field
     * without taking the lock.
     */
    private static volatile IFormDesignService formDesignService;
    /**
     * Operation keys that checkOpPerm refuses in a production environment. The set is filled once
     * in the static block and is only read afterwards.
     */
    private static Set<String> editOp = new HashSet(10);
    /**
     * Operation keys that checkOpPerm refuses for light-extension forms outside the production
     * check that ignores the ISV. The set overlaps editOp on the code-management and enable keys,
     * and it also holds exportpage, lock and unlock.
     */
    private static final Set<String> lightExt;
    /**
     * Proxy helper whose deletePage call does the actual page removal in handlePageDeleteCallBack.
     */
    private IDevportalUtil devportalUtil;
    private IPluginProxyUtil pluginProxyUtil;
    /**
     * Extension plugin proxy. It is null until getExtPluginPluginProxy first runs, which happens
     * only when a page designer is about to open.
     */
    PluginProxy<IBizPageListExtPlugin> extPluginPluginProxy;

    /**
     * Each plugin instance gets its own helper proxies. They hold no page state, so recreating
     * them per request loses nothing.
     */
    public CusDevAppDetailPlugin() {
        this.devportalUtil = new DevportalUtilProxy();
        this.pluginProxyUtil = new PluginProxyImpl();
    }

    /**
     * The data-bind listener is attached at initialize so that entryGridBindData runs every time
     * the card entry is rendered. That is where group rows and per-card icon visibility are
     * computed.
     */
    public void initialize() {
        CardEntry cardEntry = (CardEntry)this.getView().getControl("entryentity");
        cardEntry.addDataBindListener(this);
    }

    /**
     * Click listeners cover the card child icons. The group operation icons (codemanage, editunit,
     * deleteunit) reach click() through the card group ops listener. Item click listeners cover
     * the toolbar and the three dropdown vectors, which itemClick tells apart by the type of the
     * event source.
     */
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"collected", "uncollected", "edit", "delete", "preview", "view", "enable", "disable", "copy", "gitoperate", "lock", "unlock", "morelayout"});
        CardEntry cardEntry = (CardEntry)this.getView().getControl("entryentity");
        cardEntry.addCardGroupOpsListeners(this);
        cardEntry.addHyperClickListener(this);
        cardEntry.addRowClickListener(this);
        this.addItemClickListeners(new String[]{"toolbarap", "gitoperate", "svnoperate", "moreop"});
    }

    /**
     * Created on first use with a null context object, then reused for the rest of this plugin
     * instance.
     */
    private PluginProxy<IBizPageListExtPlugin> getExtPluginPluginProxy() {
        if (this.extPluginPluginProxy == null) {
            this.extPluginPluginProxy = this.pluginProxyUtil.create((Object)null, IBizPageListExtPlugin.class);
        }

        return this.extPluginPluginProxy;
    }

    /**
     * Re-selects the card that renderFormPage remembered under focusFormIndex, for example row 1
     * when the newly created page is the second card. It then asks the client for the stored git
     * or svn message. The answer arrives later in clientCallBack, which keeps it as the session id
     * used by code-management and delete operations.
     */
    public void afterBindData(EventObject e) {
        String focusFormIndexStr = this.getPageCache().get("focusFormIndex");
        if (StringUtils.isNotBlank(focusFormIndexStr)) {
            int focusFormIndex = Integer.parseInt(focusFormIndexStr);
            CardEntry cardEntry = (CardEntry)this.getControl("entryentity");
            cardEntry.selectRows(focusFormIndex);
        }

        IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        boolean isGitManageType = DevportalCommonUtil.isGitManageType();
        if (isGitManageType) {
            clientViewProxy.getClientLocalStorage("gitmsg");
        } else {
            clientViewProxy.getClientLocalStorage("svnmsg");
        }

    }

    /**
     * The bizappid custom parameter is required; without it only an error is shown and nothing
     * loads. The optional bizUnitId preselects a group in the combo, and the optional bizPageId
     * makes renderFormPage focus that page's card.
     */
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String bizAppId = (String)parameter.getCustomParam("bizappid");
        if (StringUtils.isBlank(bizAppId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先创建应用。", "CusDevAppDetailPlugin_0", "bos-custom-devportal-plugin", new Object[0]));
        } else {
            String bizUnitId = (String)parameter.getCustomParam("bizUnitId");
            this.fillStaticData(bizUnitId);
            String bizPageId = (String)parameter.getCustomParam("bizPageId");
            this.renderFormPage(bizPageId, true);
        }
    }

    /**
     * Rebuilds the card list from the current filter fields. It loads matching PageItems, clears
     * and refills the entry rows, records which row holds focusFormId, and then decides between
     * the card list and the no-data panel. needShowNoDataTips is false after group create or edit,
     * so a group with no pages does not produce a notification.
     */
    private void renderFormPage(String focusFormId, boolean needShowNoDataTips) {
        String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
        String bizUnitId = (String)this.getModel().getValue("bizunit");
        String orderBy = (String)this.getModel().getValue("sortbizpage");
        String device = (String)this.getModel().getValue("device");
        String pageType = (String)this.getModel().getValue("pagetype");
        // The four filter values come straight from the model. A blank value is treated as "all"
        // inside queryFormDesignMeta, and orderBy is resolved in loadPages.
        List<CusDevAppDetailPlugin.PageItem> pageItems = this.loadPages(bizUnitId, bizAppId, orderBy, device, pageType);
        // Deleting rows between beginInit and endInit keeps the model from treating the clear as
        // user edits before the batch refill.
        this.getModel().beginInit();
        this.getModel().deleteEntryData("entryentity");
        this.getModel().endInit();
        int focusFormIndex = -1;
        if (pageItems != null && !pageItems.isEmpty()) {
            // Rows are created in one batch of exactly pageItems.size(), so entry index i lines up
            // with pageItems index i in the loop below.
            this.getModel().batchCreateNewEntryRow("entryentity", pageItems.size());
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

            for(int i = 0; i < entryEntity.size(); ++i) {
                DynamicObject dynamicObject = (DynamicObject)entryEntity.get(i);
                CusDevAppDetailPlugin.PageItem pageItem = (CusDevAppDetailPlugin.PageItem)pageItems.get(i);
                dynamicObject.set("name", pageItem.name);
                dynamicObject.set("formid", pageItem.formId);
                dynamicObject.set("entityid", pageItem.entityId);
                dynamicObject.set("bizunitid", pageItem.bizUnitId);
                dynamicObject.set("number", pageItem.number);
                String modelType = pageItem.modelType;
                // A row whose formId differs from its entityId is a layout built on another
                // entity. Its card model type is relabelled so the card shows the layout kind:
                // BillFormModel or BaseFormModel becomes PCLayout, and MobileBillFormModel becomes
                // MobileLayout. For example, formId A with entityId B and BillFormModel is stored
                // as PCLayout. Other model types, and rows where the ids match, keep the queried
                // type.
                if (!StringUtils.equals(pageItem.formId, pageItem.entityId)) {
                    if (!"BillFormModel".equals(modelType) && !"BaseFormModel".equals(modelType)) {
                        if ("MobileBillFormModel".equals(modelType)) {
                            modelType = "MobileLayout";
                        }
                    } else {
                        modelType = "PCLayout";
                    }
                }

                dynamicObject.set("modeltype", modelType);
                dynamicObject.set("parentnumber", pageItem.parentNumber);
                dynamicObject.set("modifier", pageItem.modifierName);
                dynamicObject.set("modifydate", pageItem.modifyDate);
                dynamicObject.set("iscollected", pageItem.isCollected);
                dynamicObject.set("isenableextended", pageItem.isEnableExtended);
                dynamicObject.set("isenableinherit", pageItem.isEnableInherit);
                dynamicObject.set("isenable", pageItem.enable);
                dynamicObject.set("type", pageItem.type);
                dynamicObject.set("isv", pageItem.isv);
                // Only the first card is checked against focusFormId by index. If the same form
                // appears under several groups, the last matching row wins because the index is
                // overwritten on every match.
                if (StringUtils.equals(focusFormId, pageItem.formId)) {
                    focusFormIndex = i;
                }
            }
        }

        // After the view refresh, the flag that entryGridBindData wrote under hasGroupRows is read
        // below and then removed. Removing it keeps a stale value from influencing the next
        // render.
        this.getView().updateView("entryentity");
        if (focusFormIndex != -1) {
            // The index is kept only when the focused page is actually in the filtered list.
            // Otherwise the old index is removed so afterBindData does not select an unrelated
            // row. The card is selected here too, as a re-render from a callback has no bind.
            this.getPageCache().put("focusFormIndex", String.valueOf(focusFormIndex));
            ((CardEntry)this.getControl("entryentity")).selectRows(focusFormIndex);
        } else {
            this.getPageCache().remove("focusFormIndex");
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        boolean hasData = !CollectionUtils.isEmpty(entryEntity);
        String hasGroupRowsObj = this.getPageCache().get("hasGroupRows");
        this.getPageCache().remove("hasGroupRows");
        boolean hasGroupRows = Boolean.parseBoolean(hasGroupRowsObj);
        // The notification appears only when there are group rows, the filters left no cards, and
        // the caller asked for it. When there are no groups at all, the no-data panel below is
        // used instead.
        if (hasGroupRows && !hasData && needShowNoDataTips) {
            String noTip = ResManager.getKDString("CusDevAppDetailPlugin_81", "bos-custom-devportal-plugin", new Object[0]);
            this.getView().showTipNotification(noTip, 3000);
        }

        // The no-data panel replaces the card list only when there are neither cards nor group
        // rows. Empty groups still render as group headers in the card entry.
        boolean showNoDataFlex = !hasGroupRows && !hasData;
        this.getView().setVisible(!showNoDataFlex, new String[]{"entryentity"});
        this.getView().setVisible(showNoDataFlex, new String[]{"nodataflex"});
        // Any filter not equal to "all" switches to the filtered no-data message. A null group
        // value also counts, because "all".equals(null) is false.
        boolean hasFilter = !"all".equals(bizUnitId) || !"all".equals(device) || !"all".equals(pageType);
        String noDataTip = ResManager.getKDString("CusDevAppDetailPlugin_86", "bos-custom-devportal-plugin", new Object[0]);
        if (hasFilter) {
            noDataTip = ResManager.getKDString("CusDevAppDetailPlugin_87", "bos-custom-devportal-plugin", new Object[0]);
        }

        if (showNoDataFlex) {
            // The label is null-checked so a form layout without nodatatip simply skips the text
            // update.
            Label nodatatip = (Label)this.getView().getControl("nodatatip");
            if (nodatatip != null) {
                nodatatip.setText(noDataTip);
            }
        }

    }

    /**
     * Runs whenever the card entry binds data. It rebuilds the dropdown menus, computes per-row
     * lock and operation icon visibility, groups row indexes by function group, drops empty groups
     * the user may not manage, and hands the group list to the client. The page-level values
     * (owner, current ISV, extension app, unit map) are computed once here and reused for every
     * row.
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
        if (StringUtils.isBlank(bizAppId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先创建应用。", "CusDevAppDetailPlugin_0", "bos-custom-devportal-plugin", new Object[0]));
        } else {
            this.setVectorDropItem();
            List<RowDataEntity> rows = e.getRows();
            boolean isOwner = AppUtils.checkResourceBelongsToCurDeveloper(bizAppId);
            String currentIsv = ISVService.getISVInfo().getId();
            boolean isExtApp = this.isExtApp(bizAppId);
            Map<String, Map<String, Object>> bizUnits = this.getBizUnits(bizAppId);
            // Group rows are built before the card rows are examined. The loop below then attaches
            // row indexes to them and removes empty ones, so group ordering follows the unit order
            // returned by getBizUnits.
            List<CardGroupRow> groupRows = this.getGroupIcons(bizUnits, isOwner, isExtApp);
            Map<String, List<Integer>> groupsRowIdxs = new HashMap(10);
            if (rows != null && !rows.isEmpty()) {
                // Lock and unlock icons appear only when the dev_form_lock parameter is true and
                // the environment is not production. In every other case both are hidden.
                // allLockForm is fetched once so each row needs only a set lookup by page number.
                Object devLock = DevportalVerify.getParameter("dev_form_lock");
                boolean isProductEnv = EnvTypeHelper.isProductEnv();
                CardEntry cardEntry = (CardEntry)this.getView().getControl("entryentity");
                Set<String> allLockForm = DevVerifyServiceHelper.getAllLockForm();

                for(int i = 0; i < rows.size(); ++i) {
                    RowDataEntity rowDataEntity = (RowDataEntity)rows.get(i);
                    if (rowDataEntity.getDataEntity() != null) {
                        DynamicObject dataEntity = rowDataEntity.getDataEntity();
                        String pageUnitId = dataEntity.getString("bizunitid");
                        String pageNumber = dataEntity.getString("number");
                        // Builds the unit id to row index map that drives grouping. For example,
                        // rows 0 and 2 in unit U1 and row 1 in U2 give U1 → [0, 2] and U2 → [1].
                        List<Integer> rowIdxs = (List)groupsRowIdxs.computeIfAbsent(pageUnitId, (k) -> {
                            return new ArrayList(10);
                        });
                        rowIdxs.add(i);
                        if (devLock != null && (Boolean)devLock && !isProductEnv) {
                            boolean isLock = allLockForm.contains(pageNumber);
                            // A locked page shows the lock icon and an unlocked page shows unlock,
                            // so exactly one of the two is visible per row.
                            cardEntry.setChildVisible(isLock, i, new String[]{"lock"});
                            cardEntry.setChildVisible(!isLock, i, new String[]{"unlock"});
                        } else {
                            cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{"lock", "unlock"});
                        }

                        this.hideEntryOpIcon(dataEntity, i, isOwner, isExtApp, currentIsv);
                    }
                }
            }

            // A group that owns cards gets its row indexes. An empty group is kept for an owner of
            // a non-extension app. In an extension app it is kept only when the unit is unknown or
            // its unittype is "3", and for non-owners every empty group is removed. When rows is
            // empty, every group goes through the empty-group branch.
            Iterator<CardGroupRow> it = groupRows.iterator();

            while(it.hasNext()) {
                CardGroupRow groupRow = (CardGroupRow)it.next();
                List<Integer> rowIdxs = (List)groupsRowIdxs.get(groupRow.getId());
                if (rowIdxs != null) {
                    groupRow.setRowIdxs((Integer[])rowIdxs.toArray(new Integer[0]));
                } else {
                    Map<String, Object> unit = (Map)bizUnits.get(groupRow.getId());
                    // Precedence groups this as !isOwner || (isExtApp && unit != null &&
                    // !"3".equals(unittype)).
                    boolean needHideBizUnit = !isOwner || isExtApp && unit != null && !"3".equals(unit.get("unittype"));
                    if (needHideBizUnit) {
                        it.remove();
                    }
                }
            }

            // Tells renderFormPage whether group headers exist, which decides between an empty
            // card list with headers and the no-data panel.
            this.getPageCache().put("hasGroupRows", String.valueOf(!groupRows.isEmpty()));
            e.getData().put("groups", groupRows);
            Map<String, Object> meta = new HashMap();
            meta.put("igp", true);
            this.getView().updateControlMetadata("cardentryviewap", meta);
        }
    }

    /**
     * Only the type column is loaded. A missing app yields false, so callers treat an unknown id
     * as a non-extension app.
     */
    private boolean isExtApp(String bizAppId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(bizAppId, "bos_devportal_bizapp", "type");
        boolean isExtApp = false;
        if (app != null) {
            isExtApp = "2".equals(app.getString("type"));
        }

        return isExtApp;
    }

    /**
     * The more-operations menu always gets move and export. The code-management menu is filled for
     * git or svn only; any other code manage type leaves that vector's items as they were. This
     * runs on every card bind, so the menus follow the current setting.
     */
    private void setVectorDropItem() {
        List<VectorDropItem> moreOpItems = new ArrayList();
        moreOpItems.add(new VectorDropItem("movepage", ResManager.loadKDString("移动", "CusDevAppDetailPlugin_4", "bos-custom-devportal-plugin", new Object[0]), true, false));
        moreOpItems.add(new VectorDropItem("exportpage", ResManager.loadKDString("导出", "CusDevAppDetailPlugin_6", "bos-custom-devportal-plugin", new Object[0]), true, false));
        Map<String, Object> items = new HashMap(1);
        items.put("items", moreOpItems);
        this.getView().updateControlMetadata("moreop", items);
        String codeManageType = DevportalCommonUtil.getCodeManageType();
        if ("git".equals(codeManageType)) {
            this.setGitOperation();
        } else if ("svn".equals(codeManageType)) {
            this.setSvnOperation();
        }

    }

    /**
     * The item keys built here (commit, push, revert, pull, log) are the keys that vectorItemClick
     * forwards to gitOperate, and that editOp and lightExt check in checkOpPerm.
     */
    private void setGitOperation() {
        List<VectorDropItem> codeManageItems = new ArrayList(5);
        codeManageItems.add(new VectorDropItem("commit", ResManager.loadKDString("提交", "CusDevAppDetailPlugin_7", "bos-custom-devportal-plugin", new Object[0]), true, false));
        codeManageItems.add(new VectorDropItem("push", ResManager.loadKDString("推送", "CusDevAppDetailPlugin_8", "bos-custom-devportal-plugin", new Object[0]), true, false));
        codeManageItems.add(new VectorDropItem("revert", ResManager.loadKDString("还原", "CusDevAppDetailPlugin_9", "bos-custom-devportal-plugin", new Object[0]), true, false));
        codeManageItems.add(new VectorDropItem("pull", ResManager.loadKDString("拉取", "CusDevAppDetailPlugin_10", "bos-custom-devportal-plugin", new Object[0]), true, false));
        codeManageItems.add(new VectorDropItem("log", ResManager.loadKDString("日志", "CusDevAppDetailPlugin_11", "bos-custom-devportal-plugin", new Object[0]), true, false));
        Map<String, Object> items = new HashMap(1);
        items.put("items", codeManageItems);
        this.getView().updateControlMetadata("gitoperate", items);
    }

    /**
     * The svn item keys here are the ones svnOperate switches on. editOp and lightExt list the
     * same keys so checkOpPerm can block them.
     */
    private void setSvnOperation() {
        List<VectorDropItem> codeManageItems = new ArrayList(5);
        codeManageItems.add(new VectorDropItem("svndiff", ResManager.loadKDString("比较", "CusDevAppDetailPlugin_12", "bos-custom-devportal-plugin", new Object[0]), true, false));
        codeManageItems.add(new VectorDropItem("svnlog", ResManager.loadKDString("日志", "CusDevAppDetailPlugin_11", "bos-custom-devportal-plugin", new Object[0]), true, false));
        codeManageItems.add(new VectorDropItem("svnrevert", ResManager.loadKDString("更新", "CusDevAppDetailPlugin_13", "bos-custom-devportal-plugin", new Object[0]), true, false));
        codeManageItems.add(new VectorDropItem("svndelete", ResManager.loadKDString("删除", "CusDevAppDetailPlugin_14", "bos-custom-devportal-plugin", new Object[0]), true, false));
        codeManageItems.add(new VectorDropItem("svnlock", ResManager.loadKDString("锁定", "CusDevAppDetailPlugin_15", "bos-custom-devportal-plugin", new Object[0]), true, false));
        codeManageItems.add(new VectorDropItem("svnunlock", ResManager.loadKDString("解锁", "CusDevAppDetailPlugin_16", "bos-custom-devportal-plugin", new Object[0]), true, false));
        codeManageItems.add(new VectorDropItem("svnclean", ResManager.loadKDString("清理", "CusDevAppDetailPlugin_17", "bos-custom-devportal-plugin", new Object[0]), true, false));
        Map<String, Object> items = new HashMap(1);
        items.put("items", codeManageItems);
        this.getView().updateControlMetadata("svnoperate", items);
    }

    /**
     * Applies the flags from genOperateItemVisible to one card row. Each pair of toggle icons is
     * set so that at most one is visible. When the content icons are off, collect, uncollect, edit
     * and delete are all hidden together.
     */
    private void hideEntryOpIcon(DynamicObject row, int index, boolean isOwner, boolean isExtApp, String currentIsv) {
        boolean isEnable = row.getBoolean("isenable");
        CusDevAppDetailPlugin.OperateItemVisible operateItemVisible = this.genOperateItemVisible(row, isOwner, isExtApp, currentIsv);
        CardEntry cardEntry = (CardEntry)this.getView().getControl("entryentity");
        cardEntry.setChildVisible(operateItemVisible.extlab, index, new String[]{"extlab"});
        cardEntry.setChildVisible(operateItemVisible.extendIcon, index, new String[]{"extend"});
        cardEntry.setChildVisible(operateItemVisible.inheritIcon, index, new String[]{"inherit"});
        cardEntry.setChildVisible(operateItemVisible.copyIcon, index, new String[]{"copy"});
        cardEntry.setChildVisible(operateItemVisible.moreLayout, index, new String[]{"morelayout"});
        if (operateItemVisible.displayPublishIcon) {
            // For a published-toggle page, an enabled form shows disable and a disabled form shows
            // enable.
            cardEntry.setChildVisible(isEnable, index, new String[]{"disable"});
            cardEntry.setChildVisible(!isEnable, index, new String[]{"enable"});
        } else {
            cardEntry.setChildVisible(false, index, new String[]{"disable", "enable"});
        }

        if (operateItemVisible.showPageContentIcon) {
            cardEntry.setChildVisible(operateItemVisible.collectIcon, index, new String[]{"collected"});
            cardEntry.setChildVisible(!operateItemVisible.collectIcon, index, new String[]{"uncollected"});
        } else {
            cardEntry.setChildVisible(false, index, new String[]{"collected", "uncollected", "edit", "delete"});
        }

        // When code operations are allowed, exactly one of the git and svn menus shows, chosen by
        // the manage type. Otherwise both are hidden.
        if (operateItemVisible.gitOp) {
            boolean showGit = "git".equals(operateItemVisible.codeManageType);
            cardEntry.setChildVisible(showGit, index, new String[]{"gitoperate"});
            cardEntry.setChildVisible(!showGit, index, new String[]{"svnoperate"});
        } else {
            cardEntry.setChildVisible(Boolean.FALSE, index, new String[]{"gitoperate", "svnoperate"});
        }

        cardEntry.setChildVisible(operateItemVisible.moreOp, index, new String[]{"moreop"});
        // The move and export items are only touched while the more menu is visible, so a hidden
        // menu keeps whatever child state it had.
        if (operateItemVisible.moreOp) {
            cardEntry.setChildVisible(operateItemVisible.moreOp_move, index, new String[]{"movepage"});
            cardEntry.setChildVisible(operateItemVisible.moreOp_export, index, new String[]{"exportpage"});
        }

    }

    /**
     * Decides icon visibility for one card from ownership, the extension-app flag, ISV match, page
     * type and model type. The result is a plain value holder that hideEntryOpIcon applies, so
     * changing a rule here changes only what the card shows, not what the click handlers allow.
     */
    private CusDevAppDetailPlugin.OperateItemVisible genOperateItemVisible(DynamicObject row, boolean isOwner, boolean isExtApp, String currentIsv) {
        CusDevAppDetailPlugin.OperateItemVisible operateItemVisible = new CusDevAppDetailPlugin.OperateItemVisible();
        String formIsv = row.getString("isv");
        // The ISV matches when the ids are equal, or when the form's ISV is blank and the current
        // ISV is one fixed value. Any other blank-ISV case counts as a different ISV.
        boolean sameIsv = StringUtils.equals(currentIsv, formIsv) || StringUtils.isBlank(formIsv) && "kingdee".equals(currentIsv);
        operateItemVisible.collectIcon = row.getBoolean("iscollected");
        String type = row.getString("type");
        // Pages of type "1", and every page for non-owners, hide collect, edit and delete.
        operateItemVisible.showPageContentIcon = isOwner && !"1".equals(type);
        operateItemVisible.extendIcon = false;
        String modelType = row.getString("modeltype");
        boolean isEnableExtended = row.getBoolean("isenableextended");
        // The extend icon needs an owner, an extension app, a model other than PrintModel and
        // extension enabled on the form. For example, a BillFormModel with isextended true in the
        // owner's extension app shows it; the same form in a normal app does not.
        operateItemVisible.extendIcon = isOwner && isExtApp && !"PrintModel".equals(modelType) && isEnableExtended;
        boolean isEnableInherited = row.getBoolean("isenableinherit");
        // Inherit needs an owner, an extension app and a page type other than "2". On top of that,
        // a Bill or Base model must have inheritance enabled, or a ReportFormModel must have
        // extension enabled.
        operateItemVisible.inheritIcon = isOwner && isExtApp && !"2".equals(type) && (("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType)) && isEnableInherited || "ReportFormModel".equals(modelType) && isEnableExtended);
        // Enable and disable are offered only on type "2" pages of the same ISV, owned by the
        // current developer.
        operateItemVisible.displayPublishIcon = isOwner && sameIsv && "2".equals(type);
        String formId = row.getString("formid");
        String entityId = row.getString("entityid");
        // Copy needs an owner with the same ISV, a type other than "2", a Bill or Base model, and
        // a form that is its own entity. For example, a BaseFormModel with formId equal to
        // entityId shows copy, while its layout with a different entityId does not. These rules
        // mirror the checks copyPage repeats against the database.
        operateItemVisible.copyIcon = isOwner && sameIsv && !"2".equals(type) && StringUtils.equals(formId, entityId) && ("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType));
        boolean isGitManageType = DevportalCommonUtil.isGitManageType();
        operateItemVisible.codeManageType = isGitManageType ? "git" : "svn";
        operateItemVisible.extlab = "2".equals(type);
        operateItemVisible.moreLayout = "BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType);
        operateItemVisible.moreOp = isOwner && sameIsv;
        // Move is hidden only for type "2" pages inside an extension app. Export is always offered
        // when the more menu shows.
        operateItemVisible.moreOp_move = !isExtApp || !"2".equals(type);
        operateItemVisible.moreOp_export = true;
        operateItemVisible.gitOp = isOwner && sameIsv;
        return operateItemVisible;
    }

    /**
     * With "all" or a blank selection, one group row is produced per unit in getBizUnits order.
     * Otherwise only the selected unit's row is produced, and an id missing from the map yields an
     * empty list.
     */
    private List<CardGroupRow> getGroupIcons(Map<String, Map<String, Object>> bizUnits, boolean isOwner, boolean isExtApp) {
        List<CardGroupRow> groupRows = new ArrayList(bizUnits.size());
        boolean isGitManageType = DevportalCommonUtil.isGitManageType();
        String bizUnitId = (String)this.getModel().getValue("bizunit");
        boolean selectAllUnit = "all".equals(bizUnitId) || StringUtils.isBlank(bizUnitId);
        if (selectAllUnit) {
            bizUnits.forEach((id, unitMap1) -> {
                CardGroupRow cardGroupRow1 = this.appendGroupRow(unitMap1, id, isOwner, isGitManageType, isExtApp);
                groupRows.add(cardGroupRow1);
            });
        } else {
            Map<String, Object> unitMap = (Map)bizUnits.get(bizUnitId);
            if (unitMap != null) {
                CardGroupRow cardGroupRow = this.appendGroupRow(unitMap, bizUnitId, isOwner, isGitManageType, isExtApp);
                groupRows.add(cardGroupRow);
            }
        }

        return groupRows;
    }

    /**
     * The git icon requires an owner in git mode; the edit and delete icons require only an owner.
     * In an extension app, both additionally require unittype "3". The group id is the unit id,
     * which entryGridBindData matches against each row's bizunitid.
     */
    private CardGroupRow appendGroupRow(Map<String, Object> unitMap, String bizUnitId, boolean isOwner, boolean isGitManageType, boolean isExtApp) {
        String unitType = (String)unitMap.get("unittype");
        boolean codeManageTypeVi = isOwner && isGitManageType && (!isExtApp || "3".equals(unitType));
        boolean otherIconVi = isOwner && (!isExtApp || "3".equals(unitType));
        List<CardGroupRow.OpInfo> groupOps = new ArrayList(3);
        if (codeManageTypeVi) {
            CardGroupRow.OpInfo gitOp = new CardGroupRow.OpInfo();
            gitOp.setId("codemanage");
            gitOp.setName("kdfont kdfont-git4");
            gitOp.setType(CardGroupRow.OpType.icon);
            groupOps.add(gitOp);
        }

        if (otherIconVi) {
            CardGroupRow.OpInfo modifyOp = new CardGroupRow.OpInfo();
            modifyOp.setId("editunit");
            modifyOp.setName("kdfont kdfont-bianjixiugai2");
            modifyOp.setType(CardGroupRow.OpType.icon);
            groupOps.add(modifyOp);
            CardGroupRow.OpInfo deleteOp = new CardGroupRow.OpInfo();
            deleteOp.setId("deleteunit");
            deleteOp.setName("kdfont kdfont-shanchu16");
            deleteOp.setType(CardGroupRow.OpType.icon);
            groupOps.add(deleteOp);
        }

        CardGroupRow cardGroupRow = new CardGroupRow();
        cardGroupRow.setId(bizUnitId);
        cardGroupRow.setName((String)unitMap.get("name"));
        cardGroupRow.setOps(groupOps);
        return cardGroupRow;
    }

    /**
     * Sorting rules: modifydate sorts newest first, any other named field sorts ascending, and a
     * blank field falls back to number ascending. The form metadata query gets no filters here, so
     * narrowing to the app and group comes from the inner join inside queryFormDesignMeta. The
     * result is never null.
     */
    private List<CusDevAppDetailPlugin.PageItem> loadPages(String bizUnitId, String bizAppId, String orderByField, String device, String pageType) {
        List<QFilter> qFilters = new ArrayList(8);
        String orderBy = "number asc";
        if (StringUtils.isNotBlank(orderByField)) {
            if ("modifydate".equals(orderByField)) {
                orderBy = orderByField + " desc";
            } else {
                orderBy = orderByField + " asc";
            }
        }

        // start 0 with limit 100000 caps the number of form metadata rows read before joining.
        List<CusDevAppDetailPlugin.PageItem> pageItems = this.queryFormDesignMeta(0, 100000, qFilters, orderBy, bizAppId, bizUnitId, device, pageType);
        return pageItems != null && !pageItems.isEmpty() ? pageItems : Collections.emptyList();
    }

    /**
     * Builds PageItems by joining three data sets. Group relations (optionally narrowed to the app
     * and unit) are inner-joined to form metadata on form = id, and that result is left-joined to
     * the current user's shortcuts on form = bizpage. Rows are then filtered by device and page
     * type. start and limit page only the form metadata query, so limit 1 in getSelectedPageItem
     * still returns one item per matching group relation.
     */
    private List<CusDevAppDetailPlugin.PageItem> queryFormDesignMeta(int start, int limit, List<QFilter> formMetaFilters, String orderBy, String bizAppId, String bizUnitId, String device, String pageType) {
        List<QFilter> unitRelFormFilters = new ArrayList(2);
        // With a blank bizAppId no app filter is added, so every group relation of the form takes
        // part in the join.
        if (StringUtils.isNotBlank(bizAppId)) {
            unitRelFormFilters.add(new QFilter("bizapp", "=", bizAppId));
        }

        if (StringUtils.isBlank(bizUnitId)) {
            bizUnitId = "all";
        }

        if (!StringUtils.equals("all", bizUnitId)) {
            QFilter unitRelFormFilter = new QFilter("bizunit", "=", bizUnitId);
            unitRelFormFilters.add(unitRelFormFilter);
        }

        if (StringUtils.isBlank(orderBy)) {
            orderBy = "number asc";
        }

        if (StringUtils.isBlank(device)) {
            device = "all";
        }

        if (StringUtils.isBlank(pageType)) {
            pageType = "all";
        }

        String unitrelformFields = "bizapp,bizunit,form";
        String formMetaFields = "id,number,name,modeltype,basedatafield,type,parentid,createdate,modifydate,modifierid,masterid,isextended,isinherit,enabled,isv";
        ORM orm = ORM.create();
        List<CusDevAppDetailPlugin.PageItem> pageItems = new ArrayList(10);
        long userId = RequestContext.get().getCurrUserId();
        // Shortcuts are filtered by user only. Any shortcut the user has for the form marks it
        // collected, whatever app the shortcut row names.
        QFilter shortcutFilter = new QFilter("user", "=", userId);
        QFilter[] shortcutFilters = new QFilter[]{shortcutFilter};
        String shortcutFields = "bizapp,bizpage";
        DataSet formMetaDataSet = orm.queryDataSet("bos_formmeta", "bos_formmeta", formMetaFields, (QFilter[])formMetaFilters.toArray(new QFilter[0]), orderBy, start, limit);
        // Each of the four data sets is closed in its own finally, in reverse order of opening.
        // When the body has already thrown, a failure while closing is attached as suppressed, so
        // the first error is the one that propagates.
        Throwable formMetaErr = null;

        try {
            DataSet unitRelFormDataSet = QueryServiceHelper.queryDataSet("bos_devportal_unitrelform", "bos_devportal_unitrelform", unitrelformFields, (QFilter[])unitRelFormFilters.toArray(new QFilter[0]), "form asc");
            Throwable unitRelFormErr = null;

            try {
                DataSet shortcutDataSet = QueryServiceHelper.queryDataSet("bos_devportal_shortcut", "bos_devportal_shortcut", shortcutFields, shortcutFilters, "bizpage asc");
                Throwable shortcutErr = null;

                try {
                    // The ordering is applied again to the joined result, and the second select
                    // keeps bizpage from the shortcut side so a non-null value can mark the page
                    // as collected.
                    DataSet result = unitRelFormDataSet.join(formMetaDataSet, JoinType.INNER).on("form", "id").select(new String[]{"bizunit", "form", "bizapp"}, new String[]{"id", "number", "name", "modeltype", "basedatafield", "type", "parentid", "createdate", "modifydate", "modifierid", "masterid", "isextended", "isinherit", "enabled", "isv"}).finish().join(shortcutDataSet, JoinType.LEFT).on("form", "bizpage").select(new String[]{"id", "number", "name", "modeltype", "basedatafield", "type", "parentid", "createdate", "modifydate", "modifierid", "masterid", "isextended", "isinherit", "enabled", "bizunit", "bizapp", "isv"}, new String[]{"bizpage"}).finish().orderBy(new String[]{orderBy});
                    Throwable resultErr = null;

                    try {
                        boolean needFilterDevice = false;
                        boolean pcFilter = false;
                        boolean needFilterPageType = false;
                        if (!"all".equals(device)) {
                            needFilterDevice = true;
                            pcFilter = "pc".equals(device);
                        }

                        // enableModelTypes lists the model types allowed for the selected page
                        // type. commonModelTypes, the list for PageType.Common, is what the
                        // entity-object, page and layout rules below compare against.
                        List<String> enableModelTypes = CustDevportalModelTypes.getModelTypesByType(pageType);
                        List<String> commonModelTypes = CustDevportalModelTypes.getModelTypesByType(PageType.Common.getValue());
                        if (!"all".equals(pageType)) {
                            needFilterPageType = true;
                        }

                        Set<Long> userIds = new HashSet();
                        Iterator<Row> iter = result.iterator();

                        // Device rule: model types starting with "Mob" count as mobile. "pc" keeps
                        // the others, and any other device value keeps only the "Mob" ones; a null
                        // model type escapes the device rule. Page type rule: a row is skipped
                        // when its model type is not enabled for the type. It is also skipped when
                        // an entity-object filter meets a common-model layout, when a page filter
                        // meets any common model, or when a layout filter meets a form that is its
                        // own entity.
                        while(iter.hasNext()) {
                            Row rs = (Row)iter.next();
                            String modelType = rs.getString("modeltype");
                            String formId = rs.getString("id");
                            String entityId = rs.getString("basedatafield");
                            // skip rows that do not match the selected device or page type
                            if (needFilterDevice && modelType != null && (pcFilter && modelType.startsWith("Mob") || !pcFilter && !modelType.startsWith("Mob")) || needFilterPageType && (!enableModelTypes.contains(modelType) || PageType.EntityObject.getValue().equals(pageType) && commonModelTypes.contains(modelType) && !formId.equals(entityId) || PageType.Page.getValue().equals(pageType) && commonModelTypes.contains(modelType) || PageType.LayOut.getValue().equals(pageType) && formId.equals(entityId))) {
                                continue;
                            }

                            CusDevAppDetailPlugin.PageItem pageItem = new CusDevAppDetailPlugin.PageItem();
                            pageItem.formId = formId;
                            pageItem.entityId = entityId;
                            pageItem.number = rs.getString("number");
                            pageItem.name = rs.getString("name");
                            pageItem.modelType = modelType;
                            String type = rs.getString("type");
                            // A blank type becomes "0", so the string comparisons against "1" and
                            // "2" elsewhere never see null.
                            pageItem.type = StringUtils.isBlank(type) ? "0" : type;
                            pageItem.parentId = rs.getString("parentid");
                            if (StringUtils.isNotBlank(pageItem.parentId)) {
                                // The parent number is looked up once per row that has a parent
                                // id, so a long list with many parents costs one lookup each.
                                pageItem.parentNumber = MetadataDao.getNumberById(pageItem.parentId);
                            }

                            pageItem.modifyDate = rs.getDate("modifydate");
                            pageItem.modifierId = rs.getString("modifierid");
                            if (StringUtils.isNotBlank(pageItem.modifierId)) {
                                // Modifier ids are collected so all user names can be resolved in
                                // a single cached load after the loop.
                                userIds.add(Long.valueOf(pageItem.modifierId));
                            }

                            pageItem.masterId = rs.getString("masterid");
                            pageItem.isEnableExtended = rs.getBoolean("isextended");
                            pageItem.isEnableInherit = rs.getBoolean("isinherit");
                            pageItem.enable = rs.getBoolean("enabled");
                            pageItem.bizUnitId = rs.getString("bizunit");
                            pageItem.bizAppId = rs.getString("bizapp");
                            pageItem.isv = rs.getString("isv");
                            // bizapp comes from the group relation side, so in practice the
                            // collected flag depends on the left join having found a shortcut
                            // bizpage.
                            if (rs.getString("bizapp") != null && rs.getString("bizpage") != null) {
                                pageItem.isCollected = true;
                            }

                            pageItems.add(pageItem);
                        }

                        // Names are resolved in one batch. An item whose modifier id is not found
                        // gets the localized administrator label. If the load returns null,
                        // modifierName stays null for every item.
                        QFilter[] filters = new QFilter[]{new QFilter("id", "in", userIds.toArray())};
                        Map<Object, DynamicObject> userObjects = BusinessDataServiceHelper.loadFromCache("bos_user", "id,name", filters);
                        if (userObjects != null) {
                            Map<String, String> userNameMap = new HashMap(userObjects.size());
                            userObjects.forEach((pk, userObj) -> {
                                userNameMap.put(String.valueOf(pk), userObj.getString("name"));
                            });
                            pageItems.forEach((item) -> {
                                String userName = (String)userNameMap.get(item.modifierId);
                                if (userName != null) {
                                    item.modifierName = userName;
                                } else {
                                    item.modifierName = ResManager.loadKDString("管理员", "CusDevAppDetailPlugin_18", "bos-custom-devportal-plugin", new Object[0]);
                                }

                            });
                        }
                    } catch (Throwable t) {
                        resultErr = t;
                        throw t;
                    } finally {
                        if (result != null) {
                            if (resultErr != null) {
                                try {
                                    result.close();
                                } catch (Throwable closeErr) {
                                    resultErr.addSuppressed(closeErr);
                                }
                            } else {
                                result.close();
                            }
                        }

                    }
                } catch (Throwable t) {
                    shortcutErr = t;
                    throw t;
                } finally {
                    if (shortcutDataSet != null) {
                        if (shortcutErr != null) {
                            try {
                                shortcutDataSet.close();
                            } catch (Throwable closeErr) {
                                shortcutErr.addSuppressed(closeErr);
                            }
                        } else {
                            shortcutDataSet.close();
                        }
                    }

                }
            } catch (Throwable t) {
                unitRelFormErr = t;
                throw t;
            } finally {
                if (unitRelFormDataSet != null) {
                    if (unitRelFormErr != null) {
                        try {
                            unitRelFormDataSet.close();
                        } catch (Throwable closeErr) {
                            unitRelFormErr.addSuppressed(closeErr);
                        }
                    } else {
                        unitRelFormDataSet.close();
                    }
                }

            }
        } catch (Throwable t) {
            formMetaErr = t;
            throw t;
        } finally {
            if (formMetaDataSet != null) {
                if (formMetaErr != null) {
                    try {
                        formMetaDataSet.close();
                    } catch (Throwable closeErr) {
                        formMetaErr.addSuppressed(closeErr);
                    }
                } else {
                    formMetaDataSet.close();
                }
            }

        }

        return pageItems;
    }

    /**
     * Only the group, page type, device and sort fields trigger a re-render, and that re-render
     * passes no page to focus. Events without a property or with an empty change set are ignored.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        ChangeData[] changeSet = e.getChangeSet();
        if (property != null && changeSet != null && changeSet.length > 0) {
            String changePropName = property.getName();
            if (!"bizunit".equals(changePropName) && !"pagetype".equals(changePropName) && !"device".equals(changePropName) && !"sortbizpage".equals(changePropName)) {
                return;
            }

            this.renderFormPage("", true);
        }

    }

    /**
     * Dispatches confirm answers by callback id. Unit delete, svn, git and commit-and-push act
     * only on Yes. The git conflict and unit-test callbacks receive every answer. Enable and
     * forbid go to a handler that checks Yes itself; the commit-and-push check sits inside the
     * else branch of the enable/forbid test.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("unitDeleteCallBack".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.handleUnitDeleteConfirmCallBack();
        } else if ("svnOperateCallBack".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.handleSvnOperateConfirmCallBack();
        } else if ("gitOperateCallBack".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.handleGitOperateConfirmCallBack();
        } else if ("gitConflictCallBack".equals(messageBoxClosedEvent.getCallBackId())) {
            this.handleGitConflictConfirmCallBack(messageBoxClosedEvent);
        } else if ("deletepageunittest".equals(messageBoxClosedEvent.getCallBackId())) {
            this.handleDeletePageUnitTestConfirmCallback(messageBoxClosedEvent);
        } else if (!"enableFormCallBack".equals(messageBoxClosedEvent.getCallBackId()) && !"forbiddenFormCallBack".equals(messageBoxClosedEvent.getCallBackId())) {
            if ("gitCommitAndPushConfirmBack".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.handleGitCommitAndPushConfirmBack();
            }
        } else {
            this.handleEnableOrForbiddenFormConfirmCallBack(messageBoxClosedEvent);
        }

    }

    /**
     * Forwards to the git page plugin proxy with an empty string argument; the git logic itself
     * lives behind the proxy.
     */
    private void handleGitCommitAndPushConfirmBack() {
        GitPagePluginProxy.getProxy(this).invoke("gitCommitAndPushConfirmBack", new Object[]{""});
    }

    /**
     * Uses bizformid, masterid and bizentityid that publishForm put in the page cache. Both the
     * form and the entity metadata get the same enabled value, and the form's version is bumped to
     * the current millisecond. Runtime metadata is then rebuilt through the master id. The log
     * entry uses PageEnable for both directions, and the current row's enable and disable icons
     * are flipped to match.
     */
    private void handleEnableOrForbiddenFormConfirmCallBack(MessageBoxClosedEvent event) {
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            String bizFormId = this.getPageCache().get("bizformid");
            String bizMasterId = this.getPageCache().get("masterid");
            String bizEntityId = this.getPageCache().get("bizentityid");
            DynamicObject formObject = BusinessDataServiceHelper.loadSingle(bizFormId, "bos_formmeta");
            DynamicObject entityObject = BusinessDataServiceHelper.loadSingle(bizEntityId, "bos_entitymeta");
            formObject.set("version", System.currentTimeMillis());
            if ("enableFormCallBack".equals(event.getCallBackId())) {
                formObject.set("enabled", Boolean.TRUE);
                entityObject.set("enabled", Boolean.TRUE);
            } else if ("forbiddenFormCallBack".equals(event.getCallBackId())) {
                formObject.set("enabled", Boolean.FALSE);
                entityObject.set("enabled", Boolean.FALSE);
            }

            SaveServiceHelper.update(formObject);
            SaveServiceHelper.update(entityObject);
            this.clearSubMetadata(bizMasterId);
            String formNumber = formObject.getString("number");
            this.writeLog(bizFormId, formNumber, MetaLogType.PageEnable);
            this.getPageCache().remove("bizformid");
            this.getPageCache().remove("masterid");
            this.getPageCache().remove("bizentityid");
            boolean isEnabled = false;
            if ("enableFormCallBack".equals(event.getCallBackId())) {
                this.getView().showMessage(ResManager.loadKDString("表单启用成功。", "CusDevAppDetailPlugin_37", "bos-custom-devportal-plugin", new Object[0]));
                isEnabled = true;
            } else if ("forbiddenFormCallBack".equals(event.getCallBackId())) {
                this.getView().showMessage(ResManager.loadKDString("表单禁用成功。", "CusDevAppDetailPlugin_38", "bos-custom-devportal-plugin", new Object[0]));
            }

            CardEntry cardEntry = (CardEntry)this.getView().getControl("entryentity");
            cardEntry.setChildVisible(isEnabled, this.getModel().getEntryCurrentRowIndex("entryentity"), new String[]{"disable"});
            cardEntry.setChildVisible(!isEnabled, this.getModel().getEntryCurrentRowIndex("entryentity"), new String[]{"enable"});
        }

    }

    /**
     * A blank id does nothing. A failed rebuild is logged and shown, but the page rebuild task is
     * still queued on PageRebuild's executor with the current request context, so the two steps
     * are independent.
     */
    private void clearSubMetadata(String formId) {
        if (!StringUtils.isBlank(formId)) {
            try {
                MetadataDao.rebuildRuntimeMetaById(formId);
            } catch (Exception e) {
                log.error(String.format("rebuild formId:%s error", formId), e);
                this.getView().showErrorNotification(e.getMessage());
            }

            PageRebuild.es.execute(new PageRebuild(RequestContext.get(), Collections.singletonList(formId)));
        }
    }

    /**
     * The page number is taken out of the cache before the answer is checked, so a No answer also
     * clears it. Yes deletes every unit test detail whose txt_object_id equals that number.
     */
    private void handleDeletePageUnitTestConfirmCallback(MessageBoxClosedEvent messageBoxClosedEvent) {
        String pageNumber = this.getPageCache().get("pagenumber");
        this.getPageCache().remove("pagenumber");
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            QFilter[] filters = new QFilter[]{new QFilter("txt_object_id", "=", pageNumber)};
            DeleteServiceHelper.delete("ide_unit_test_detail", filters);
        }

    }

    private void handleGitConflictConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        GitPagePluginProxy.getProxy(this).invoke("gitConflictConfirmCallBack", new Object[]{messageBoxClosedEvent});
    }

    /**
     * deleteUnit reads bizappid from the page cache, so that key must be removed only after the
     * delete. fillStaticData("") then resets the group combo to "all" before the list re-renders.
     */
    private void handleUnitDeleteConfirmCallBack() {
        String bizUnitId = this.getPageCache().get("bizunitid");
        this.getPageCache().remove("bizunitid");
        this.deleteUnit(bizUnitId);
        this.getPageCache().remove("bizappid");
        this.fillStaticData("");
        this.renderFormPage("", true);
    }

    /**
     * Reads the pending svn operation stored as JSON under svninfo, removes it, and runs the
     * operation with the same arguments that svnOperate uses for diff and log.
     */
    private void handleSvnOperateConfirmCallBack() {
        JSONObject svnInfo = JSONObject.parseObject(this.getPageCache().get("svninfo"));
        String id = svnInfo.getString("svnoperateid");
        String type = svnInfo.getString("svnoperatetype");
        String operateKey = svnInfo.getString("svnoperatekey");
        String sessionId = svnInfo.getString("svnoperatesessionid");
        this.getPageCache().remove("svninfo");
        SvnOperationUtil.beforeSvnOperate(operateKey, id, type, sessionId, false, this);
    }

    private void handleGitOperateConfirmCallBack() {
        GitPagePluginProxy.getProxy(this).invoke("gitOperateConfirmCallBack", new Object[0]);
    }

    /**
     * The more-layout dialog always triggers a re-render, even with no return data. Every other
     * action is handled only when the dialog returned data, so closing without data does nothing.
     * Actions not listed fall through the switch silently.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if ("morelayoutCloseCallBack".equals(actionId)) {
            this.renderFormPage("", true);
        } else {
            if (actionId != null && e.getReturnData() != null) {
                switch(actionId) {
                    case "newunitWindowClose":
                        this.handleNewUnitWindowClose(e);
                        break;
                    case "editunitWindowClose":
                        this.handleEditUnitWindowClose(e);
                        break;
                    case "exportsourcecallback":
                        this.handleExportSourceCallback(e);
                        break;
                    case "movepagecallback":
                        this.handleMovePageCallback(e);
                        break;
                    case "copypagecallback":
                        String copyMsg = ResManager.loadKDString("页面复制成功。", "CusDevAppDetailPlugin_39", "bos-custom-devportal-plugin", new Object[0]);
                        this.handleCopyPageCallback(e, copyMsg, "copypagecallback");
                        break;
                    case "viewPageInheritTree_close":
                        this.handleViewCallback(e);
                        break;
                    case "pageDeleteCallBack":
                        this.handlePageDeleteCallBack(e);
                        break;
                    case "inheritPageWindowClose":
                        String inheritMsg = ResManager.loadKDString("页面继承成功。", "CusDevAppDetailPlugin_40", "bos-custom-devportal-plugin", new Object[0]);
                        this.handleCopyPageCallback(e, inheritMsg, "inheritPageWindowClose");
                        break;
                    case "layoutPageWindowClose":
                        this.handleLayoutPageWindowClose(e);
                        break;
                    case "pringPageWindowClose":
                        this.handlePringPageWindowClose(e);
                        break;
                    case "extendPageWindowClose":
                        this.handleExtendPageWindowClose(e);
                        break;
                    case "refreshpagelistcallback":
                        this.handleRefreshPageCallBack(e);
                        break;
                    case "createPageCallBack":
                    // Both the create entrance and the extension guide return the same app, page
                    // and group map, so one handler serves both.
                    case "extendPageCallBack":
                        this.handleAppDetailsCreateCallBack(e);
                        break;
                    case "gitlogincallback":
                        this.handleGitLoginCallback(e);
                        break;
                    case "gitcommitcallback":
                        this.handleGitCommitCallback(e);
                        break;
                    case "gitupdatecallback":
                        this.handleGitUpdateCallback(e);
                        break;
                    case "gitCommitNewCallBack":
                        this.handleGitCommitNewCallBack(e);
                        break;
                    case "gitPushNewCallBack":
                        GitPagePluginProxy.getProxy(this).invoke("gitPushNewCallBack", new Object[]{e});
                        break;
                    case "gitPullUpdateMetaCallBack":
                        this.handleGitPullUpdateMetaCallBack(e);
                        break;
                    case "gitRestoreCallBack":
                        this.handleGitRestoreCallBack(e);
                        break;
                    case "gitPullConflictCallBack":
                        this.handleGitPullConflictCallBack(e);
                        break;
                    case "gitLoginInfoCallBack":
                        this.handleGitLoginInfoCallBack(e);
                        break;
                    default:
                        break;
                }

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
     * Unlike the other git callbacks, only the return data, cast to a string, is passed to the
     * proxy.
     */
    private void handleGitLoginInfoCallBack(ClosedCallBackEvent e) {
        String arg = (String)e.getReturnData();
        GitPagePluginProxy.getProxy(this).invoke("gitLoginInfoCallBack", new Object[]{arg});
    }

    private void handleGitUpdateCallback(ClosedCallBackEvent event) {
        GitPagePluginProxy.getProxy(this).invoke("gitUpdateCallback", new Object[]{event});
    }

    private void handleGitLoginCallback(ClosedCallBackEvent event) {
        GitPagePluginProxy.getProxy(this).invoke("gitLoginCallback", new Object[]{event});
    }

    /**
     * The return map carries bizAppId, bizPageId and bizUnitId. The new page is committed to the
     * repository first. The list is then re-rendered with the new page focused, and finally the
     * designer is opened using the number looked up from the page id.
     */
    private void handleAppDetailsCreateCallBack(ClosedCallBackEvent e) {
        Map<String, Object> returnData = (Map)e.getReturnData();
        String bizAppId = (String)returnData.get("bizAppId");
        String formId = (String)returnData.get("bizPageId");
        String bizUnitId = (String)returnData.get("bizUnitId");
        this.saveMetadataToRepository(bizAppId, formId);
        this.renderFormPage(formId, true);
        String pageNumber = MetadataDao.getNumberById(formId);
        this.gotoPageDesigner(pageNumber, formId, bizAppId, bizUnitId);
    }

    /**
     * Receives the client local storage values that afterBindData requested. The actonResult entry
     * becomes the git or svn session id. A missing parameter stores an empty string, so later
     * reads see "" rather than an older value.
     */
    public void clientCallBack(ClientCallBackEvent e) {
        Map<String, Object> param = e.getParam();
        if ("gitmsg".equals(e.getName())) {
            if (StringUtils.isNotBlank(param)) {
                String gitSessionId = (String)param.get("actonResult");
                this.getPageCache().put("gitSessionId", gitSessionId);
            } else {
                this.getPageCache().put("gitSessionId", "");
            }
        } else if ("svnmsg".equals(e.getName())) {
            if (StringUtils.isNotBlank(param)) {
                String svnSessionId = (String)param.get("actonResult");
                this.getPageCache().put("svnSessionId", svnSessionId);
            } else {
                this.getPageCache().put("svnSessionId", "");
            }
        }

    }

    /**
     * Only the exact EXPORT_SUCCESS return shows the notification. Any other text is ignored.
     */
    private void handleExportSourceCallback(ClosedCallBackEvent event) {
        String message = (String)event.getReturnData();
        if (StringUtils.isNotBlank(message) && "EXPORT_SUCCESS".equals(message)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "CusDevAppDetailPlugin_41", "bos-custom-devportal-plugin", new Object[0]), 1000);
        }

    }

    /**
     * With success true, data must hold bizpageid and bizappid. The page is committed, located in
     * the portal, and logged both as an extend operation and as a FormDesign meta log. success
     * false shows the returned message, and a map without success does nothing.
     */
    private void handleExtendPageWindowClose(ClosedCallBackEvent event) {
        Map<String, Object> map = (Map)event.getReturnData();
        if (map != null && map.get("success") != null) {
            if ((Boolean)map.get("success")) {
                JSONObject data = (JSONObject)map.get("data");
                String bizPageId = data.getString("bizpageid");
                String bizAppId = data.getString("bizappid");
                this.saveMetadataToRepository(bizAppId, bizPageId);
                DevportalUtil.locateResourcePos(data, this.getView(), "page");
                String number = MetadataDao.getNumberById(bizPageId);
                MultiLangEnumBridge opName = new MultiLangEnumBridge("扩展", "CusDevAppDetailPlugin_82", "bos-custom-devportal-plugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("扩展页面", "CusDevAppDetailPlugin_83", "bos-custom-devportal-plugin");
                AppUtils.addOpLog("bos_formmeta", "extend", "bos_formmeta", "1", opName, opDesc, new String[0]);
                this.writeLog(bizPageId, number, MetaLogType.FormDesign);
            } else {
                this.getView().showErrorNotification(map.get("message").toString());
            }
        }

    }

    /**
     * Only a SUCCESS return refreshes the state. The whole lock cache is cleared, then the entry
     * for the number lockFrom cached under lock_number. The current row's lock and unlock icons
     * are then set from a fresh lock lookup.
     */
    private void handleRefreshPageCallBack(ClosedCallBackEvent event) {
        String result = (String)event.getReturnData();
        if (StringUtils.equals("SUCCESS", result)) {
            DevportalCache.clearLock(true);
            String lock_number = this.getPageCache().get("lock_number");
            if (lock_number != null) {
                DevportalCache.clearLock(lock_number, false);
                this.getPageCache().remove(lock_number);
            }

            boolean isLock = DevVerifyServiceHelper.isLockFormByNumber(lock_number);
            CardEntry cardEntry = (CardEntry)this.getView().getControl("entryentity");
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            cardEntry.setChildVisible(isLock, currentRowIndex, new String[]{"lock"});
            cardEntry.setChildVisible(!isLock, currentRowIndex, new String[]{"unlock"});
        }

    }

    /**
     * The map must carry a Boolean success and a message. Either result shows the message, and the
     * list is re-rendered afterwards in both cases.
     */
    private void handlePringPageWindowClose(ClosedCallBackEvent event) {
        Map<String, Object> map = (Map)event.getReturnData();
        if (map != null) {
            if ((Boolean)map.get("success")) {
                this.getView().showSuccessNotification(map.get("message").toString());
            } else if (!(Boolean)map.get("success")) {
                this.getView().showErrorNotification(map.get("message").toString());
            }

            this.renderFormPage("", true);
        }

    }

    /**
     * Same contract as the print-page close handler: a message for either outcome, then a full
     * re-render.
     */
    private void handleLayoutPageWindowClose(ClosedCallBackEvent event) {
        Map<String, Object> map = (Map)event.getReturnData();
        if (map != null) {
            if ((Boolean)map.get("success")) {
                this.getView().showSuccessNotification(map.get("message").toString());
            } else if (!(Boolean)map.get("success")) {
                this.getView().showErrorNotification(map.get("message").toString());
            }

            this.renderFormPage("", true);
        }

    }

    /**
     * Acts only when the confirm dialog returns btn "ok". A returned msg is shown as an error even
     * when success is also present. Deletion runs only when success is present, and it uses the
     * bizAppId, formid, bizunitid and iscollection values that deletePageConfirm cached. The meta
     * log is written before deletePage runs.
     */
    private void handlePageDeleteCallBack(ClosedCallBackEvent event) {
        Map<String, Object> map = (Map)event.getReturnData();
        if (map != null && "ok".equals(map.get("btn"))) {
            String msg = (String)map.get("msg");
            String success = (String)map.get("success");
            Boolean isDelGITMetaData = (Boolean)map.get("isdelgitmetadata");
            if (msg != null) {
                this.getView().showErrorNotification(msg);
            }

            String formId = this.getPageCache().get("formid");
            if (success != null) {
                String bizUnitId = this.getPageCache().get("bizunitid");
                Boolean isCollection = Boolean.valueOf(this.getPageCache().get("iscollection"));
                String bizAppId = this.getPageCache().get("bizAppId");
                this.getPageCache().remove("formid");
                this.getPageCache().remove("iscollection");
                AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                String type = appMeta.getDevType();
                this.writeLog(formId, (String)null, MetaLogType.PageDelete);
                // A result with a message and with success missing or false stops here, before the
                // re-render and the session update.
                Map<String, Object> result = this.devportalUtil.deletePage(formId, bizUnitId, isCollection, bizAppId, type, "PAGE_TYPE", "bos_formmeta");
                if (result != null && result.get("message") != null && (result.get("success") == null || !(Boolean)result.get("success"))) {
                    this.getView().showErrorNotification(result.get("message").toString());
                    return;
                }

                this.renderFormPage("", true);
                // A session id returned by the dialog is written back to client local storage
                // under svnmsg through the SAVE_JSESSION_ID action, so the next afterBindData
                // picks it up.
                String jSessionId = (String)map.get("jsessionid");
                if (StringUtils.isNotBlank(jSessionId)) {
                    JSONObject sessionId = new JSONObject();
                    sessionId.put("svnmsg", jSessionId);
                    ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("SAVE_JSESSION_ID", sessionId);
                }

                // A rebuildruntimemeta value means the delete succeeded but reported a problem, so
                // it is shown as a tip instead of the plain success message.
                if (result != null && result.get("rebuildruntimemeta") != null) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("删除成功,存在问题：%s", "CusDevAppDetailPlugin_43", "bos-custom-devportal-plugin", new Object[0]), result.get("rebuildruntimemeta")));
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "CusDevAppDetailPlugin_44", "bos-custom-devportal-plugin", new Object[0]), 1000);
                }
            }

        }
    }

    /**
     * currentAppId was cached by view(). When the chosen page is in the same app and its group
     * still exists, the group combo switches and the page gets focus. A missing group shows a
     * refresh tip. A page in another app opens that app's detail view instead.
     */
    private void handleViewCallback(ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            String currentAppId = this.getPageCache().get("currentAppId");
            Map<String, Object> returnData = (Map)event.getReturnData();
            String bizUnitId = (String)returnData.get("bizunitid");
            String bizAppId = (String)returnData.get("bizappid");
            String bizPageId = (String)returnData.get("bizpageid");
            String bizCloudId = (String)returnData.get("bizcloudid");
            if (StringUtils.equals(currentAppId, bizAppId)) {
                Map<String, Map<String, Object>> bizUnits = this.getBizUnits(bizAppId);
                if (bizUnits != null && bizUnits.containsKey(bizUnitId)) {
                    this.getModel().setValue("bizunit", bizUnitId);
                    this.renderFormPage(bizPageId, true);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("所选页面的功能分组不存在，请刷新。", "CusDevAppDetailPlugin_19", "bos-custom-devportal-plugin", new Object[0]));
                }
            } else {
                CustomAppUtil.showAppDetail(this.getView(), bizCloudId, bizAppId, bizUnitId, bizPageId);
            }
        }

    }

    /**
     * success must be a non-null Boolean, and on success the map must hold all four ids or
     * toString throws. On success the target page is located and committed, and an op log is
     * written. Its op number is "inherit" or "copy", depending on type, and an unknown type logs
     * with an empty op number.
     */
    private void handleCopyPageCallback(ClosedCallBackEvent e, String msg, String type) {
        Map<String, Object> map = (Map)e.getReturnData();
        if (map != null) {
            if ((Boolean)map.get("success")) {
                String bizCloudId = map.get("bizcloudid").toString();
                String bizAppId = map.get("bizappid").toString();
                String bizUnitId = map.get("bizunitid").toString();
                String bizPageId = map.get("bizpageid").toString();
                this.markTargetPage(bizCloudId, bizAppId, bizUnitId, bizPageId);
                this.saveMetadataToRepository(bizAppId, bizPageId);
                this.getView().showSuccessNotification(msg);
                MultiLangEnumBridge opName = new MultiLangEnumBridge();
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge();
                String opNumber = "";
                if ("inheritPageWindowClose".equals(type)) {
                    opNumber = "inherit";
                    opName = new MultiLangEnumBridge("继承", "CusDevAppDetailPlugin_2", "bos-custom-devportal-plugin");
                    opDesc = new MultiLangEnumBridge("继承页面", "CusDevAppDetailPlugin_62", "bos-custom-devportal-plugin");
                } else if ("copypagecallback".equals(type)) {
                    opNumber = "copy";
                    opName = new MultiLangEnumBridge("复制", "CusDevAppDetailPlugin_5", "bos-custom-devportal-plugin");
                    opDesc = new MultiLangEnumBridge("复制页面", "CusDevAppDetailPlugin_32", "bos-custom-devportal-plugin");
                }

                AppUtils.addOpLog("bos_formmeta", opNumber, "bos_formmeta", "1", opName, opDesc, new String[0]);
            } else if (!(Boolean)map.get("success")) {
                this.getView().showErrorNotification(map.get("message").toString());
            }
        }

    }

    /**
     * The return data must be a JSONObject with bizpageid, bizappid and bizunitid. The moved page
     * is committed before the list jumps to its group.
     */
    private void handleMovePageCallback(ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            JSONObject arg = (JSONObject)event.getReturnData();
            String bizPageId = arg.getString("bizpageid");
            String bizAppId = arg.getString("bizappid");
            this.saveMetadataToRepository(bizAppId, bizPageId);
            this.locateResourcePos(arg);
            this.getView().showSuccessNotification(ResManager.loadKDString("移动成功。", "CusDevAppDetailPlugin_45", "bos-custom-devportal-plugin", new Object[0]));
        }

    }

    /**
     * Jumps the list to the page's group only if that group still exists in the app named by
     * bizappid. A missing group shows a message and leaves the current filter unchanged.
     */
    private void locateResourcePos(JSONObject arg) {
        String bizUnitId = arg.getString("bizunitid");
        String bizAppId = arg.getString("bizappid");
        Map<String, Map<String, Object>> bizUnits = this.getBizUnits(bizAppId);
        Map<String, Object> targetUnit = (Map)bizUnits.get(bizUnitId);
        if (targetUnit == null) {
            this.getView().showMessage(ResManager.loadKDString("当前页面所属功能分组不存在，无法跳转。", "CusDevAppDetailPlugin_46", "bos-custom-devportal-plugin", new Object[0]));
        } else {
            this.getModel().setValue("bizunit", bizUnitId);
            this.renderFormPage("", true);
        }
    }

    /**
     * Only a JSONObject return is inspected for selectedUnit. Any other return reloads with the
     * combo on "all". The re-render passes false, so an empty new group raises no notification.
     */
    private void handleNewUnitWindowClose(ClosedCallBackEvent event) {
        String newBizUnitId = "";
        if (event.getReturnData() instanceof JSONObject) {
            JSONObject returnData = (JSONObject)event.getReturnData();
            String selectedUnit = (String)returnData.get("selectedUnit");
            if (selectedUnit != null) {
                newBizUnitId = selectedUnit;
            }
        }

        this.getPageCache().remove("bizappid");
        this.fillStaticData(newBizUnitId);
        this.renderFormPage("", false);
    }

    /**
     * Reloads the group combo, where names may have changed, while keeping the current selection.
     */
    private void handleEditUnitWindowClose(ClosedCallBackEvent event) {
        this.getPageCache().remove("bizappid");
        String bizUnitId = (String)this.getModel().getValue("bizunit");
        this.fillStaticData(bizUnitId);
        this.renderFormPage("", false);
    }

    /**
     * Packs the ids into the JSON shape locateResourcePos reads. Only bizunitid and bizappid are
     * read there; the other keys ride along unused.
     */
    private void markTargetPage(String bizCloudId, String bizAppId, String bizUnitId, String bizPageId) {
        JSONObject arg = new JSONObject();
        arg.put("bizcloudid", bizCloudId);
        arg.put("bizappid", bizAppId);
        arg.put("bizunitid", bizUnitId);
        arg.put("bizpageid", bizPageId);
        arg.put("isneedguide", Boolean.TRUE);
        this.locateResourcePos(arg);
    }

    /**
     * Toolbar buttons and dropdown vector items arrive through the same event, and the source type
     * decides the route. A blank item key is reported as an error.
     */
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.isNotBlank(itemKey)) {
            Object source = evt.getSource();
            if (source instanceof Toolbar) {
                this.toolBarItemClick(itemKey, evt);
            } else if (source instanceof Vector) {
                this.vectorItemClick(itemKey, evt);
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("传入参数为空。", "CusDevAppDetailPlugin_21", "bos-custom-devportal-plugin", new Object[0]));
        }

    }

    /**
     * checkOpPerm gets an empty form id here, so the light-extension rule never applies to toolbar
     * items. The create and extend entries still run their own permission and lock checks.
     */
    private void toolBarItemClick(String itemKey, ItemClickEvent evt) {
        String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
        if (this.checkOpPerm(itemKey, "")) {
            switch(itemKey) {
                case "extobj":
                    this.gotoExtendEntrance(bizAppId);
                    break;
                case "newobj":
                    this.gotoCreateEntrance(PageType.EntityObject, bizAppId);
                    break;
                case "newlayout":
                    this.gotoCreateEntrance(PageType.LayOut, bizAppId);
                    break;
                case "newpage":
                    this.gotoCreateEntrance(PageType.Page, bizAppId);
                    break;
                case "newreport":
                    this.gotoCreateEntrance(PageType.Report, bizAppId);
                    break;
                case "newparam":
                    this.gotoCreateEntrance(PageType.Parameter, bizAppId);
                    break;
                case "newbizunit":
                    JSONObject arg = new JSONObject();
                    arg.put("bizappid", bizAppId);
                    // The ADDNEW status opens the group form empty, and the close callback
                    // newunitWindowClose selects the created group.
                    this.openUnitEditWindow("ADDNEW", bizAppId, "");
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Check order: the add-page permission, then app permission (no form number, so no lock
     * check), then a concrete group. With "all" or blank selected, the first non-blank unit in
     * getBizUnits order is used, and an app without groups stops with a tip. For an extension app
     * (dev type "2") the entrance is opened against the master app while bizExtAppId keeps the
     * current app.
     */
    private void gotoCreateEntrance(PageType pageType, String bizAppId) {
        if (!this.checkAddPermission()) {
            return;
        }
        if (!this.verifyPermissionAndLock(bizAppId, "", (String)null)) {
            return;
        }

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_cdp_entrance");
        String bizUnitId = (String)this.getModel().getValue("bizunit");
        if ("all".equals(bizUnitId) || StringUtils.isBlank(bizUnitId)) {
            Map<String, Map<String, Object>> bizUnits = this.getBizUnits(bizAppId);

            for(Map.Entry<String, Map<String, Object>> unitEntry : bizUnits.entrySet()) {
                String unitId = (String)unitEntry.getKey();
                if (StringUtils.isNotBlank(unitId)) {
                    bizUnitId = unitId;
                    break;
                }
            }

            if ("all".equals(bizUnitId) || StringUtils.isBlank(bizUnitId)) {
                this.getView().showTipNotification(ResManager.getKDString("CusDevAppDetailPlugin_25", "bos-custom-devportal-plugin", new Object[0]));
                return;
            }
        }

        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String sourceAppId = bizAppId;
        if ("2".equals(appMetadata.getDevType())) {
            sourceAppId = appMetadata.getMasterId();
        }

        fsp.setCustomParam("app", sourceAppId);
        fsp.setCustomParam("bizExtAppId", bizAppId);
        fsp.setCustomParam("pageType", pageType.getValue());
        fsp.setCustomParam("bizunitid", bizUnitId);
        fsp.setCustomParam("fungroup", bizUnitId);
        String caption = "";
        // Page types not listed here open with an empty caption.
        switch(pageType) {
            case EntityObject:
                caption = ResManager.loadKDString("新建业务对象", "CusDevAppDetailPlugin_26", "bos-custom-devportal-plugin", new Object[0]);
                break;
            case Page:
                caption = ResManager.loadKDString("新建页面", "CusDevAppDetailPlugin_27", "bos-custom-devportal-plugin", new Object[0]);
                break;
            case Report:
                caption = ResManager.loadKDString("新建报表", "CusDevAppDetailPlugin_28", "bos-custom-devportal-plugin", new Object[0]);
                break;
            case Parameter:
                caption = ResManager.loadKDString("新建参数", "CusDevAppDetailPlugin_29", "bos-custom-devportal-plugin", new Object[0]);
                break;
            case LayOut:
                caption = ResManager.loadKDString("新建布局", "CusDevAppDetailPlugin_30", "bos-custom-devportal-plugin", new Object[0]);
                break;
            default:
                break;
        }

        fsp.setCaption(caption);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The created page comes back through createPageCallBack, which commits it, focuses it and
        // opens its designer.
        fsp.setCloseCallBack(new CloseCallBack(this, "createPageCallBack"));
        this.getView().showForm(fsp);
    }

    /**
     * Check order: modify permission, app permission, ownership, app existence, and finally the
     * extension-app type. The guide receives the master app id as bizAppId and the current
     * extension app as bizExtAppId.
     */
    private void gotoExtendEntrance(String bizAppId) {
        if (this.checkModifyPermission()) {
            if (this.verifyPermissionAndLock(bizAppId, "", (String)null)) {
                boolean isOwner = AppUtils.checkResourceBelongsToCurDeveloper(bizAppId);
                if (!isOwner) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前应用不属于当前开发商，禁止扩展。", "CusDevAppDetailPlugin_22", "bos-custom-devportal-plugin", new Object[0]));
                } else {
                    DynamicObject app = BusinessDataServiceHelper.loadSingle(bizAppId, "bos_devportal_bizapp", "type, masterid");
                    if (app == null) {
                        this.getView().showErrorNotification(ResManager.loadKDString("应用不存在，请刷新页面。", "CusDevAppDetailPlugin_23", "bos-custom-devportal-plugin", new Object[0]));
                    } else {
                        boolean isExtApp = "2".equals(app.getString("type"));
                        if (!isExtApp) {
                            this.getView().showTipNotification(ResManager.loadKDString("当前应用不是扩展应用，禁止扩展。", "CusDevAppDetailPlugin_24", "bos-custom-devportal-plugin", new Object[0]));
                        } else {
                            String masterId = app.getString("masterid");
                            FormShowParameter showExtendParameter = new FormShowParameter();
                            showExtendParameter.getOpenStyle().setShowType(ShowType.Modal);
                            showExtendParameter.setFormId("bos_cusdev_extguide");
                            showExtendParameter.setCustomParam("bizAppId", masterId);
                            showExtendParameter.setCustomParam("bizExtAppId", bizAppId);
                            CloseCallBack extendCallBack = new CloseCallBack(this, "extendPageCallBack");
                            showExtendParameter.setCloseCallBack(extendCallBack);
                            this.getView().showForm(showExtendParameter);
                        }

                    }
                }
            }
        }
    }

    /**
     * The selected page is re-queried rather than read from the row, so the operation sees current
     * metadata. The item key is checked together with the page's form id, so light-extension rules
     * apply here. Git and svn calls carry the session id cached by clientCallBack.
     */
    private void vectorItemClick(String itemKey, ItemClickEvent evt) {
        Vector vector = (Vector)evt.getSource();
        String vectorKey = vector.getKey();
        CusDevAppDetailPlugin.PageItem selectedPageItem = this.getSelectedPageItem();
        if (selectedPageItem == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "CusDevAppDetailPlugin_47", "bos-custom-devportal-plugin", new Object[0]));
        } else {
            if (this.checkOpPerm(itemKey, selectedPageItem.formId)) {
                switch(vectorKey) {
                    case "gitoperate":
                        JSONObject gitArgs = new JSONObject();
                        gitArgs.put("id", selectedPageItem.formId);
                        gitArgs.put("type", "page");
                        gitArgs.put("gitoperatekey", itemKey);
                        gitArgs.put("gitmsg", this.getPageCache().get("gitSessionId"));
                        this.gitOperate(gitArgs, selectedPageItem);
                        break;
                    case "svnoperate":
                        JSONObject svnArgs = new JSONObject();
                        svnArgs.put("id", selectedPageItem.formId);
                        svnArgs.put("type", "page");
                        svnArgs.put("svnoperatekey", itemKey);
                        svnArgs.put("svnmsg", this.getPageCache().get("svnSessionId"));
                        this.svnOperate(svnArgs, selectedPageItem);
                        break;
                    case "moreop":
                        switch(itemKey) {
                            case "movepage":
                                this.movePage(selectedPageItem);
                                return;
                            case "exportpage":
                                this.exportPage(selectedPageItem);
                                return;
                            default:
                                return;
                        }
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Three gates in order. First, editOp keys are refused in production; extend opens the patch
     * guide instead of an error, for example "commit" in production shows the error while "extend"
     * shows the guide. Second, lightExt keys are refused for light-extension forms when the
     * ISV-ignoring production check is false and a form id is given. Third, the user needs the
     * developer portal view permission.
     */
    private boolean checkOpPerm(String operateKey, String formId) {
        String errorMsg;
        if (editOp.contains(operateKey) && EnvTypeHelper.isProductEnv()) {
            if ("extend".equals(operateKey)) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("ide_secdev_patch_guide");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(parameter);
                return false;
            } else {
                errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。", "CusDevAppDetailPlugin_48", "bos-custom-devportal-plugin", new Object[0]);
                this.getView().showErrorNotification(errorMsg);
                return false;
            }
        } else if (lightExt.contains(operateKey) && !EnvTypeHelper.isProductEnvIgnoreKingDeeIsv() && StringUtils.isNotBlank(formId) && LightExtUtil.isLightExt(formId)) {
            this.getView().showErrorNotification(LightExtUtil.getTipsInDev());
            return false;
        } else {
            boolean isHasPermission = DevportalPermissionUtils.isDevportalViewPermission("47150e89000000ac");
            if (!isHasPermission) {
                errorMsg = ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "CusDevAppDetailPlugin_49", "bos-custom-devportal-plugin", new Object[0]);
                this.getView().showErrorNotification(errorMsg);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Card icon clicks arrive with a Vector source and group operation icons arrive with a
     * CardEntry source. Other controls are ignored.
     */
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Control) {
            if (source instanceof Vector) {
                this.cardPageVectorClick((Vector)source);
            } else if (source instanceof CardEntry) {
                this.cardEntryGroupClick((CardEntry)source, evt);
            }

        }
    }

    /**
     * groupId and operateId come from the client click parameters. Either one blank stops with a
     * parameter tip before any permission check.
     */
    private void cardEntryGroupClick(CardEntry cardEntry, EventObject evt) {
        if (evt instanceof ClickEvent) {
            ClickEvent clickEvent = (ClickEvent)evt;
            Map<String, Object> params = clickEvent.getParamsMap();
            if (params != null) {
                String bizUnitId = (String)params.get("groupId");
                String operateKey = (String)params.get("operateId");
                if (StringUtils.isBlank(bizUnitId) || StringUtils.isBlank(operateKey)) {
                    this.getView().showTipNotification(ResManager.loadKDString("参数异常", "CusDevAppDetailPlugin_31", "bos-custom-devportal-plugin", new Object[0]));
                    return;
                }

                if (!this.checkOpPerm(operateKey, "")) {
                    return;
                }

                String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
                switch(operateKey) {
                    case "codemanage":
                        this.codeManage(bizUnitId, bizAppId);
                        break;
                    case "editunit":
                        this.openUnitEditWindow("EDIT", bizAppId, bizUnitId);
                        break;
                    case "deleteunit":
                        this.deleteUnitConfirm(bizUnitId, bizAppId);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Toggle pairs share one handler each. collectPage decides from the shortcut table whether to
     * add or remove, publishForm decides from the page's enabled flag, and lockFrom decides from
     * the current lock state. That way a stale icon cannot send the opposite command.
     */
    private void cardPageVectorClick(Vector vector) {
        String clickKey = vector.getKey();
        CusDevAppDetailPlugin.PageItem selectedPageItem = this.getSelectedPageItem();
        if (selectedPageItem == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "CusDevAppDetailPlugin_47", "bos-custom-devportal-plugin", new Object[0]));
        } else if (this.checkOpPerm(clickKey, selectedPageItem.formId)) {
            switch(clickKey) {
                case "collected":
                case "uncollected":
                    this.collectPage(selectedPageItem);
                    break;
                case "edit":
                    this.gotoPageDesigner(selectedPageItem.number, selectedPageItem.formId, selectedPageItem.bizAppId, selectedPageItem.bizUnitId);
                    break;
                case "delete":
                    this.deletePageConfirm(selectedPageItem);
                    break;
                case "preview":
                    this.preview(selectedPageItem);
                    break;
                case "view":
                    this.view(selectedPageItem);
                    break;
                case "enable":
                case "disable":
                    this.publishForm(selectedPageItem);
                    break;
                case "copy":
                    this.copyPage(selectedPageItem);
                    break;
                case "lock":
                case "unlock":
                    this.lockFrom(selectedPageItem);
                    break;
                case "morelayout":
                    this.moreLayout(selectedPageItem);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Only Bill and Base models have extra layouts. The dialog opens at a fixed 980x750 size, and
     * closing it always re-renders the list.
     */
    private void moreLayout(CusDevAppDetailPlugin.PageItem selectedPageItem) {
        if (!"BillFormModel".equals(selectedPageItem.modelType) && !"BaseFormModel".equals(selectedPageItem.modelType)) {
            this.getView().showTipNotification(ResManager.getKDString("CusDevAppDetailPlugin_88", "bos-custom-devportal-plugin", new Object[0]));
        } else {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_cdp_morelayout2");
            StyleCss formConfig = new StyleCss();
            formConfig.setWidth("980px");
            formConfig.setHeight("750px");
            fsp.getOpenStyle().setInlineStyleCss(formConfig);
            fsp.setCaption(ResManager.getKDString("CusDevAppDetailPlugin_91", "bos-custom-devportal-plugin", new Object[0]));
            fsp.setCustomParam("fromAppDetail", "true");
            fsp.setCustomParam("formId", selectedPageItem.formId);
            fsp.setCustomParam("entityId", selectedPageItem.entityId);
            String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
            fsp.setCustomParam("bizAppId", bizAppId);
            fsp.setCustomParam("bizUnitId", selectedPageItem.bizUnitId);
            fsp.setCustomParam("modelType", selectedPageItem.modelType);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(this, "morelayoutCloseCallBack"));
            this.getView().showForm(fsp);
        }

    }

    /**
     * Any hyperlink field opens the designer for the currently selected page, not necessarily for
     * the row that was clicked.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        evt.getRowIndex();
        String fieldName = evt.getFieldName();
        if (fieldName != null) {
            CusDevAppDetailPlugin.PageItem selectedPageItem = this.getSelectedPageItem();
            if (selectedPageItem == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "CusDevAppDetailPlugin_47", "bos-custom-devportal-plugin", new Object[0]));
                return;
            }

            this.gotoPageDesigner(selectedPageItem.number, selectedPageItem.formId, selectedPageItem.bizAppId, selectedPageItem.bizUnitId);
        }

    }

    /**
     * A double click opens the designer for the current selection, resolved through
     * getSelectedPageItem.
     */
    public void entryRowDoubleClick(RowClickEvent evt) {
        CusDevAppDetailPlugin.PageItem selectedPageItem = this.getSelectedPageItem();
        if (selectedPageItem == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "CusDevAppDetailPlugin_47", "bos-custom-devportal-plugin", new Object[0]));
        } else {
            this.gotoPageDesigner(selectedPageItem.number, selectedPageItem.formId, selectedPageItem.bizAppId, selectedPageItem.bizUnitId);
        }
    }

    /**
     * args carries the app, page, group and id so extension plugins can inspect or replace the
     * navigation. The designer opens by form number only when no extension cancelled the event.
     */
    private void gotoPageDesigner(String formNumber, String bizPageId, String bizAppId, String bizUnitId) {
        Map<String, Object> args = new HashMap(8);
        args.put("bizappid", bizAppId);
        args.put("bizpageid", bizPageId);
        args.put("id", bizPageId);
        args.put("bizunitid", bizUnitId);
        GotoPageDesingerEvent event = new GotoPageDesingerEvent();
        event.setFormView(this.getView());
        event.setArgs(args);
        // extension plugins may cancel opening the designer
        this.getExtPluginPluginProxy().callReplace((plugin) -> {
            plugin.gotoPageDesinger(event);
            return null;
        });
        if (!event.isCancel()) {
            CusDevDesignerUtils.openDesigner(this.getView(), formNumber);
        }
    }

    /**
     * A page is returned only when the entry has rows, a current row index, and at least one
     * client-selected row. The page is re-read by form id with no app, group or device filter. If
     * several group relations match, the first item is taken. The result is null when the form no
     * longer has any group relation.
     */
    private CusDevAppDetailPlugin.PageItem getSelectedPageItem() {
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        if (rowCount != 0 && rowIndex >= 0 && selectRows != null && selectRows.length >= 1) {
            String formId = (String)this.getModel().getValue("formid", rowIndex);
            List<QFilter> qFilters = new ArrayList(1);
            qFilters.add(new QFilter("id", "=", formId));
            List<CusDevAppDetailPlugin.PageItem> pageItems = this.queryFormDesignMeta(0, 1, qFilters, "", "", "", "", "all");
            return pageItems.size() > 0 ? (CusDevAppDetailPlugin.PageItem)pageItems.get(0) : null;
        } else {
            return null;
        }
    }

    /**
     * Caches bizappid, bizappnumber and bizunitid for the follow-up dialogs. In svn mode it hands
     * off to SVNManageUtil with the svn session. In git mode it forwards to the git proxy only
     * when the new git flow is enabled; otherwise nothing happens after the checks.
     */
    private void codeManage(String bizUnitId, String bizAppId) {
        if (this.verifyPermissionAndLock(bizAppId, "", (String)null)) {
            String svnmsg = null;
            boolean isGitManageType = DevportalCommonUtil.isGitManageType();
            if (isGitManageType) {
                svnmsg = this.getPageCache().get("gitSessionId");
            } else {
                svnmsg = this.getPageCache().get("svnSessionId");
            }

            String bizAppNumber = AppMetadataCache.getAppNumberById(bizAppId);
            this.getPageCache().put("bizappid", bizAppId);
            this.getPageCache().put("bizappnumber", bizAppNumber);
            this.getPageCache().put("bizunitid", bizUnitId);
            String codeManageType = "svn";
            if (isGitManageType) {
                codeManageType = "git";
            }

            if ("svn".equals(codeManageType)) {
                SVNManageUtil.svnManage(bizAppId, bizAppNumber, svnmsg, this);
            } else if (DevportalCommonUtil.isEnableNewGit()) {
                JSONObject arg = new JSONObject();
                arg.put("bizappid", bizAppId);
                arg.put("bizunitid", bizUnitId);
                arg.put("gitmsg", svnmsg);
                GitPagePluginProxy.getProxy(this).invoke("gitManagerNew", new Object[]{arg});
            }

        }
    }

    /**
     * flag is the current lock state: true opens the dialog as an unlock request, false as a lock
     * request. The page number is cached as lock_number for refreshpagelistcallback. That number's
     * lock cache entry is cleared before the dialog opens.
     */
    private void lockFrom(CusDevAppDetailPlugin.PageItem selectedPageItem) {
        if (this.verifyPermissionAndLock(selectedPageItem.bizAppId, selectedPageItem.number, (String)null)) {
            String bizAppId = selectedPageItem.bizAppId;
            String bizId = selectedPageItem.formId;
            String bizunitid = selectedPageItem.bizUnitId;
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
            parameter.setCustomParam("flag", flag);
            parameter.setCustomParam("number", number);
            this.getPageCache().put("lock_number", number);
            if (flag) {
                parameter.setCaption(ResManager.loadKDString("解锁页面", "CusDevAppDetailPlugin_50", "bos-custom-devportal-plugin", new Object[0]));
                parameter.setCustomParam("message", String.format(ResManager.loadKDString("确认要解锁“%s”吗？", "CusDevAppDetailPlugin_51", "bos-custom-devportal-plugin", new Object[0]), number));
            } else {
                parameter.setCaption(ResManager.loadKDString("锁定页面", "CusDevAppDetailPlugin_52", "bos-custom-devportal-plugin", new Object[0]));
                parameter.setCustomParam("message", String.format(ResManager.loadKDString("确认要锁定“%s”吗？", "CusDevAppDetailPlugin_53", "bos-custom-devportal-plugin", new Object[0]), number));
            }

            DevportalCache.clearLock(number, false);
            parameter.setCloseCallBack(new CloseCallBack(this, "refreshpagelistcallback"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Permission and lock are verified with the gitoperate item key. svndiff and svnlog go
     * straight to beforeSvnOperate with the false flag that handleSvnOperateConfirmCallBack also
     * uses. The remaining keys go to svnConfirmOperate, and unknown keys do nothing.
     */
    private void svnOperate(JSONObject arg, CusDevAppDetailPlugin.PageItem selectPageItem) {
        if (this.verifyPermissionAndLock(selectPageItem.bizAppId, selectPageItem.number, "gitoperate")) {
            String sessionId = arg.getString("svnmsg");
            String type = arg.getString("type");
            String id = arg.getString("id");
            String operateKey = arg.getString("svnoperatekey");
            switch(operateKey) {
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
    }

    /**
     * The item key scopes both the permission check and the lock check. A blank form number skips
     * the lock check, for example for app-level actions. A lock result of true means someone else
     * holds the lock, and their user name goes into the tip.
     */
    private boolean verifyPermissionAndLock(String bizAppId, String formNumber, String item) {
        boolean isPermission = DevVerifyServiceHelper.verifyPermission(item, bizAppId);
        if (!isPermission) {
            this.getView().showTipNotification(DevportalVerify.getNoPermissionTip());
            return false;
        } else {
            if (StringUtils.isNotBlank(formNumber)) {
                Map<String, Object> lockInfo = DevVerifyServiceHelper.verifyLock(item, formNumber);
                if ((Boolean)lockInfo.get("result")) {
                    String userName = (String)lockInfo.get("username");
                    this.getView().showTipNotification(DevportalVerify.getLockTip(userName));
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * The lock check uses the page number, so a page locked by another developer stops git
     * operations before the proxy is called.
     */
    private void gitOperate(JSONObject arg, CusDevAppDetailPlugin.PageItem selectedPageItem) {
        if (this.verifyPermissionAndLock(selectedPageItem.bizAppId, selectedPageItem.number, "gitoperate")) {
            GitPagePluginProxy.getProxy(this).invoke("gitOperate", new Object[]{arg});
        }
    }

    /**
     * All three ids go into the page cache in one put for
     * handleEnableOrForbiddenFormConfirmCallBack. An enabled form asks to forbid and a disabled
     * form asks to enable; the callback id tells the handler which one.
     */
    private void publishForm(CusDevAppDetailPlugin.PageItem selectedPageItem) {
        String bizFormId = selectedPageItem.formId;
        String bizEntityId = selectedPageItem.entityId;
        String bizMasterId = selectedPageItem.masterId;
        String bizFormName = selectedPageItem.name;
        Boolean enabled = selectedPageItem.enable;
        Map<String, String> publishParams = new HashMap();
        publishParams.put("bizformid", bizFormId);
        publishParams.put("bizentityid", bizEntityId);
        publishParams.put("masterid", bizMasterId);
        this.getPageCache().put(publishParams);
        if (enabled) {
            this.getView().showConfirm(String.format(ResManager.loadKDString("确认禁用表单【%s】？", "CusDevAppDetailPlugin_59", "bos-custom-devportal-plugin", new Object[0]), bizFormName), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("forbiddenFormCallBack"));
        } else {
            this.getView().showConfirm(String.format(ResManager.loadKDString("确认要启用表单“%s”吗？", "CusDevAppDetailPlugin_60", "bos-custom-devportal-plugin", new Object[0]), bizFormName), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("enableFormCallBack"));
        }

    }

    /**
     * Requires the bizappid show parameter and an existing app. Caches bizappid and bizCloudId,
     * fills the cloud and app names, and rebuilds the group combo as "all" followed by each unit
     * in getBizUnits order. The combo is only rebuilt when the app has units, so with none the
     * previous items stay. A blank bizUnitId selects "all", and the value is set between beginInit
     * and endInit.
     */
    private void fillStaticData(String bizUnitId) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String bizAppId = (String)parameter.getCustomParam("bizappid");
        if (StringUtils.isBlank(bizAppId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先创建业务应用。", "CusDevAppDetailPlugin_33", "bos-custom-devportal-plugin", new Object[0]));
        } else {
            DynamicObject appObj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp", "id,name,bizcloud.id");
            if (appObj == null) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("业务应用不存在。应用 id：%s", "CusDevAppDetailPlugin_34", "bos-custom-devportal-plugin", new Object[0]), bizAppId));
            } else {
                String id = appObj.getString("id");
                String appName = appObj.getLocaleString("name").toString();
                String bizCloudId = appObj.getString("bizcloud.id");
                this.getPageCache().put("bizappid", id);
                this.getPageCache().put("bizCloudId", bizCloudId);
                DynamicObject queryOneCloud = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, "bos_devportal_bizcloud", "id,name");
                String cloudName = "";
                if (queryOneCloud != null) {
                    cloudName = queryOneCloud.getLocaleString("name").toString();
                }

                this.getModel().setValue("cloudname", cloudName);
                this.getModel().setValue("appname", appName);
                Map<String, Map<String, Object>> bizUnits = this.getBizUnits(bizAppId);
                if (bizUnits != null && bizUnits.size() > 0) {
                    List<ComboItem> comboItems = new ArrayList(bizUnits.size());
                    ComboItem allItem = new ComboItem(new LocaleString(ResManager.loadKDString("全部", "CusDevAppDetailPlugin_35", "bos-custom-devportal-plugin", new Object[0])), "all");
                    comboItems.add(allItem);
                    bizUnits.forEach((unitId, unitMap) -> {
                        ComboItem item = new ComboItem();
                        item.setValue(unitId);
                        Object nameObj = unitMap.get("name");
                        String unitName = nameObj != null ? (String)nameObj : "";
                        item.setCaption(new LocaleString(unitName));
                        comboItems.add(item);
                        unitMap.get("number");
                    });
                    ComboEdit bizUnitCombo = (ComboEdit)this.getView().getControl("bizunit");
                    bizUnitCombo.setComboItems(comboItems);
                    if (StringUtils.isBlank(bizUnitId)) {
                        bizUnitId = "all";
                    }

                    this.getModel().beginInit();
                    this.getModel().setValue("bizunit", bizUnitId);
                    this.getModel().endInit();
                    this.getView().updateView("bizunit");
                }

                boolean isOwner = AppUtils.checkResourceBelongsToCurDeveloper(bizAppId);
                boolean isExtApp = this.isExtApp(bizAppId);
                // The extend button needs an owner of an extension app, and the new menu needs
                // only ownership.
                boolean extBtnVi = isOwner && isExtApp;
                this.getView().setVisible(extBtnVi, new String[]{"extobj"});
                this.getView().setVisible(isOwner, new String[]{"new"});
            }
        }

    }

    /**
     * The devportal.isCustomDev thread flag is set only for the duration of getUnitListData and
     * removed in finally, so it cannot leak into later calls on the same thread. The map keeps the
     * returned order and maps each unit id to its JSON object, which carries keys such as name and
     * unittype. An empty or null list gives an empty map.
     */
    private Map<String, Map<String, Object>> getBizUnits(String bizAppId) {
        ThreadCache.put("devportal.isCustomDev", true);

        try {
            JSONArray unitListData = DevportalUtil.getUnitListData(bizAppId);
            if (unitListData != null && unitListData.size() > 0) {
                Map<String, Map<String, Object>> unitMap = new LinkedHashMap(unitListData.size());
                unitListData.forEach((unitObj) -> {
                    JSONObject unit = (JSONObject)unitObj;
                    unitMap.put(unit.getString("id"), unit);
                });
                return unitMap;
            }

            return Collections.emptyMap();
        } finally {
            ThreadCache.remove("devportal.isCustomDev");
        }
    }

    /**
     * Permission is checked with the addnewunit item for both adding and editing. An empty app id
     * stops with a tip. ADDNEW and EDIT open the same group form in different statuses, and only
     * EDIT passes thisunitid; any other status opens nothing.
     */
    private void openUnitEditWindow(String status, String bizAppId, String bizUnitId) {
        if (this.verifyPermissionAndLock(bizAppId, "", "addnewunit")) {
            if (bizAppId.equals("")) {
                this.getView().showTipNotification(ResManager.loadKDString("该业务云下没有业务应用。", "CusDevAppDetailPlugin_63", "bos-custom-devportal-plugin", new Object[0]));
            } else if (status.equals("ADDNEW")) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bos_devp_metadataunit");
                parameter.setCustomParam("bizappid", bizAppId);
                this.getPageCache().put("bizappid", bizAppId);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack callBack = new CloseCallBack(this, "newunitWindowClose");
                parameter.setCloseCallBack(callBack);
                parameter.setCaption(ResManager.loadKDString("新增功能分组", "CusDevAppDetailPlugin_64", "bos-custom-devportal-plugin", new Object[0]));
                parameter.setStatus(OperationStatus.ADDNEW);
                this.getView().showForm(parameter);
            } else if (status.equals("EDIT")) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bos_devp_metadataunit");
                parameter.setCustomParam("bizappid", bizAppId);
                this.getPageCache().put("bizappid", bizAppId);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack callBack = new CloseCallBack(this, "editunitWindowClose");
                parameter.setCloseCallBack(callBack);
                parameter.setCaption(ResManager.loadKDString("修改功能分组", "CusDevAppDetailPlugin_65", "bos-custom-devportal-plugin", new Object[0]));
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setCustomParam("thisunitid", bizUnitId);
                this.getView().showForm(parameter);
            }

        }
    }

    /**
     * Check order: permission, ownership, then child groups, pages and scripts in turn; any hit
     * stops with a tip. Only then is the group name read for the confirm text, and the unit and
     * app ids are cached for handleUnitDeleteConfirmCallBack and deleteUnit.
     */
    private void deleteUnitConfirm(String bizUnitId, String bizAppId) {
        if (this.verifyPermissionAndLock(bizAppId, "", (String)null)) {
            if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
                this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            } else {
                Boolean isParentUnit = this.isParentUnit(bizUnitId, bizAppId);
                if (isParentUnit) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前功能分组包含子节点，不能删除。", "CusDevAppDetailPlugin_66", "bos-custom-devportal-plugin", new Object[0]));
                } else {
                    Boolean hasPageList = this.hasPageList(bizUnitId);
                    if (hasPageList) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前功能分组包含页面，不能删除。", "CusDevAppDetailPlugin_67", "bos-custom-devportal-plugin", new Object[0]));
                    } else {
                        Boolean hasScriptList = this.hasScriptList(bizUnitId);
                        if (hasScriptList) {
                            this.getView().showTipNotification(ResManager.loadKDString("当前功能分组包含脚本，不能删除。", "CusDevAppDetailPlugin_68", "bos-custom-devportal-plugin", new Object[0]));
                        } else {
                            String bizUnitName = "";
                            AppFunctionPacketElement functionPacket = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
                            if (functionPacket != null) {
                                bizUnitName = functionPacket.getName().getLocaleValue();
                            }

                            this.getPageCache().put("bizunitid", bizUnitId);
                            this.getPageCache().put("bizappid", bizAppId);
                            this.getView().showConfirm(String.format(ResManager.loadKDString("确定删除%s吗？", "CusDevAppDetailPlugin_69", "bos-custom-devportal-plugin", new Object[0]), bizUnitName), MessageBoxOptions.YesNo, new ConfirmCallBackListener("unitDeleteCallBack"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Any plugin script row bound to the group blocks deletion.
     */
    private Boolean hasScriptList(String bizUnitId) {
        QFilter q = new QFilter("bizunitid", "=", bizUnitId);
        QFilter[] filters = new QFilter[]{q};
        return QueryServiceHelper.exists("ide_pluginscript", filters);
    }

    /**
     * Scans the app's function packets; the group is a parent when any packet names it as its
     * parent id.
     */
    private Boolean isParentUnit(String bizUnitId, String bizAppId) {
        List<AppFunctionPacketElement> appFunctionPackets = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false).getAppFunctionPackets();

        for(AppFunctionPacketElement appFunctionPacket : appFunctionPackets) {
            String parentId = appFunctionPacket.getParentId();
            if (parentId != null && parentId.equals(bizUnitId)) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Checks group relations for the unit id alone, without filtering by app.
     */
    private Boolean hasPageList(String bizUnitId) {
        QFilter f1 = new QFilter("bizunit", "=", bizUnitId);
        QFilter[] filter = new QFilter[]{f1};
        return ORM.create().exists("bos_devportal_unitrelform", filter);
    }

    /**
     * Relies on the bizappid that deleteUnitConfirm cached. handleUnitDeleteConfirmCallBack
     * removes that key only after this call returns.
     */
    private void deleteUnit(String bizUnitId) {
        String bizAppId = this.getPageCache().get("bizappid");
        AppMetaServiceHelper.deleteFunctionPacketById(bizUnitId, bizAppId);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "CusDevAppDetailPlugin_14", "bos-custom-devportal-plugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("删除功能分组", "CusDevAppDetailPlugin_70", "bos-custom-devportal-plugin");
        AppUtils.addOpLog("bos_devportal_bizunit", "delete", "bos_devportal_bizunit", "1", opName, opDesc, new String[0]);
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "CusDevAppDetailPlugin_44", "bos-custom-devportal-plugin", new Object[0]));
    }

    /**
     * Check order: permission and lock, the production rule, ownership, delete permission, then
     * the resource-reference check. In production only PrintModel pages may be deleted. The
     * confirm dialog receives the page as "formId-isCollection", for example "123-true", together
     * with the git or svn session id that matches the manage type.
     */
    private void deletePageConfirm(CusDevAppDetailPlugin.PageItem selectedPageItem) {
        String bizAppId = selectedPageItem.bizAppId;
        if (!this.verifyPermissionAndLock(selectedPageItem.bizAppId, selectedPageItem.number, "deletepage")) {
            return;
        }

        if (EnvTypeHelper.isProductEnv()) {
            boolean enableDelete = false;
            String formId = selectedPageItem.formId;
            if (StringUtils.isNotBlank(formId)) {
                DynamicObject form = BusinessDataServiceHelper.loadSingleFromCache(formId, "bos_formmeta", "modeltype");
                String modelType = form == null ? "" : form.getString("modeltype");
                if (StringUtils.isNotBlank(modelType) && "PrintModel".equals(modelType)) {
                    enableDelete = true;
                }
            }

            if (!enableDelete) {
                String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。", "CusDevDesignerPlugin_7", "bos-custom-devportal-plugin", new Object[0]);
                this.getView().showErrorNotification(errorMsg);
                return;
            }
        }

        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            this.getView().showTipNotification(DevportalUtil.getNoPermissionTip());
            return;
        }

        if (!this.checkDeletePermission()) {
            return;
        }

        String formId = selectedPageItem.formId;
        boolean checkDeleteResource = AppUtils.checkDeleteResource(formId, bizAppId, this.getView(), "page", "cdp_devportal");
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

        String jSessionId = this.getPageCache().get(jSessionKey);
        String source = formId + "-" + isCollection;
        JSONArray pageArray = new JSONArray();
        pageArray.add(source);
        // These four cache entries are what handlePageDeleteCallBack reads once the confirm dialog
        // closes.
        this.getPageCache().put("bizAppId", bizAppId);
        this.getPageCache().put("formid", formId);
        this.getPageCache().put("bizunitid", bizUnitId);
        this.getPageCache().put("iscollection", String.valueOf(isCollection));
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devportal_confirmdel");
        parameter.setCustomParam("message", String.format(ResManager.loadKDString("确定删除页面%s吗？", "CusDevAppDetailPlugin_72", "bos-custom-devportal-plugin", new Object[0]), formName));
        parameter.setCustomParam("source", pageArray.toJSONString());
        parameter.setCustomParam("type", "page");
        parameter.setCustomParam("bizappid", bizAppId);
        parameter.setCustomParam("bizunitid", bizUnitId);
        parameter.setCustomParam("jsessionid", jSessionId);
        parameter.setCustomParam("isCustomDev", "true");
        parameter.setCloseCallBack(new CloseCallBack(this, "pageDeleteCallBack"));
        this.getView().showForm(parameter);
    }

    /**
     * Toggles the shortcut by the current state of the shortcut table. An existing row is deleted,
     * and otherwise a new row for this user, app and page is saved. Afterwards a removed shortcut
     * shows uncollected and an added one shows collected on the current row.
     */
    private void collectPage(CusDevAppDetailPlugin.PageItem selectedPageItem) {
        String bizAppId = selectedPageItem.bizAppId;
        String bizPageId = selectedPageItem.formId;
        String userid = RequestContext.get().getUserId();
        QFilter q1 = new QFilter("bizapp", "=", bizAppId);
        QFilter q2 = new QFilter("user", "=", Long.valueOf(userid));
        QFilter q3 = new QFilter("bizpage", "=", bizPageId);
        QFilter[] filters = new QFilter[]{q1, q2, q3};
        boolean exists = QueryServiceHelper.exists("bos_devportal_shortcut", filters);
        CardEntry cardEntry = (CardEntry)this.getView().getControl("entryentity");
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        if (exists) {
            String pkId = QueryServiceHelper.queryOne("bos_devportal_shortcut", "id", filters).getString("id");
            String[] pkIds = new String[]{pkId};
            MainEntityType met = EntityMetadataCache.getDataEntityType("bos_devportal_shortcut");
            DeleteServiceHelper.delete(met, pkIds);
            MultiLangEnumBridge opName = new MultiLangEnumBridge("取消收藏", "CusDevAppDetailPlugin_36", "bos-custom-devportal-plugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("取消表单的收藏", "CusDevAppDetailPlugin_42", "bos-custom-devportal-plugin");
            AppUtils.addOpLog("bos_formmeta", "cancelCollection", "bos_formmeta", "1", opName, opDesc, new String[0]);
        } else {
            DynamicObject shortcut = BusinessDataServiceHelper.newDynamicObject("bos_devportal_shortcut");
            shortcut.set("user", Long.valueOf(userid));
            shortcut.set("bizapp", bizAppId);
            shortcut.set("bizpage", bizPageId);
            MainEntityType met = EntityMetadataCache.getDataEntityType("bos_devportal_shortcut");
            SaveServiceHelper.save(met, new DynamicObject[]{shortcut});
            MultiLangEnumBridge opName = new MultiLangEnumBridge("收藏", "CusDevAppDetailPlugin_84", "bos-custom-devportal-plugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存表单的收藏", "CusDevAppDetailPlugin_85", "bos-custom-devportal-plugin");
            AppUtils.addOpLog("bos_formmeta", "collection", "bos_formmeta", "1", opName, opDesc, new String[0]);
        }

        cardEntry.setChildVisible(exists, currentRowIndex, new String[]{"uncollected"});
        cardEntry.setChildVisible(!exists, currentRowIndex, new String[]{"collected"});
    }

    /**
     * A CardModel page is previewed on the client through a showForm action built from its root
     * control settings and the mobile context URL; a blank number stops silently. Other pages open
     * the preview dialog. With tag fixed at "1", only devType "2" takes the branch that prefers
     * the master form's caption and root key, when both are found.
     */
    private void preview(CusDevAppDetailPlugin.PageItem selectPageItem) {
        if (selectPageItem != null) {
            Map<String, Object> map = new HashMap();
            String devType = selectPageItem.type;
            String modelType = selectPageItem.modelType;
            String tag = "1";
            if ("CardModel".equals(modelType)) {
                String formNumber = selectPageItem.number;
                if (StringUtils.isBlank(formNumber)) {
                    return;
                }

                String formId = selectPageItem.formId;
                FormMetadata meta = (FormMetadata)MetadataDao.readMeta(formId, MetaCategory.Form);
                Map<String, Object> config = new HashMap(16);
                config.put("type", "cardform");
                config.put("formId", formNumber);
                config.put("appId", BizAppServiceHelp.getAppIdByFormNum(formNumber));
                config.put("pageId", this.getView().getPageId());
                config.put("language", meta.getRootAp().getLanguage());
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
                IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                clientViewProxy.addAction("showForm", config);
            } else {
                if (!"2".equals(devType) && (!"1".equals(devType) || !"2".equals(tag))) {
                    map.put("formname", selectPageItem.name);
                    map.put("formnumber", selectPageItem.number);
                } else {
                    String masterId = selectPageItem.masterId;
                    String formNumber = MetadataDao.getNumberById(masterId);
                    FormConfig formConfig = FormMetadataCache.getFormConfig(formNumber);
                    FormRoot formRoot = FormMetadataCache.getRootControl(formNumber);
                    String name = selectPageItem.name;
                    String number = selectPageItem.number;
                    if (formConfig != null && formRoot != null) {
                        name = formConfig.getCaption().getLocaleValue();
                        number = formRoot.getKey();
                    }

                    map.put("formname", name);
                    map.put("formnumber", number);
                }

                map.put("devtype", devType);
                map.put("formid", selectPageItem.formId);
                // A Bill or Base layout (formId different from entityId) is sent as PCLayout, the
                // same relabelling renderFormPage applies to the card.
                if (("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType)) && !StringUtils.equals(selectPageItem.formId, selectPageItem.entityId)) {
                    modelType = "PCLayout";
                }

                map.put("modeltype", modelType);
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bos_devp_pagepreview");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParams(map);
                parameter.setCaption(ResManager.loadKDString("预览与调试", "CusDevAppDetailPlugin_73", "bos-custom-devportal-plugin", new Object[0]));
                this.getView().showForm(parameter);
            }
        }

    }

    /**
     * The export op log is written as soon as the dialog opens. The outcome comes back separately
     * through exportsourcecallback.
     */
    private void exportPage(CusDevAppDetailPlugin.PageItem selectedPageItem) {
        if (this.verifyPermissionAndLock(selectedPageItem.bizAppId, selectedPageItem.number, (String)null)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCaption(ResManager.loadKDString("导出页面", "CusDevAppDetailPlugin_74", "bos-custom-devportal-plugin", new Object[0]));
            parameter.setCustomParam("bizappid", selectedPageItem.bizAppId);
            parameter.setCustomParam("bizunitid", selectedPageItem.bizUnitId);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bos_devp_exportsource");
            parameter.setCustomParam("bizid", selectedPageItem.formId);
            parameter.setCustomParam("bizformnumber", selectedPageItem.number);
            parameter.setCustomParam("type", "PAGE_TYPE");
            CloseCallBack callBack = new CloseCallBack(this, "exportsourcecallback");
            parameter.setCloseCallBack(callBack);
            this.getView().showForm(parameter);
            MultiLangEnumBridge opName = new MultiLangEnumBridge("导出", "CustomAppListPlugin_9", "bos-custom-devportal-plugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("导出表单", "CusDevAppDetailPlugin_75", "bos-custom-devportal-plugin");
            AppUtils.addOpLog("bos_formmeta", "export", "bos_formmeta", "1", opName, opDesc, new String[0]);
        }
    }

    /**
     * Commits the page's metadata using the cached git session id. Any exception is only logged at
     * info level, so create, copy, move and extend flows always continue afterwards.
     */
    private void saveMetadataToRepository(String bizAppId, String id) {
        try {
            GitSaveMetadata saveMetadata = new GitSaveMetadata();
            String gitSessionId = this.getPageCache().get("gitSessionId");
            saveMetadata.saveMetadataToRepository(gitSessionId, bizAppId, id, "page");
        } catch (Exception e) {
            log.info("git save metadata error", e);
        }

    }

    /**
     * Re-checks the copy rules against t_meta_formdesign. A PrintModel is refused only when old
     * print templates are closed. Other models must be Bill or Base, must not have ftype "2", and
     * must be their own entity. No matching row returns silently. A query exception is only
     * logged, and the dialog still opens with whatever modelType was read.
     */
    private void copyPage(CusDevAppDetailPlugin.PageItem selectedPageItem) {
        if (!this.checkAddPermission()) {
            return;
        }
        if (!this.verifyPermissionAndLock(selectedPageItem.bizAppId, selectedPageItem.number, (String)null)) {
            return;
        }

        String id = selectedPageItem.formId;
        String modelType = "";
        if (StringUtils.isNotBlank(id)) {
            String selectSql = " select fid,fentityid,fmodeltype,ftype from t_meta_formdesign where fid= ? ";
            List<SqlParameter> params = new ArrayList(10);
            params.add(new SqlParameter("fid", 12, id));
            boolean shouldReturn = false;

            try (DataSet object = DB.queryDataSet(CusDevAppDetailPlugin.class.getName(), DBRoute.meta, selectSql, params.toArray(new SqlParameter[0]))) {
                Row firstRow = object.hasNext() ? (Row)object.next() : null;
                if (firstRow == null) {
                    return;
                }

                modelType = firstRow.getString("fmodeltype");
                if ("PrintModel".equals(modelType)) {
                    if (this.getOrCreateDesignService().isOldPrintClose()) {
                        this.getView().showTipNotification(ResManager.loadKDString("旧打印模版已不再支持复制，请使用新打印。", "CusDevAppDetailPlugin_76", "bos-custom-devportal-plugin", new Object[0]));
                        shouldReturn = true;
                    }
                } else if (!this.enableCopy(modelType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("该单据类型不支持复制。", "CusDevAppDetailPlugin_77", "bos-custom-devportal-plugin", new Object[0]));
                    shouldReturn = true;
                } else if (StringUtils.equals("2", firstRow.getString("ftype"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("扩展单据不支持复制。", "CusDevAppDetailPlugin_78", "bos-custom-devportal-plugin", new Object[0]));
                    shouldReturn = true;
                } else if (!StringUtils.equals(firstRow.getString("fid"), firstRow.getString("fentityid"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("布局不支持复制。", "CusDevAppDetailPlugin_79", "bos-custom-devportal-plugin", new Object[0]));
                    shouldReturn = true;
                }
            } catch (Exception e) {
                log.error(e);
            }

            if (shouldReturn) {
                return;
            }
        }

        FormShowParameter parameter = new FormShowParameter();
        // Print templates use their own copy dialog, and every other copyable model uses the form
        // copy dialog.
        if (StringUtils.equals("PrintModel", modelType)) {
            parameter.setFormId("bos_devportal_copypage");
        } else {
            parameter.setFormId("bos_devportal_formcopy");
        }

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("pagename", selectedPageItem.name);
        parameter.setCustomParam("pagenumber", selectedPageItem.number);
        parameter.setCustomParam("bizappid", selectedPageItem.bizAppId);
        parameter.setCustomParam("bizunitid", selectedPageItem.bizUnitId);
        parameter.setCustomParam("bizformid", selectedPageItem.formId);
        // The group id is cached alongside the dialog parameters. The success path in
        // handleCopyPageCallback reads the group from the returned map instead.
        this.getPageCache().put("bizunitid", selectedPageItem.bizUnitId);
        CloseCallBack callBack = new CloseCallBack(this, "copypagecallback");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    /**
     * Only BaseFormModel and BillFormModel can be copied; the switch on a null model type would
     * throw.
     */
    private boolean enableCopy(String modelType) {
        switch(modelType) {
            case "BaseFormModel":
            case "BillFormModel":
                return true;
            default:
                return false;
        }
    }

    /**
     * Requires modify permission and then permission and lock on the page. The dialog gets the
     * form and entity ids so a layout can move with knowledge of its entity.
     */
    private void movePage(CusDevAppDetailPlugin.PageItem selectedPageItem) {
        if (this.checkModifyPermission()) {
            if (selectedPageItem == null) {
                this.getView().showMessage(ResManager.loadKDString("movePage接收的参数为null", "CusDevAppDetailPlugin_80", "bos-custom-devportal-plugin", new Object[0]));
            } else if (this.verifyPermissionAndLock(selectedPageItem.bizAppId, selectedPageItem.number, (String)null)) {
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
                this.getView().showForm(parameter);
            }
        }
    }

    /**
     * The page's app id is cached so handleViewCallback can tell a jump within this app from a
     * jump to another app.
     */
    private void view(CusDevAppDetailPlugin.PageItem selectedPageItem) {
        String formId = selectedPageItem.formId;
        String currentAppId = selectedPageItem.bizAppId;
        this.getPageCache().put("currentAppId", currentAppId);
        FormShowParameter showInheritParameter = new FormShowParameter();
        showInheritParameter.getOpenStyle().setShowType(ShowType.Modal);
        showInheritParameter.setFormId("bos_cdp_hierarchy");
        showInheritParameter.setCustomParam("formid", formId);
        CloseCallBack inheritCallBack = new CloseCallBack(this, "viewPageInheritTree_close");
        showInheritParameter.setCloseCallBack(inheritCallBack);
        this.getView().showForm(showInheritParameter);
    }

    /**
     * Each meta log entry gets a fresh global id. Failures are logged and swallowed, so logging
     * never blocks enable, delete or extend flows.
     */
    private void writeLog(String formId, String formNumber, MetaLogType type) {
        try {
            long fid = DB.genGlobalLongId();
            MetadataLogService logService = (MetadataLogService)ServiceFactory.getService(MetadataLogService.class);
            logService.addMetaLog(formId, formNumber, type.getValue(), fid, MetaType.Form.getValue());
        } catch (Exception e) {
            log.info("保存元数据日志失败，err：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

    }

    /**
     * Double-checked creation. The second null check inside the lock keeps two threads from both
     * instantiating the service by class name.
     */
    protected IFormDesignService getOrCreateDesignService() {
        if (formDesignService == null) {
            synchronized(CusDevAppDetailPlugin.class) {
                if (formDesignService == null) {
                    formDesignService = (IFormDesignService)TypesContainer.createInstance("kd.bos.designer.PrintDesignerService");
                }
            }
        }

        return formDesignService;
    }

    /**
     * Returns false and shows the refusal message when the page-list add permission is missing.
     * Callers return immediately on false.
     */
    private boolean checkAddPermission() {
        boolean hasPermission = AppUtils.checkPagePermission("bos_devportal_bizpagelist", "47156aff000000ac");
        if (!hasPermission) {
            this.getView().showMessage(ResManager.getKDString("CusDevAppDetailPlugin_89", "bos-custom-devportal-plugin", new Object[0]));
        }

        return hasPermission;
    }

    /**
     * Same pattern as the add check, for the modify permission used by move and extend.
     */
    private boolean checkModifyPermission() {
        boolean hasPermission = AppUtils.checkPagePermission("bos_devportal_bizpagelist", "4715a0df000000ac");
        if (!hasPermission) {
            this.getView().showMessage(ResManager.getKDString("CusDevAppDetailPlugin_90", "bos-custom-devportal-plugin", new Object[0]));
        }

        return hasPermission;
    }

    /**
     * Same pattern again, for the delete permission checked by deletePageConfirm after ownership.
     */
    private boolean checkDeletePermission() {
        boolean hasPermission = AppUtils.checkPagePermission("bos_devportal_bizpagelist", "4715e1f1000000ac");
        if (!hasPermission) {
            this.getView().showMessage(ResManager.getKDString("CusDevAppDetailPlugin_71", "bos-custom-devportal-plugin", new Object[0]));
        }

        return hasPermission;
    }

    static {
        // Fills editOp and lightExt once at class load. Keys added here must match the item keys
        // used in the menus and icons, or checkOpPerm will not block them.
        editOp.add("extobj");
        editOp.add("newobj");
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
        lightExt = new HashSet(5);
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
     * Plain flag holder written by genOperateItemVisible and read by hideEntryOpIcon for one card
     * row. codeManageType holds "git" or "svn", and the moreOp_ flags matter only while moreOp is
     * true.
     */
    static class OperateItemVisible {
        private boolean showPageContentIcon;
        private boolean collectIcon;
        private boolean extendIcon;
        private boolean inheritIcon;
        private boolean displayPublishIcon;
        private boolean copyIcon;
        private String codeManageType;
        private boolean extlab;
        private boolean moreLayout;
        private boolean moreOp;
        private boolean moreOp_move;
        private boolean moreOp_export;
        private boolean gitOp;

        OperateItemVisible() {
        }
    }

    /**
     * One page paired with one group relation from queryFormDesignMeta. formId and entityId differ
     * for layouts, and type is never blank because it defaults to "0". isCollected reflects the
     * user's shortcuts, and modifierName is filled after the user batch lookup.
     */
    static class PageItem {
        private String formId;
        private String entityId;
        private String number;
        private String name;
        private String modelType;
        private String parentId;
        private String parentNumber;
        private String bizAppId;
        private String modifierId;
        private String modifierName;
        private Date modifyDate;
        private String bizUnitId;
        private boolean isCollected;
        private boolean enable;
        private boolean isEnableExtended;
        private boolean isEnableInherit;
        private String type;
        private String masterId;
        private String isv;

        public PageItem() {
        }
    }
}
