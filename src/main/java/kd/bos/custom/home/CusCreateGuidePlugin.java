/*
 * Drives a guide dialog where the user picks the kind of page to create, on a PC tab and a mobile
 * tab, each backed by a card entry whose rows are filled from ordered maps holding title,
 * description, icon and page type. afterCreateNewData fills both entries and caches the current
 * terminal as "pc"; tab switches update that cached value, which getSuffix turns into the "" or
 * "mob" field-key suffix used by every later read. Row clicks and tab switches toggle which
 * new-type field is visible, and the next button reads the focused row to open a modal form chosen
 * from the model type and the new type. When that form closes with data, the data goes to this
 * view's parent and this view closes. An "onlyLayout" show parameter cuts both lists down to a
 * single layout row.
 */
package kd.bos.custom.home;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.newdevportal.app.my.PageType;
import kd.bos.url.UrlService;

/**
 * 创建页面的导航页面：用于选择创建的页面类型
 */
public class CusCreateGuidePlugin extends AbstractFormPlugin implements ListboxClickListener, RowClickEventListener, TabSelectListener {
    /**
     * Resource project for the strings keyed CusCreateGuidePlugin_*, passed as the project
     * argument to ResManager.loadKDString.
     */
    private static final String BOS_CUSTOM_DEVPORTAL_PLUGIN = "bos-custom-devportal-plugin";
    /**
     * Resource project for the shared strings keyed BizPageNewGuidePlugin_*.
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    /**
     * Icon paths are relative; renderRow prefixes them with the domain context URL before storing
     * them in the image field.
     */
    private static final String DYN_IMGFULLURL = "/icons/pc/other/dongtaibiaodan_54_54.png"; // 动态表单
    private static final String KNOWLEDAGE_IMGFULLURL = "/icons/pc/other/knowledage_48_48.png";
    private static final String BILL_IMGFULLURL = "/icons/pc/other/danju_54_54.png"; // 单据
    private static final String BASIC_IMGFULLURL = "/icons/pc/other/jichuziliao_54_54.png"; // 基础资料
    private static final String LAYOUT_IMGFULLURL = "/icons/pc/other/buju_54_54.png";
    private static final String REPORT_IMGFULLURL = "/icons/pc/other/baobiao_54_54.png"; // 报表
    private static final String PARAM_IMGFULLURL = "/icons/pc/other/canshu_54_54.png"; // 参数
    private static final String CARD_IMGFULLURL = "/icons/pc/other/kapian_54_54.png"; // 卡片
    /**
     * Value kept in the page cache under PC_OR_MOBILE while the PC tab is active; anything other
     * than BTN_MOBILE makes getSuffix return "".
     */
    private static final String BTN_PC = "pc";
    /**
     * Cached when the mobile tab is selected; it is the only value that makes getSuffix return
     * "mob" and makes btnnext read the mobile entry.
     */
    private static final String BTN_MOBILE = "mobile";
    /**
     * Base field key; the mobile column is this key plus "mob", e.g. "image" becomes "imagemob",
     * which equals KEY_IMAGE_MOB.
     */
    private static final String KEY_IMAGE = "image";
    private static final String KEY_TITLE = "title";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_IMAGE_MOB = "imagemob";
    private static final String KEY_TITLE_MOB = "titlemob";
    private static final String KEY_DESCRIPTION_MOB = "descriptionmob";
    /**
     * Keys of the type maps; each key is written into the row's "type" column and later read back
     * as the model type.
     */
    private static final String BASE_DATA = "basedata";
    private static final String BILL = "bill";
    private static final String LOG_MODEL = "logmodel";
    private static final String DYNAMIC_FORM = "dynamicform";
    /**
     * This key and MOB_LAYOUT are the only values isLayout accepts, so they route btnnext to
     * gotoCreateLayout.
     */
    private static final String PAGE_LAYOUT = "PageLayout";
    /**
     * The card type hides both new-type fields in buildNewType and is forced to new type "0" by
     * getNewType.
     */
    private static final String CARD = "card";
    private static final String REPORT = "report";
    private static final String PARAMETER = "parameter";
    private static final String MOB_LAYOUT = "moblayout";
    /**
     * Card entry shown on the PC tab; its columns use the unsuffixed field keys.
     */
    private static final String KEY_ENTRYENTITYPC = "entryentitypc";
    /**
     * Card entry shown on the mobile tab; its columns use the "mob"-suffixed field keys.
     */
    private static final String KEY_ENTRYENTITYMOB = "entryentitymob";
    /**
     * Key inside each type map, copied into the row's pagetype column; it differs from
     * KEY_PAGE_TYPE, which is the field key itself.
     */
    private static final String PAGE_TYPE = "pageType";
    /**
     * Custom parameter name read from this view's show parameter and passed on under the same
     * name.
     */
    protected static final String BIZ_APP_ID = "app"; // 应用id
    protected static final String BIZ_UNIT_ID = "fungroup"; // 业务单元id
    private static final String KEY_BIZ_APPID = "bizAppId";
    /**
     * Page-cache key holding BTN_PC or BTN_MOBILE; it is the shared state that every suffix and
     * entry choice depends on.
     */
    protected static final String PC_OR_MOBILE = "pcOrMobile";
    /**
     * Show-parameter name read from this view; gotoCreateLayout sends its value as bizAppId and
     * setCustomParams forwards it unchanged.
     */
    private static final String KEY_BIZ_EXT_APPID = "bizExtAppId";
    private static final String KEY_TABAP = "tabap";
    private static final String KEY_PC_TAB = "pctab";
    private static final String KEY_MOB_TAB = "mobtab";
    /**
     * Only one of this field and KEY_NEW_TYPE_LAYOUT is visible at a time, as set by buildNewType;
     * the value "1" selects the 使用 path in gotoTypePage.
     */
    private static final String KEY_NEW_TYPE = "newtype";// 新建类型(复用/使用)
    /**
     * Read instead of KEY_NEW_TYPE when the model type is a layout, both in gotoCreateLayout and
     * in getNewType.
     */
    private static final String KEY_NEW_TYPE_LAYOUT = "newtype_layout";// 界面布局新建类型(复用/使用)
    private static final String KEY_PAGE_TYPE = "pagetype"; // 页面类型
    private static final String KEY_TYPE = "type"; // 建模类型

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three "more" controls all append the extra PC types; btnnext starts the jump to the
        // chosen type's form.
        addClickListeners(new String[] {"moreflex", "morelabel", "moreicon", "btnnext", "btncancel"});
        // 卡片区域注册监听的代码
        CardEntry pcEntry = this.getView().getControl(KEY_ENTRYENTITYPC);
        // Both entries share entryRowClick, which picks the column suffix from the cached terminal
        // rather than from the control that raised the event.
        pcEntry.addRowClickListener(this);
        CardEntry mobEntry = this.getView().getControl(KEY_ENTRYENTITYMOB);
        mobEntry.addRowClickListener(this);
        // tab页签的监听代码
        Tab tabap = this.getView().getControl(KEY_TABAP);
        // Tab switches update the cached terminal, which the next button and row clicks rely on.
        tabap.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // An absent parameter gives null, and Boolean.parseBoolean(null) is false, so the full
        // type lists are shown by default.
        String onlyLayoutStr = (String) this.getView().getFormShowParameter().getCustomParam("onlyLayout");
        boolean onlyLayout = Boolean.parseBoolean(onlyLayoutStr);
        // PC端页面类型显示
        this.loadPageType(onlyLayout);
        // 移动端页面类型显示
        this.loadMobPageType(onlyLayout);
        // The flag is cached because afterBindData runs on its own and reads it from the page
        // cache, not from the show parameter.
        if (onlyLayout) {
            this.getPageCache().put("onlyLayout", "true");
            // Hides the "more" area so the extra PC types cannot be appended in layout-only mode.
            this.getView().setVisible(Boolean.FALSE, new String[] {"moreflex"});
            // The only row is a layout, so the layout new-type field is shown from the start.
            this.buildNewType(PAGE_LAYOUT);
        } else {
            // A blank type falls into buildNewType's last branch, which shows the general new-type
            // field.
            this.buildNewType("");
        }
        // 默认显示PC端页面
        this.getPageCache().put(PC_OR_MOBILE, BTN_PC);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Reads the flag written in afterCreateNewData; any value other than "true", including
        // null, skips the preselection.
        String onlyLayout = this.getPageCache().get("onlyLayout");
        if ("true".equals(onlyLayout)) {
            DynamicObjectCollection pcEntry = this.getModel().getEntryEntity(KEY_ENTRYENTITYPC);
            if (pcEntry != null && !pcEntry.isEmpty()) {
                AbstractGrid pcGrid = this.getControl(KEY_ENTRYENTITYPC);
                // In layout-only mode each entry holds exactly one row; selecting it gives btnnext
                // a focus row without a click.
                pcGrid.selectRows(0);
            }
            DynamicObjectCollection mobEntry = this.getModel().getEntryEntity(KEY_ENTRYENTITYMOB);
            if (mobEntry != null && !mobEntry.isEmpty()) {
                AbstractGrid mobGrid = this.getControl(KEY_ENTRYENTITYMOB);
                mobGrid.selectRows(0);
            }
        }
    }

    /**
     * 构建新建类型显示
     * 
     * @param modelType
     */
    private void buildNewType(String modelType) {
        // Both layout keys show only the layout new-type field; isNotBlank keeps null or blank
        // input out of this branch.
        if (StringUtils.isNotBlank(modelType) && (PAGE_LAYOUT.equals(modelType) || MOB_LAYOUT.equals(modelType))) {
            this.getView().setVisible(Boolean.TRUE, new String[] {KEY_NEW_TYPE_LAYOUT});
            this.getView().setVisible(Boolean.FALSE, new String[] {KEY_NEW_TYPE});
        } else if (CARD.equals(modelType)) {
            // Cards hide both fields, matching getNewType, which ignores the field values for
            // cards and always returns "0".
            this.getView().setVisible(Boolean.FALSE, new String[] {KEY_NEW_TYPE_LAYOUT, KEY_NEW_TYPE});
        } else {
            // Every other type, including null or "" from an unselected row, shows the general
            // field.
            this.getView().setVisible(Boolean.TRUE, new String[] {KEY_NEW_TYPE});
            this.getView().setVisible(Boolean.FALSE, new String[] {KEY_NEW_TYPE_LAYOUT});
        }
    }

    /**
     * PC端加载页面类型
     * 
     * @param onlyLayout
     */
    private void loadPageType(boolean onlyLayout) {
        // Row count comes from the map size, and rows are created in one batch before any value is
        // set, so index i always points at an existing row.
        Map<String, Map<String, String>> pageTypeMap = this.loadPageTypePC(onlyLayout);
        int pageNum = pageTypeMap.size();
        if (pageNum > 0) {
            this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITYPC, pageNum);
            int i = 0;
            // The LinkedHashMap keeps insertion order, so rows appear in the order the types were
            // put into the map.
            for (Map.Entry<String, Map<String, String>> entry : pageTypeMap.entrySet()) {
                if (i >= pageNum) {
                    break;
                }
                Map<String, String> map = entry.getValue();
                // An empty suffix writes to the PC columns such as "title" and "type".
                this.renderRow(entry.getKey(), map, i, "");
                i++;
            }
        }
    }

    /**
     * 移动端加载页面类型
     * 
     * @param onlyLayout
     */
    private void loadMobPageType(boolean onlyLayout) {
        Map<String, Map<String, String>> pageTypeMap = this.loadPageTypeMob(onlyLayout);
        int pageNum = pageTypeMap.size();
        if (pageNum > 0) {
            this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITYMOB, pageNum);
            int i = 0;
            // Makes renderRow write to the mobile columns such as "titlemob" and "typemob".
            String suffix = "mob";
            for (Map.Entry<String, Map<String, String>> entry : pageTypeMap.entrySet()) {
                if (i >= pageNum) {
                    break;
                }
                Map<String, String> map = entry.getValue();
                this.renderRow(entry.getKey(), map, i, suffix);
                i++;
            }
        }
    }

    /**
     * 渲染第i行的数据，如果map为null，则不设置值
     * 
     * @param type 建模类型
     * @param map
     * @param i
     * @param suffix pc或mobile的后缀
     */
    private void renderRow(String type, Map<String, String> map, int i, String suffix) {
        // A null map leaves row i with its default empty values.
        if (map != null) {
            IDataModel model = this.getModel();
            // The stored image is the domain context URL followed by the map's relative icon path.
            model.setValue(this.getKeyWithSuffix(KEY_IMAGE, suffix), UrlService.getDomainContextUrl() + map.get(KEY_IMAGE), i);
            model.setValue(this.getKeyWithSuffix(KEY_TITLE, suffix), map.get(KEY_TITLE), i);
            model.setValue(this.getKeyWithSuffix(KEY_DESCRIPTION, suffix), map.get(KEY_DESCRIPTION), i);
            // The map's PAGE_TYPE value goes into the pagetype column, which gotoTypePage later
            // forwards as the "pageType" parameter.
            model.setValue(this.getKeyWithSuffix(KEY_PAGE_TYPE, suffix), map.get(PAGE_TYPE), i);
            // The map key, not a value inside the map, becomes the model type used by
            // buildNewType, isLayout and getNewType.
            model.setValue(this.getKeyWithSuffix(KEY_TYPE, suffix), type, i);
        }
    }

    /**
     * PC端加载更多页面类型
     */
    private void loadMorePageType() {
        // Example: after a normal load the PC entry has 5 rows (bill, basedata, PageLayout,
        // dynamicform, report); 2 rows are added, and parameter lands at index 5 and card at index
        // 6.
        Map<String, Map<String, String>> pageTypeMap = this.loadMorePageTypePC();
        int rows = this.getModel().getEntryRowCount(KEY_ENTRYENTITYPC);
        this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITYPC, pageTypeMap.size());
        // Starting at the old row count appends after the existing rows instead of overwriting
        // them.
        int i = rows;
        for (Map.Entry<String, Map<String, String>> entry : pageTypeMap.entrySet()) {
            Map<String, String> map = entry.getValue();
            this.renderRow(entry.getKey(), map, i, "");
            i++;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Every registered control is read by key; the three "more" keys share one branch.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "moreflex":
            case "morelabel":
            case "moreicon":
                // Refreshing the entry is needed for the new rows to appear; hiding moreflex keeps
                // another click from appending parameter and card a second time.
                this.loadMorePageType();
                this.getView().updateView(KEY_ENTRYENTITYPC);
                this.getView().setVisible(Boolean.FALSE, new String[] {"moreflex"});
                break;
            case "btnnext":
                // 获取选中的行
                String pcOrMobile = this.getPageCache().get(PC_OR_MOBILE);
                String entryKey = KEY_ENTRYENTITYPC;
                if (BTN_MOBILE.equals(pcOrMobile)) {
                    entryKey = KEY_ENTRYENTITYMOB;
                }
                AbstractGrid grid = (AbstractGrid) this.getView().getControl(entryKey);
                // The focus row is -1 when no row is focused, and then the tip is shown and
                // nothing opens.
                int index = grid.getEntryState().getFocusRow();
                if (index <= -1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一种页面类型。", "CusCreateGuidePlugin_0", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
                    break;
                }
                // 布局类型由gotoCreateLayout单独处理
                String suffix = this.getSuffix();
                // Layout rows go through gotoCreateLayout, which checks the layout new type before
                // deciding whether to fall back to gotoTypePage.
                String modelType = (String) this.getModel().getValue(this.getKeyWithSuffix(KEY_TYPE, suffix), index);
                if (StringUtils.isNotBlank(modelType) && this.isLayout(modelType)) {
                    this.gotoCreateLayout(index, suffix);
                } else {
                    this.gotoTypePage(index, suffix);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Any tab other than the mobile tab counts as PC, and the cache is updated before
        // getSuffix reads it.
        String tabKey = evt.getTabKey();
        String entryKey = KEY_ENTRYENTITYPC;
        if (KEY_MOB_TAB.equals(tabKey)) {
            this.getPageCache().put(PC_OR_MOBILE, BTN_MOBILE);
            entryKey = KEY_ENTRYENTITYMOB;
        } else {
            this.getPageCache().put(PC_OR_MOBILE, BTN_PC);
        }
        String suffix = this.getSuffix();
        // The current row of the newly active entry decides which new-type field is shown, so
        // switching tabs keeps the visible field in step with that entry's selection.
        int row = this.getModel().getEntryCurrentRowIndex(entryKey);
        String modelType = (String) this.getModel().getValue(this.getKeyWithSuffix(KEY_TYPE, suffix), row);
        this.buildNewType(modelType);
    }

    @Override
    public void listboxClick(ListboxEvent event) {}

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // The cache, not the clicked control, decides the suffix; this works because a row can
        // only be clicked on the active tab.
        int row = evt.getRow();
        String suffix = this.getSuffix();
        String modelType = (String) this.getModel().getValue(this.getKeyWithSuffix(KEY_TYPE, suffix), row);
        this.buildNewType(modelType);
    }

    /**
     * 获取PC或mobile的后缀名
     * 
     * @return
     */
    private String getSuffix() {
        // A missing cache entry counts as PC, giving an empty suffix.
        String pcOrMobile = this.getPageCache().get(PC_OR_MOBILE);
        String suffix = "";
        if (BTN_MOBILE.equals(pcOrMobile)) {
            suffix = "mob";
        }
        return suffix;
    }

    /**
     * 处理建模类型的逻辑，弹出不同的页面
     * 
     * @param row
     * @param suffix
     */
    protected void gotoTypePage(int row, String suffix) {
        // 获取建模类型pageType和pc还是手机的标识
        String pageType = (String) this.getModel().getValue(this.getKeyWithSuffix(KEY_PAGE_TYPE, suffix), row);
        // Both values come from the same row and suffix, so they always describe the same type
        // card.
        String modelType = (String) this.getModel().getValue(this.getKeyWithSuffix(KEY_TYPE, suffix), row);
        // 应用id和业务单元id
        String bizUnitId = (String) this.getView().getFormShowParameter().getCustomParam("bizunitid");
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZ_APP_ID);
        String fungroup = (String) this.getView().getFormShowParameter().getCustomParam(BIZ_UNIT_ID);
        // 页面类型新增时的插件
        FormShowParameter parameter = new FormShowParameter();
        // Default target used when the new type is anything other than "1", including "0" for
        // cards and null when the field is empty.
        String formId = "bos_cdp_bypublictpl";// 通用视图
        String newtype = this.getNewType(modelType);
        // New type "1" targets bos_cdp_bybiztpl, and a layout narrows that to bos_cdp_inheritobj,
        // which also receives fungroup and newType.
        if ("1".equals(newtype)) {// 运行时视图
            // 使用
            formId = "bos_cdp_bybiztpl";
            if (this.isLayout(modelType)) {
                formId = "bos_cdp_inheritobj";// 继承布局
                parameter.setCustomParam("fungroup", bizUnitId);
                parameter.setCustomParam("newType", newtype);
            }
        }
        // The form id is fixed before setCustomParams runs, so an override of that protected
        // method sees the final target.
        parameter.setFormId(formId);
        // 类型参数
        parameter.setCustomParam("pageType", pageType);
        parameter.setCustomParam(BIZ_APP_ID, bizAppId);
        parameter.setCustomParam(KEY_BIZ_APPID, bizAppId);
        parameter.setCustomParam(BIZ_UNIT_ID, fungroup);
        // Reads the same cache key as PC_OR_MOBILE, so the opened form gets "pc" or "mobile".
        parameter.setCustomParam("pcOrMobile", this.getPageCache().get("pcOrMobile"));
        parameter.setCustomParam("modelType", modelType);
        // 添加统一自定义参数
        this.setCustomParams(parameter);
        // 设置打开样式
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The result of the opened form is handled in closedCallBack, which does not check this
        // action id.
        CloseCallBack callBack = new CloseCallBack(this, "closeCallBack");
        parameter.setCloseCallBack(callBack);
        // Only when the target form is bos_devpn_gptnewpage and a parent view exists is the form
        // opened from the parent, the action sent there, and this dialog closed; every other
        // target opens on top of this view.
        if ("bos_devpn_gptnewpage".equals(parameter.getFormId()) && this.getView().getParentView() != null) {
            this.getView().getParentView().showForm(parameter);
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        } else {
            this.getView().showForm(parameter);
        }
    }

    /**
     * 处理布局类型的逻辑，弹出不同的页面
     * 
     * @param index
     * @param suffix
     */
    private void gotoCreateLayout(int index, String suffix) {
        // Reads the layout field without a row index; only value "1" reuses gotoTypePage, where
        // getNewType reads the same field again and picks bos_cdp_inheritobj.
        String newType = (String) this.getModel().getValue(KEY_NEW_TYPE_LAYOUT);
        if ("1".equals(newType)) { // 使用
            this.gotoTypePage(index, suffix);
        } else {
            // 界面布局页面
            FormShowParameter formShowParameter = new FormShowParameter();
            // Any value other than "1", including null, opens the layout creation page instead.
            formShowParameter.setFormId("bos_cdp_crepage");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            String imageUrl = "/images/pc/other/pt_bzdj_553_272.png";
            String modelType = "layoutpc";
            // The description is always this text; only the model type and the image change with
            // the terminal.
            String layoutDescText = ResManager.loadKDString("表单", "PageCreateEntrancePlugin_0", "bos-devportal-new-plugin", new Object[0]); // default为表单。
            String terminalType = this.getPageCache().get(PC_OR_MOBILE);
            // Example: with "mobile" cached, the model type becomes "layoutmobile" and the second
            // image path is used; otherwise it stays "layoutpc".
            if (BTN_MOBILE.equals(terminalType)) {
                modelType = "layoutmobile";
                imageUrl = "/images/pc/other/pt_tylr_553_272.png";
            }
            formShowParameter.setCustomParam("description", layoutDescText);
            formShowParameter.setCustomParam("modelType", modelType);
            formShowParameter.setCustomParam("imageUrl", imageUrl);
            // The target receives this view's bizExtAppId under the name bizAppId, and the
            // BIZ_UNIT_ID value as bizUnitId.
            formShowParameter.setCustomParam(KEY_BIZ_APPID, this.getView().getFormShowParameter().getCustomParam(KEY_BIZ_EXT_APPID));
            formShowParameter.setCustomParam("bizUnitId", this.getView().getFormShowParameter().getCustomParam(BIZ_UNIT_ID));
            // 添加统一自定义参数
            this.setCustomParams(formShowParameter);
            // This action id is also handled by closedCallBack, which treats it the same as
            // "closeCallBack".
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "next_closeCallBack"));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Null return data leaves this dialog open so the user can pick again.
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null) {
            // An empty map closes this dialog without passing anything to the parent.
            if (returnData instanceof Map && ((Map<?, ?>) returnData).isEmpty()) {
                this.getView().close();
                return;
            }
            // Any other data, including a non-empty map, is handed to the parent before this
            // dialog closes.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * 生成带后缀名的key
     * 
     * @param key
     * @param suffix
     * @return
     */
    private String getKeyWithSuffix(String key, String suffix) {
        // A blank key gives "", whatever the suffix; with key "type", suffix "mob" gives
        // "typemob", and a blank suffix returns "type" as is.
        if (StringUtils.isBlank(key)) {
            return "";
        } else {
            if (StringUtils.isBlank(suffix)) {
                return key;
            }
            return key + suffix;
        }
    }

    /**
     * 获取复用或使用的值
     * 
     * @param modelType
     */
    private String getNewType(String modelType) {
        // Starts from the general field, which is read without a row index.
        String newtype = (String) this.getModel().getValue(KEY_NEW_TYPE);
        // Layout types take the layout field instead, because only that field is visible for them.
        if (isLayout(modelType)) {
            newtype = (String) this.getModel().getValue(KEY_NEW_TYPE_LAYOUT);
        }
        // Cards always give "0", whatever the fields hold, so gotoTypePage sends them to
        // bos_cdp_bypublictpl.
        if (CARD.equals(modelType)) {
            newtype = "0";
        }
        return newtype;
    }

    /**
     * 判断是否是移动端布局或PC端布局
     * 
     * @param modelType
     * @return
     */
    private boolean isLayout(String modelType) {
        // Null returns false, because equals is called on the constants.
        return MOB_LAYOUT.equals(modelType) || PAGE_LAYOUT.equals(modelType);
    }

    /**
     * Copies three optional show parameters of this view onto the form about to open; blank or
     * missing values are not copied.
     */
    protected void setCustomParams(FormShowParameter fsp) {
        // The cast assumes these parameters are strings.
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        if (StringUtils.isNotBlank(entityId)) {
            fsp.setCustomParam("entityId", entityId);
        }
        String onlyLayout = (String) this.getView().getFormShowParameter().getCustomParam("onlyLayout");
        if (StringUtils.isNotBlank(onlyLayout)) {
            fsp.setCustomParam("onlyLayout", onlyLayout);
        }
        String bizExtAppId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_BIZ_EXT_APPID);
        if (StringUtils.isNotBlank(bizExtAppId)) {
            fsp.setCustomParam(KEY_BIZ_EXT_APPID, bizExtAppId);
        }
    }

    private Map<String, Map<String, String>> loadPageTypePC(boolean onlyLayout) {
        // Insertion order becomes row order on the PC tab.
        Map<String, Map<String, String>> pageTypeMap = new LinkedHashMap<>(6);
        // Layout-only mode returns one PageLayout entry, which afterBindData preselects.
        if (onlyLayout) {
            // 布局:
            Map<String, String> layoutMap = new HashMap<>(3);
            // 文案:
            layoutMap.put(KEY_TITLE, ResManager.loadKDString("布局", "BizPageNewGuidePlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            layoutMap.put(KEY_DESCRIPTION, ResManager.loadKDString("单据和基础资料支持另外创建多个布局，调整表单，应用于不同业务场景。",
                "CusCreateGuidePlugin_3", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
            layoutMap.put(KEY_IMAGE, LAYOUT_IMGFULLURL);
            layoutMap.put(PAGE_TYPE, PageType.LayOut.getValue());
            pageTypeMap.put(PAGE_LAYOUT, layoutMap);
            return pageTypeMap;
        }
        // 单据:
        Map<String, String> billMap = new HashMap<>(3);
        // 文案:
        billMap.put(KEY_TITLE, ResManager.loadKDString("单据", "BizPageNewGuidePlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        billMap.put(KEY_DESCRIPTION, ResManager
            .loadKDString("记录业务活动数据，和业务流程相关，例如费用报销单。表单新增修改、列表查询的数据处理由框架实现。", "CusCreateGuidePlugin_1", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
        billMap.put(KEY_IMAGE, BILL_IMGFULLURL);
        billMap.put(PAGE_TYPE, PageType.EntityObject.getValue());
        // Bill and base data share PageType.EntityObject and differ only in their key, text and
        // icon.
        pageTypeMap.put(BILL, billMap);
        // 基础资料:
        Map<String, String> basicMap = new HashMap<>(3);
        basicMap.put(KEY_TITLE, ResManager.loadKDString("基础资料", "BizPageNewGuidePlugin_7", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        // 文案：
        basicMap.put(KEY_DESCRIPTION, ResManager.loadKDString("记录业务活动中广泛引用的静态数据，例如科目、物料。表单新增修改、列表查询的数据处理由框架实现。",
            "CusCreateGuidePlugin_2", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
        basicMap.put(KEY_IMAGE, BASIC_IMGFULLURL);
        basicMap.put(PAGE_TYPE, PageType.EntityObject.getValue());
        pageTypeMap.put(BASE_DATA, basicMap);
        // 布局:
        Map<String, String> layoutMap = new HashMap<>(3);
        // 文案:
        layoutMap.put(KEY_TITLE, ResManager.loadKDString("布局", "BizPageNewGuidePlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        layoutMap.put(KEY_DESCRIPTION, ResManager.loadKDString("单据和基础资料支持另外创建多个布局，调整表单，应用于不同业务场景。",
            "CusCreateGuidePlugin_3", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
        layoutMap.put(KEY_IMAGE, LAYOUT_IMGFULLURL);
        layoutMap.put(PAGE_TYPE, PageType.LayOut.getValue());
        // Stored under PAGE_LAYOUT, so selecting this row sends btnnext to gotoCreateLayout.
        pageTypeMap.put(PAGE_LAYOUT, layoutMap);
        // 动态表单:
        Map<String, String> dynamicMap = new HashMap<>(3);
        // 文案:
        dynamicMap.put(KEY_TITLE, ResManager.loadKDString("动态表单", "BizPageNewGuidePlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        // 文案:
        dynamicMap.put(KEY_DESCRIPTION, ResManager.loadKDString("设计侧重信息多样化展示和灵活交互的前端界面，自行写插件处理数据，例如整合多实体或不同来源的数据。",
            "CusCreateGuidePlugin_4", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
        dynamicMap.put(KEY_IMAGE, DYN_IMGFULLURL);
        dynamicMap.put(PAGE_TYPE, PageType.Page.getValue());
        // Dynamic forms use PageType.Page, as cards do.
        pageTypeMap.put(DYNAMIC_FORM, dynamicMap);
        // 报表:
        Map<String, String> reportMap = new HashMap<>(3);
        // 文案
        reportMap.put(KEY_TITLE, ResManager.loadKDString("报表", "BizPageNewGuidePlugin_9", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        reportMap.put(KEY_DESCRIPTION, ResManager.loadKDString("以竖型报告样式展示用户动态经营数据，每一个报表对应一个过滤条件。", "BizPageNewGuidePlugin_51", BOS_DEVPORTAL_PLUGIN,
            new Object[0]));
        reportMap.put(KEY_IMAGE, REPORT_IMGFULLURL);
        reportMap.put(PAGE_TYPE, PageType.Report.getValue());
        pageTypeMap.put(REPORT, reportMap);
        // Five entries here; the parameter and card types are appended only through
        // loadMorePageType.
        return pageTypeMap;
    }

    private Map<String, Map<String, String>> loadMorePageTypePC() {
        // Appended after the five default PC rows; loadMorePageType relies on this order to place
        // the rows.
        Map<String, Map<String, String>> pageTypeMap = new LinkedHashMap<>(6);
        // 参数:
        Map<String, String> paramMap = new HashMap<>(3);
        // 文案:
        paramMap.put(KEY_TITLE, ResManager.loadKDString("参数", "BizPageNewGuidePlugin_10", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        paramMap.put(KEY_DESCRIPTION, ResManager.loadKDString("提供ERP公共、云、应用、单据等级别参数设置，云参数和应用参数支持集团管控。", "BizPageNewGuidePlugin_52",
            BOS_DEVPORTAL_PLUGIN, new Object[0]));
        paramMap.put(KEY_IMAGE, PARAM_IMGFULLURL);
        paramMap.put(PAGE_TYPE, PageType.Parameter.getValue());
        pageTypeMap.put(PARAMETER, paramMap);
        // 卡片:
        Map<String, String> cardMap = new HashMap<>(3);
        // 文案:
        cardMap.put(KEY_TITLE, ResManager.loadKDString("卡片", "BizPageNewGuidePlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        // 文案:
        cardMap.put(KEY_DESCRIPTION, ResManager.loadKDString("可重复使用的对象，可以将多个卡片组装成一个复杂单据。", "BizPageNewGuidePlugin_53", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        cardMap.put(KEY_IMAGE, CARD_IMGFULLURL);
        cardMap.put(PAGE_TYPE, PageType.Page.getValue());
        // Card rows use PageType.Page, but their "card" key makes buildNewType hide both new-type
        // fields.
        pageTypeMap.put(CARD, cardMap);
        return pageTypeMap;
    }

    private Map<String, Map<String, String>> loadPageTypeMob(boolean onlyLayout) {
        // The mobile list has no bill, base-data, report, parameter or card types.
        Map<String, Map<String, String>> pageTypeMap = new LinkedHashMap<>(6);
        // Layout-only mode gives one moblayout row, which afterBindData preselects on the mobile
        // entry.
        if (onlyLayout) {
            // 布局:
            Map<String, String> mobLayoutMap = new HashMap<>(3);
            // 文案:
            mobLayoutMap.put(KEY_TITLE, ResManager.loadKDString("布局", "BizPageNewGuidePlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            mobLayoutMap.put(KEY_DESCRIPTION, ResManager
                .loadKDString("单据和基础资料支持另外创建多个布局，调整表单，应用于不同业务场景。", "CusCreateGuidePlugin_3", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
            mobLayoutMap.put(KEY_IMAGE, LAYOUT_IMGFULLURL);
            mobLayoutMap.put(PAGE_TYPE, PageType.LayOut.getValue());
            pageTypeMap.put(MOB_LAYOUT, mobLayoutMap);
            return pageTypeMap;
        }
        // 动态表单:
        Map<String, String> dynamicMap = new HashMap<>(3);
        dynamicMap.put(KEY_TITLE, ResManager.loadKDString("动态表单", "BizPageNewGuidePlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        // 文案:
        dynamicMap.put(KEY_DESCRIPTION, ResManager
            .loadKDString("设计侧重信息多样化展示和灵活交互的前端界面，自行写插件处理数据，例如整合多实体或不同来源的数据。", "CusCreateGuidePlugin_4", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
        dynamicMap.put(KEY_IMAGE, DYN_IMGFULLURL);
        dynamicMap.put(PAGE_TYPE, PageType.Page.getValue());
        // Rows keep this order: dynamic form first, then layout.
        pageTypeMap.put(DYNAMIC_FORM, dynamicMap);
        // 布局:
        Map<String, String> mobLayoutMap = new HashMap<>(3);
        mobLayoutMap.put(KEY_TITLE, ResManager.loadKDString("布局", "BizPageNewGuidePlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        // 文案:
        mobLayoutMap.put(KEY_DESCRIPTION, ResManager
            .loadKDString("单据和基础资料支持另外创建多个布局，调整表单，应用于不同业务场景。", "CusCreateGuidePlugin_3", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
        mobLayoutMap.put(KEY_IMAGE, LAYOUT_IMGFULLURL);
        mobLayoutMap.put(PAGE_TYPE, PageType.LayOut.getValue());
        // Stored under MOB_LAYOUT, which isLayout accepts, so this row also goes through
        // gotoCreateLayout.
        pageTypeMap.put(MOB_LAYOUT, mobLayoutMap);
        return pageTypeMap;
    }
}
