/*
 * Drives a designer page that lists an entity's form layouts in two entry grids and lets the user
 * open, preview, extend or create layouts. afterCreateNewData and the close callbacks call
 * initLayoutEntryEntity, which first fills the preset grid with the current form's row and then,
 * using that form's ISV, fills the tree grid with the other layout forms built on the same entity
 * family. Rows come from direct SQL on the metadata tables, and user names and avatars are loaded
 * afterwards. Button clicks pass checkOperateEnable before opening a modal guide, and the guide's
 * close callback reopens the designer and reloads both grids. Hyperlinks open the designer, and
 * the preview operations open either a card action or a preview form.
 */
package kd.bos.custom.designer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.custom.devportal.util.CustDevportalModelTypes;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.domainmodel.PageType;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Style;
import kd.bos.portal.util.ImageUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;

/**
 * 表单插件：标准表单展示布局
 */
public class CdpPageLayoutPlugin extends CusDevDesignMenuPlugin implements HyperLinkClickListener {
    private static final Log log = LogFactory.getLog(CdpPageLayoutPlugin.class);
    /**
     * Resource project name passed to ResManager for every localized message in this class.
     */
    private static final String BOS_CUSTOM_DEVPORTAL_PLUGIN = "bos-custom-devportal-plugin";
    // 预设布局字段常量
    private static final String PRE_ENTRYENTITY = "preentryentity";
    private static final String PRE_FORMID = "preformid";
    private static final String PRE_NUMBER = "prenumber";
    private static final String PRE_NAME = "prename";
    private static final String PRE_ISV = "preisv";
    private static final String PRE_TERMINAL = "preterminal";
    private static final String PRE_MODIFIER_AVATAR = "premodifieravatar";
    private static final String PRE_MODIFIER_NAME = "premodifiername";
    private static final String PRE_MODIFYTIME = "premodifytime";
    private static final String PRE_STATUS = "prestatus";
    // 新建布局列表字段常量
    private static final String NEWLAY_ENTRYENTITY = "newlayentryentity";
    private static final String NEW_LAY_FORMID = "newlayformid";
    private static final String NEW_LAY_NUMBER = "newlaynumber";
    private static final String NEW_LAY_NAME = "newlayname";
    private static final String NEW_LAY_ISV = "newlayisv";
    private static final String NEW_LAY_TERMINAL = "newlayterminal";
    private static final String NEW_LAY_MODIFIER_AVATAR = "newlaymodifieravatar";
    private static final String NEW_LAY_MODIFIER_NAME = "newlaymodifiername";
    private static final String NEW_LAY_MODIFIER_ID = "newlaymodifierid";
    private static final String NEW_LAY_MODIFY_TIME = "newlaymodifytime";
    private static final String NEW_LAY_STATUS = "newlaystatus";
    /**
     * Used both as the SQL column alias for the parent form id and as the tree grid's parent
     * field, where it finally holds the parent row's id.
     */
    private static final String PID = "pid";
    private static final String MASTERID = "masterid";
    // 按钮常量
    private static final String EXT_LAYOUT = "extlayout";
    private static final String NEW_LAYOUT = "newlayout";
    // 其他常量
    private static final String KEY_MASTERID = "masterid";
    /**
     * Key of the checkbox that decides whether getExtFormIds filters layouts by the current form's
     * ISV; changing it triggers a reload in propertyChanged.
     */
    private static final String SHOW_OTHER_ISV_DATA = "showotherisvdata";
    private static final String BOS_DEVPORTAL_BIZPAGELIST = "bos_devportal_bizpagelist";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    /**扩展布局、新建布局引导页面关闭回调标识**/
    private static final String EXTEND_LAYOUT_CALLBACK = "extendLayoutCallBack";
    private static final String CREATE_LAYOUT_CALLBACK = "createLayoutCallBack";
    /**
     * Button keys that are refused in a production environment by checkOperateEnable; the static
     * block fills it once at class load.
     */
    private static List<String> editOp = new ArrayList<>(10);

    static {
        editOp.add(NEW_LAYOUT);
        editOp.add(EXT_LAYOUT);
    }


    /**
     * Attaches this plugin as the hyperlink listener of both grids (each only if the control
     * exists) and as the click listener of the two layout buttons.
     */
    @Override
    public void registerListener(EventObject e) {
        EntryGrid preEntry = (EntryGrid) this.getView().getControl(PRE_ENTRYENTITY);
        if (preEntry != null) {
            preEntry.addHyperClickListener(this);
        }
        EntryGrid newLayEntry = (EntryGrid) this.getView().getControl(NEWLAY_ENTRYENTITY);
        if (newLayEntry != null) {
            newLayEntry.addHyperClickListener(this);
        }
        addClickListeners(new String[]{EXT_LAYOUT, NEW_LAYOUT});
    }

    /**
     * 初始化界面赋值
     * 当前表单ID
     * 当前实体ID
     * 预设布局
     * 新建布局
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Form and entity ids come from custom parameters when the page is opened from the app
        // detail view, otherwise from the designer's metadata; both must be present before any
        // query runs.
        String formId = this.getCurrentFormId();
        String entityId = this.getCurrentEntityId();
        if (StringUtils.isBlank(formId) || StringUtils.isBlank(entityId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("参数异常。", "CdpPageLayoutPlugin_0", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }
        this.initLayoutEntryEntity(formId);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Opened from the app detail view, the page is read-only, so the create and extend buttons
        // and their label are hidden; checkOperateEnable refuses the same keys as a second guard.
        boolean fromAppDetail = this.isFromAppDetail();
        this.getView().setVisible(!fromAppDetail, new String[]{NEW_LAYOUT, EXT_LAYOUT, "labelap2"});
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            String btnKey = btn.getKey();
            // The environment and read-only checks run before dispatch; if they refuse, they have
            // already shown a notification and the click is dropped.
            boolean enableOperate = this.checkOperateEnable(btnKey);
            if (!enableOperate) {
                return;
            }
            switch (btnKey) {
                case NEW_LAYOUT: {
                    this.gotoCreateEntrance();
                    break;
                }
                case EXT_LAYOUT: {
                    this.gotoExtendEntrance();
                    break;
                }
                default:
                    break;
            }
        }
    }


    /**
     * Handles the callback after a closed event.
     * This method is triggered when a specific event is closed, and it processes the returned data based on the action ID.
     * The method specifically handles the cases where the action ID corresponds to EXTEND_LAYOUT_CALLBACK or CREATE_LAYOUT_CALLBACK.
     * It extracts the bizPageId from the returned data, retrieves the corresponding page number, and opens the designer.
     * Finally, it initializes the layout entry entity with the current form ID.
     *
     * @param closedCallBackEvent the event object containing the callback data
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Both guide dialogs return a Map that may carry bizPageId; the designer opens only when
        // that id resolves to a page number, but both grids are reloaded whenever a Map comes back
        // so the new or extended layout shows up.
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.isBlank(actionId)) {
            return;
        }
        switch (actionId) {
            case EXTEND_LAYOUT_CALLBACK:
            case CREATE_LAYOUT_CALLBACK: {
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData instanceof Map) {
                    Map<String, Object> data = (Map<String, Object>) returnData;
                    String bizPageId = (String) data.get("bizPageId");
                    if (StringUtils.isNotBlank(bizPageId)) {
                        String pageNumber = MetadataDao.getNumberById(bizPageId);
                        CusDevDesignerUtils.openDesigner(this.getView(), pageNumber);
                    }
                    this.initLayoutEntryEntity(this.getCurrentFormId());
                }

                break;
            }
            default:
                break;
        }

    }


    /**
     * Checks the permission on the business page list before opening the modal extension guide
     * with the current entity and the layout page type; the result comes back through
     * closedCallBack under EXTEND_LAYOUT_CALLBACK.
     */
    private void gotoExtendEntrance() {
        boolean hasPermission = AppUtils.checkPagePermission(BOS_DEVPORTAL_BIZPAGELIST, "4715a0df000000ac");
        if (!hasPermission) {
            this.getView().showMessage(ResManager.getKDString("CdpPageLayoutPlugin_1", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }
        String entityId = getCurrentEntityId();
        FormShowParameter showExtendParameter = new FormShowParameter();
        showExtendParameter.getOpenStyle().setShowType(ShowType.Modal);
        showExtendParameter.setFormId("bos_cusdev_extguide");
        showExtendParameter.setCustomParam("entityId", entityId);
        showExtendParameter.setCustomParam("pageType", PageType.LayOut.getValue());
        CloseCallBack extendCallBack = new CloseCallBack(this, EXTEND_LAYOUT_CALLBACK);
        showExtendParameter.setCloseCallBack(extendCallBack);
        this.getView().showForm(showExtendParameter);
    }


    /**
     * Opens the new-page guide limited to layouts for the origin entity, so an extension entity
     * passes the entity it extends; the result comes back through closedCallBack under
     * CREATE_LAYOUT_CALLBACK.
     */
    private void gotoCreateEntrance() {
        boolean hasPermission = AppUtils.checkPagePermission(BOS_DEVPORTAL_BIZPAGELIST, "47156aff000000ac");
        if (!hasPermission) {
            this.getView().showMessage(ResManager.getKDString("CdpPageLayoutPlugin_2", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_cdp_pagenewguide");
        String entityId = this.getOriginEntityId();
        // 设置自定义参数，用于传递给前台form使用。
        fsp.setCustomParam("entityId", entityId);
        // 只新建布局
        fsp.setCustomParam("onlyLayout", "true");
        // 设置表单标题，如果不设置为默认值。
        String caption = ResManager.loadKDString("新建布局", "CdpPageLayoutPlugin_4", BOS_CUSTOM_DEVPORTAL_PLUGIN);
        fsp.setCaption(caption);
        // 设置打开的表单的展现形式，以模态对话框打开。
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, CREATE_LAYOUT_CALLBACK));
        // 打开页面。
        this.getView().showForm(fsp);
    }

    /**
     * 获取应用主页id
     * @param bizAppId
     * @return
     */
    private String getMainPageId(String bizAppId) {
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId,false);
        String mainPageId = "";
        if (appMetadata != null) {
            for (AppFunctionPacketElement appFunctionPacket : appMetadata.getAppFunctionPackets()) {
                if ("MainPage".equals(appFunctionPacket.getNumber())) {
                    mainPageId = appFunctionPacket.getId();
                    break;
                }
            }
        }
        return mainPageId;
    }


    /**
     * 设计器中页面编辑是否可用，生产环境下不可编辑
     */
    private boolean checkOperateEnable(String operateKey) {
        // Two refusals in order: any key in editOp is blocked in a production environment, then
        // the create and extend keys are blocked on the read-only app detail page; every other key
        // passes.
        if (editOp.contains(operateKey) && EnvTypeHelper.isProductEnv()) {
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据。",
                    "CdpPageLayoutPlugin_5", BOS_CUSTOM_DEVPORTAL_PLUGIN);
            this.getView().showErrorNotification(errorMsg);
            return false;
        }
        boolean fromAppDetail = this.isFromAppDetail();
        if (fromAppDetail && (EXT_LAYOUT.equals(operateKey) || NEW_LAYOUT.equals(operateKey))) {
            this.getView().showErrorNotification("not supported.");
            return false;
        }
        return true;

    }


    /**
     * Source of the form id used by every reload; it must match where getCurrentEntityId reads
     * from so the form and entity stay consistent.
     */
    private String getCurrentFormId() {
        boolean fromAppDetail = this.isFromAppDetail();
        if (fromAppDetail) {
            return (String) this.getView().getFormShowParameter().getCustomParam("formId");
        } else {
            return this.getFormMetadata().getId();
        }
    }

    private String getCurrentEntityId() {
        boolean fromAppDetail = this.isFromAppDetail();
        if (fromAppDetail) {
            return (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        } else {
            return this.getFormMetadata().getEntityId();
        }
    }

    /**
     * A missing parameter parses as false, so only the literal string "true" marks the app detail
     * mode.
     */
    private boolean isFromAppDetail() {
        return Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("fromAppDetail"));
    }

    /**
     * 判断当前表单元数据是否为二开表单
     * 如果是二开表单，则需要获取被开实体的实体ID
     * 如果是非二开表单，则直接获取当前实体ID
     * @return 实体ID
     */
    private String getOriginEntityId() {
        // Looks up the current entity's design row; a type of "2" means an extension entity, for
        // which the master id is returned instead. With no matching row the current id is returned
        // unchanged, e.g. id E with ftype "2" and fmasterid M yields M, while ftype "1" yields E.
        String currentEntityId = this.getCurrentEntityId();
        SqlBuilder sqlBuilder = new SqlBuilder();
        String sql = "select ftype,fmasterid from t_meta_entitydesign where fid = ?";
        sqlBuilder.append(sql, new Object[]{new SqlParameter(":fid", 12, currentEntityId)});
        return DB.query(DBRoute.meta, sqlBuilder, (rs) -> {
            String originEntityId = currentEntityId;
            if (rs.next()) {
                String pageType = rs.getString("ftype");
                String masterId = rs.getString("fmasterid");
                if ("2".equals(pageType)) {
                    originEntityId = masterId;
                }
            }
            return originEntityId;
        });
    }

    private void initLayoutEntryEntity(String currentFormId) {
        // The preset grid must be filled first because it returns the current form's ISV, which
        // filters the layout list when other ISVs are hidden.
        String formIsv = this.renderPreLayoutEntry(currentFormId);
        this.renderNewLayoutEntry(currentFormId, formIsv);
        // After the tree grid is rebuilt every row index is expanded so child layouts are visible,
        // e.g. three rows give expand({0,1,2}); a null collection leaves the grid untouched.
        TreeEntryGrid grid = (TreeEntryGrid) this.getView().getControl(NEWLAY_ENTRYENTITY);
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(NEWLAY_ENTRYENTITY);
        if(entryEntity == null){
            return ;
        }
        int[] expendRows = new int[entryEntity.size()];
        for (int i = 0; i < entryEntity.size(); i++) {
            expendRows[i] = i;
        }
        grid.expand(expendRows);
    }


    @SuppressWarnings("unchecked")
    private String renderPreLayoutEntry(String currentFormId) {
        SqlBuilder builder = new SqlBuilder();
        // Reads the single form design row for the current form id, with its name in the current
        // language through a left join so a missing translation still returns the row with a null
        // name.
        builder.append("select "
                + "t1.fnumber as number,"
                + "t1.fmodeltype as modeltype,"
                + "t1.fentityid as entityid,"
                + "t1.fparentid as pid,"
                + "t1.fmodifydate as modifydate,"
                + "t1.fmodifierid as modifierid,"
                + "t1.fisv as isv,"
                + "t1.fenabled as enablestatus,"
                + "t1.ftype as type,"
                + "t2.fname as name "
                + "from t_meta_formdesign t1 "
                + "left join t_meta_formdesign_l t2 on t1.fid=t2.fid and t2.flocaleid = ? "
                + "where t1.fid = ?", new Object[]{new SqlParameter(":flocaleid", 12, Lang.get().toString()),
                new SqlParameter(":fid", 12, currentFormId)});
        // Collects the row into a map keyed by grid field names; the raw modifier id is stored
        // under PRE_MODIFIER_NAME until the user lookup below replaces it with a name. An empty
        // map means no design row was found.
        Map<String, Object> meta = DB.query(DBRoute.meta, builder, rs -> {
            Map<String, Object> temp = new HashMap<>(10);
            if (rs.next()) {
                temp.put(PRE_NUMBER, rs.getString("number"));
                String modelType = rs.getString("modeltype");
                temp.put(PRE_TERMINAL, getTerminalByModelType(modelType));
                temp.put(PRE_ISV, rs.getString("isv"));
                String formStatus = rs.getString("enablestatus");
                temp.put(PRE_STATUS, formStatus);
                temp.put(PRE_MODIFIER_NAME, rs.getString("modifierid"));
                temp.put(PRE_MODIFYTIME, rs.getTimestamp("modifydate"));
                String name = rs.getString("name");
                if (StringUtils.isBlank(name)) {
                    name = "";
                }
                temp.put(PRE_NAME, name);
            }
            return temp;
        });
        // Existing rows are cleared on every call so repeated reloads never stack rows; when
        // nothing was found the grid stays empty.
        this.getModel().deleteEntryData(PRE_ENTRYENTITY);
        if (!meta.isEmpty()) {
            this.getModel().batchCreateNewEntryRow(PRE_ENTRYENTITY, 1);
            DynamicObjectCollection preEntry = this.getModel().getEntryEntity(PRE_ENTRYENTITY);
            DynamicObject preLayout = (DynamicObject) preEntry.get(0);
            preLayout.set(PRE_FORMID, currentFormId);
            preLayout.set(PRE_NUMBER, meta.get(PRE_NUMBER));
            preLayout.set(PRE_NAME, meta.get(PRE_NAME));
            preLayout.set(PRE_ISV, meta.get(PRE_ISV));
            preLayout.set(PRE_TERMINAL, meta.get(PRE_TERMINAL));
            preLayout.set(PRE_MODIFYTIME, meta.get(PRE_MODIFYTIME));
            preLayout.set(PRE_STATUS, meta.get(PRE_STATUS));
            // Records the logged-in ISV on the row next to the layout's own ISV, giving the grid
            // both values to compare.
            preLayout.set("precurrentisv", ISVService.getISVInfo().getId());
            Object idObj = meta.get(PRE_MODIFIER_NAME);
            if (idObj != null) {
                // The stored modifier id must be a numeric string; a non-numeric value makes
                // parseLong throw.
                long modifierId = Long.parseLong((String) idObj);
                DynamicObject[] users = BusinessDataServiceHelper.load(new Object[]{modifierId}, EntityMetadataCache.getDataEntityType("bos_user"));
                if (users != null && users.length > 0) {
                    DynamicObject user = users[0];
                    String modifierName = user.getString("name");
                    // A user without a name is shown under a localized default label rather than a
                    // blank.
                    if (StringUtils.isBlank(modifierName)) {
                        // 用户无姓名时兜底
                        modifierName = ResManager.loadKDString("管理员", "", "");
                    }
                    preLayout.set(PRE_MODIFIER_NAME, modifierName);
                    Map<Long, String> userAvatarPathMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(modifierId),
                            true);
                    String avatarUrl = userAvatarPathMap.get(modifierId);
                    // Missing avatars fall back to a bundled default image, and relative paths are
                    // turned into full static-resource URLs while values starting with http (in
                    // any case) are kept.
                    if (StringUtils.isBlank(avatarUrl)) {
                        avatarUrl = "/images/pc/emotion/default_person_82_82.png";
                    }
                    if (!avatarUrl.toLowerCase(Locale.ENGLISH).startsWith("http")) {
                        avatarUrl = ImageUtil.getStaticResourceFullImageUrl(avatarUrl);
                    }
                    preLayout.set(PRE_MODIFIER_AVATAR, avatarUrl);
                }
            }
        }
        this.getView().updateView(PRE_ENTRYENTITY);
        // The ISV feeds getExtFormIds; no design row or a null ISV gives an empty string instead
        // of null.
        String formIsv = (String) meta.get("preisv");
        return formIsv == null ? "" : formIsv;
    }

    /**
     * 渲染新建布局entry
     *
     * 未勾选"展示其他ISV数据"时按当前表单的isv过滤，勾选后不受isv过滤
     * 应排除掉当前展示布局，才能构建树形结构
     *
     */
    private void renderNewLayoutEntry(String currentFormId, String formIsv) {
        // Excludes the currently shown form from the list so it appears only in the preset grid
        // and the tree is built only from the other layouts.
        String entityId = this.getCurrentEntityId();
        List<String> formIds = this.getExtFormIds(entityId, formIsv);
        formIds.remove(currentFormId);
        List<Map<String, Object>> list = null;
        if (formIds.isEmpty()) {
            list = Collections.emptyList();
        } else {
            SqlBuilder builder = new SqlBuilder();
            // Loads all candidate forms in one IN query, with localized names and the parent and
            // master ids needed for the tree, sorted by number in descending order.
            builder.append("select " + "t1.fnumber as number," + "t1.fmodeltype as modeltype,"
                            + "t1.fentityid as entityid," + "t1.fid as formid," + "t1.fmodifydate as modifydate,"
                            + "t1.fmodifierid as modifierid," + "t1.fisv as isv," + "t1.fenabled as enablestatus,"
                            + "t1.ftype as type," + "t2.fname as name," + "t1.fparentid as pid," + "t1.fmasterid as masterid "
                            + "from t_meta_formdesign t1 left join t_meta_formdesign_l t2 on " + "t1.fid=t2.fid and t2.flocaleid = ? "
                            + "where ",
                    new Object[]{new SqlParameter(":flocaleid", 12, Lang.get().toString())}).appendIn("t1.fid",
                    formIds.toArray());
            // 按编码降序排序
            builder.append(" ORDER BY t1.fnumber desc");
            list = DB.query(DBRoute.meta, builder, (rs) -> {
                List<Map<String, Object>> temp = new ArrayList<>(10);
                while (rs.next()) {
                    Map<String, Object> map = new HashMap<>(20);
                    map.put(NEW_LAY_NUMBER, rs.getString("number"));
                    String modelType = rs.getString("modeltype");
                    String parentId = rs.getString(PID);
                    String formId = rs.getString("formid");
                    map.put(NEW_LAY_TERMINAL, getTerminalByModelType(modelType));
                    map.put(NEW_LAY_FORMID, formId);
                    map.put(NEW_LAY_ISV, rs.getString("isv"));
                    String formStatus = rs.getString("enablestatus");
                    map.put(NEW_LAY_STATUS, formStatus);
                    map.put(NEW_LAY_MODIFIER_ID, rs.getString("modifierid"));
                    map.put(NEW_LAY_MODIFY_TIME, rs.getTimestamp("modifydate"));
                    String name = rs.getString("name");
                    if (StringUtils.isBlank(name)) {
                        name = "";
                    }
                    map.put(NEW_LAY_NAME, name);
                    map.put(PID, parentId);
                    map.put(MASTERID, rs.getString(MASTERID));
                    temp.add(map);
                }
                return temp;
            });
        }
        // An empty list still reaches refreshEntryGrid so the grid is cleared.
        this.refreshEntryGrid(list);
    }

    /**
     * Rebuilds the tree grid in two passes: the first fills one row per form in list order and
     * records each form id's row index, the second links rows to parents using that index.
     */
    private void refreshEntryGrid(List<Map<String, Object>> formList) {
        this.getModel().deleteEntryData(NEWLAY_ENTRYENTITY);
        if (!formList.isEmpty()) {
            // 批量查询修改人信息
            Map<String, UserItem> userItems = this.getUserItems(formList);
            this.getModel().batchCreateNewEntryRow(NEWLAY_ENTRYENTITY, formList.size());
            Map<String, Integer> formIdIndex = new HashMap<>(formList.size());
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(NEWLAY_ENTRYENTITY);
            String currentIsv = ISVService.getISVInfo().getId();

            for (int i = 0; i < formList.size(); i++) {
                Map val = (Map) formList.get(i);
                DynamicObject row = (DynamicObject) entryEntity.get(i);
                Object formId = val.get(NEW_LAY_FORMID);
                row.set(NEW_LAY_FORMID, formId);
                row.set(NEW_LAY_NUMBER, val.get(NEW_LAY_NUMBER));
                row.set(NEW_LAY_NAME, val.get(NEW_LAY_NAME));
                row.set(NEW_LAY_TERMINAL, val.get(NEW_LAY_TERMINAL));
                row.set(NEW_LAY_ISV, val.get(NEW_LAY_ISV));
                String modifierId = (String) val.get(NEW_LAY_MODIFIER_ID);
                UserItem userItem = userItems.get(modifierId);
                if (userItem != null) {
                    row.set(NEW_LAY_MODIFIER_NAME, userItem.userName);
                    row.set(NEW_LAY_MODIFIER_AVATAR, userItem.avatar);
                }
                row.set(NEW_LAY_MODIFY_TIME, val.get(NEW_LAY_MODIFY_TIME));
                row.set(NEW_LAY_STATUS, val.get(NEW_LAY_STATUS));
                row.set("newlaycurrentisv", currentIsv);
                if (formId != null) {
                    formIdIndex.put(formId.toString(), i);
                }
            }

            for (int i = 0; i < formList.size(); i++) {
                Map<String, Object> val = (Map) formList.get(i);
                String parentId = (String) val.get(PID);
                String masterId = (String) val.get(MASTERID);
                // A row becomes a child only when it has both a parent id and a master id and that
                // parent is also in the list. Its pid is then set to the parent row's id, not the
                // parent form id, e.g. forms [A(fid=a), B(pid=a)] give B.pid = id of row 0; a
                // parent outside the list leaves B at the root.
                if (StringUtils.isNotBlank(parentId) && StringUtils.isNotBlank(masterId)) {
                    Integer parentIdIndex = (Integer) formIdIndex.get(parentId);
                    if (parentIdIndex != null) {
                        DynamicObject row = (DynamicObject) entryEntity.get(parentIdIndex);
                        if (row != null) {
                            Long masterFormNum = row.getLong("id");
                            DynamicObject currentRow = (DynamicObject) entryEntity.get(i);
                            currentRow.set(PID, masterFormNum);
                        }
                    }
                }
            }
        }
        this.getView().updateView(NEWLAY_ENTRYENTITY);
    }


    /**
     * Gathers the non-null modifier ids, loads those users and their avatar paths in two batch
     * calls, and returns one UserItem per loaded user keyed by the String form of its primary key,
     * matching the string modifier id used in refreshEntryGrid.
     */
    private Map<String, UserItem> getUserItems(List<Map<String, Object>> formList) {
        List<Long> userIds = new ArrayList<>(10);
        formList.forEach(form -> {
            Object modifierId = form.get(NEW_LAY_MODIFIER_ID);
            if (modifierId != null) {
                userIds.add(Long.parseLong(modifierId.toString()));
            }
        });
        DynamicObject[] users = BusinessDataServiceHelper.load(userIds.toArray(), EntityMetadataCache.getDataEntityType("bos_user"));
        Map<Long, String> paths = UserServiceHelper.getUserAvatarPath(userIds, true);
        Map<String, UserItem> userItems = new HashMap();
        if (users != null) {
            for (DynamicObject user : users) {
                UserItem userItem = new UserItem();
                String modifierName = user.getString("name");
                if (StringUtils.isBlank(modifierName)) {
                    // 用户无姓名时兜底
                    modifierName = ResManager.loadKDString("管理员", "", "");
                }
                long userId = (Long) user.getPkValue();
                userItem.userName = modifierName;
                String avatarPath = (String) paths.get(userId);
                // Same fallback as the preset row: default image when no path exists, and relative
                // paths expanded to full static-resource URLs.
                if (StringUtils.isBlank(avatarPath)) {
                    avatarPath = "/images/pc/emotion/default_person_82_82.png";
                }
                if (!avatarPath.toLowerCase(Locale.ENGLISH).startsWith("http")) {
                    avatarPath = ImageUtil.getStaticResourceFullImageUrl(avatarPath);
                }

                userItem.avatar = avatarPath;
                userItems.put(String.valueOf(user.getPkValue()), userItem);
            }
        }
        return userItems;
    }

    /**
     * 获取终端类型<br/>
     * MobileBillFormModel 属于移动端<br/>
     * MobileFormModel 属于移动端<br/>
     * MobUserGuideFormModel 属于移动端<br/>
     * 其他类型都为PC端，为空时返回空串
     **/
    private String getTerminalByModelType(String modelType) {
        // Maps the three mobile model types to "1", any other non-blank model type to "0", and a
        // blank type to "", e.g. "MobileFormModel" gives "1" and "BillFormModel" gives "0".
        String terminal = "";
        if (StringUtils.isBlank(modelType)) {
            return terminal;
        }
        if ("MobUserGuideFormModel".equals(modelType) || "MobileBillFormModel".equals(modelType)
                || "MobileFormModel".equals(modelType)) {
            terminal = "1";
        } else {
            terminal = "0";
        }
        return terminal;
    }

    /**
     * @param formIsv 当前isv，如果勾选了"展示所有ISV布局数据",则不过滤该isv，反之需要过滤
     * @return 扩展表单ID集合
     */
    private List<String> getExtFormIds(String entityId, String formIsv) {
        // 所有的继承实体
        SqlBuilder entityBuilder = new SqlBuilder();
        // Step one collects the master ids of the entity's non-template design row; the entity's
        // own id is then added, so the set always holds at least the entity itself.
        entityBuilder.append("select fmasterid from t_meta_entitydesign where fistemplate='0' and fid=?",
                new Object[]{new SqlParameter(":fid", 12, entityId)});
        Set<String> masterIds = DB.query(DBRoute.meta, entityBuilder, (rs) -> {
            Set<String> ids = new HashSet<>(10);
            while (rs.next()) {
                String masterId = rs.getString(1);
                if (StringUtils.isNotBlank(masterId)) {
                    ids.add(masterId);
                }
            }
            return ids;
        });
        masterIds.add(entityId);
        // 所有的实体id
        List<String> formTypes = CustDevportalModelTypes.getModelTypesByType(PageType.LayOut.getValue());
        SqlBuilder entityBuilder2 = new SqlBuilder();
        entityBuilder2.append("select fid from t_meta_entitydesign where ", new Object[0])
                .appendIn("fmodeltype", formTypes.toArray()).append(" and (", new Object[0]).appendIn("fid",
                        masterIds.toArray())
                .append(" or ", new Object[0]).appendIn("fmasterid", masterIds.toArray())
                .append(" )", new Object[0]);
        Set<String> entityIds = DB.query(DBRoute.meta, entityBuilder2, (rs) -> {
            Set<String> ids = new HashSet<>(10);
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            return ids;
        });
        // 兜底一下
        if (entityIds.isEmpty()) {
            entityIds.add(entityId);
        }
        // fid != fentityid 过滤掉实体自带的布局
        SqlBuilder formBuilder = new SqlBuilder();
        // Step three picks layout forms on those entities; fid != fentityid drops each entity's
        // own default form, leaving only added layouts.
        formBuilder.append("select fid from t_meta_formdesign where ", new Object[0])
                .appendIn("fmodeltype", formTypes.toArray()).append(" and ", new Object[0])
                .appendIn("fentityid", entityIds.toArray()).append(" and fid != fentityid", new Object[0]);

        // The checkbox value is unboxed directly; with it unchecked only forms whose ISV equals
        // formIsv are returned, so an empty formIsv matches only forms with an empty ISV.
        boolean showOtherIsvData = (Boolean) this.getModel().getValue(SHOW_OTHER_ISV_DATA);
        if (!showOtherIsvData) {
            formBuilder.append(" and fisv=?", new Object[]{new SqlParameter(":fisv", 12, formIsv)});
        }
        return DB.query(DBRoute.meta, formBuilder, (rs) -> {
            List<String> tempIds = new ArrayList(10);
            while (rs.next()) {
                tempIds.add(rs.getString("fid"));
            }
            return tempIds;
        });
    }

    /**
     * Opens the designer using the clicked cell's value as the form number, so it only works on
     * fields that hold a form number; a null row is ignored.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Object source = evt.getSource();
        int rowIndex = evt.getRowIndex();
        String fieldName = evt.getFieldName();
        if (source instanceof EntryGrid) {
            EntryGrid entryGrid = (EntryGrid) source;
            String entryKey = entryGrid.getEntryKey();
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entryKey, rowIndex);
            if (entryRowEntity != null) {
                String formNumber = (String) entryRowEntity.get(fieldName);
                CusDevDesignerUtils.openDesigner(this.getView(), formNumber);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        // Any change to the ISV checkbox reloads both grids, because the tree's contents depend on
        // the ISV filter.
        if (property != null && "showotherisvdata".equals(property.getName())) {
            ChangeData[] changeSet = e.getChangeSet();
            if (changeSet != null && changeSet.length > 0) {
                this.initLayoutEntryEntity(this.getCurrentFormId());
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof Donothing) {
            Donothing operate = (Donothing) source;
            String operateKey = operate.getOperateKey();
            // Both preview operations share one path that differs only in which grid and field
            // keys are read; only the first selected row is previewed, and with no selection
            // nothing happens.
            switch (operateKey) {
                // 预览
                case "previewlayout":
                case "previewnewlayout": {
                    String entryKey = PRE_ENTRYENTITY;
                    String formIdKey = PRE_FORMID;
                    String formNumberKey = PRE_NUMBER;
                    String formNameKey = PRE_NAME;
                    if (operateKey.equals("previewnewlayout")) {
                        // 新建布局
                        entryKey = NEWLAY_ENTRYENTITY;
                        formIdKey = NEW_LAY_FORMID;
                        formNumberKey = NEW_LAY_NUMBER;
                        formNameKey = NEW_LAY_NAME;
                    }
                    EntryGrid entryGrid = (EntryGrid) this.getControl(entryKey);
                    int[] rows = entryGrid.getEntryState().getSelectedRows();
                    if (rows != null && rows.length > 0) {
                        int row = rows[0];
                        DynamicObject data = this.getModel().getEntryRowEntity(entryKey, row);
                        if (data != null) {
                            String formId = data.getString(formIdKey);
                            String formNumber = data.getString(formNumberKey);
                            String formName = data.getString(formNameKey);
                            preview(formId, formNumber, formName);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * A blank form id or number does nothing; otherwise the form metadata is read and one of two
     * previews is chosen by model type.
     */
    private void preview(String formId, String formNumber, String formName) {
        Map<String, Object> map = new HashMap();
        String tag = "1";
        if (!StringUtils.isBlank(formNumber) && !StringUtils.isBlank(formId)) {
            FormMetadata meta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
            String devType = meta.getDevType();
            String modelType = meta.getModelType();

            // Card forms are previewed by sending a showForm action to the client with the card's
            // size, colours, style, language and the mobile domain URL, then returning without
            // opening the preview page.
            if ("CardModel".equals(modelType)) {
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
                IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                clientViewProxy.addAction("showForm", config);
                return;
            }

            // With tag fixed at "1", the else branch runs only when devType is "2"; that case
            // swaps in the master form's caption and root key when both are cached, otherwise it
            // keeps the master's number and the given name.
            if (!"2".equals(devType) && (!"1".equals(devType) || !"2".equals(tag))) {
                map.put("formname", formName);
                map.put("formnumber", formNumber);
            } else {
                String masterId = meta.getMasterId();
                formNumber = MetadataDao.getNumberById(masterId);
                FormConfig formConfig = FormMetadataCache.getFormConfig(formNumber);
                FormRoot formRoot = FormMetadataCache.getRootControl(formNumber);
                if (formConfig != null && formRoot != null) {
                    formName = formConfig.getCaption().getLocaleValue();
                    formNumber = formRoot.getKey();
                }

                map.put("formname", formName);
                map.put("formnumber", formNumber);
            }

            map.put("devtype", devType);
            map.put("formid", formId);
            // A bill or base form whose id differs from its entity id is an added layout rather
            // than the entity's own form, so it is previewed with the model type "PCLayout".
            if (("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType)) && !StringUtils.equals(meta.getId(), meta.getEntityId())) {
                modelType = "PCLayout";
            }

            map.put("modeltype", modelType);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_pagepreview");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParams(map);
            parameter.setCaption(ResManager.loadKDString("预览与调试", "CdpPageLayoutPlugin_6", BOS_CUSTOM_DEVPORTAL_PLUGIN));
            this.getView().showForm(parameter);
        } else {
            return;
        }
    }

    /**
     * Always reports the model as unchanged, because the entry rows here are rebuilt display data
     * rather than user edits.
     */
    @Override
    public boolean isChanged() {
        return false;
    }


    /**
     * Holds the display name and full avatar URL of one modifier, filled by getUserItems and
     * copied into the tree grid rows.
     */
    class UserItem {
        private String userName;
        private String avatar;
    }
}
