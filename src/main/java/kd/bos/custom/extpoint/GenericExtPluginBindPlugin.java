/*
 * Backs a form where developers bind script plugins to one generic extension point of one
 * operation, and hands the resulting plugin list back to the opener when the form saves. The
 * opener supplies everything through custom show parameters: the serialized plugin list, the
 * extension number, the operation key, the app id and the list of enabled extension points. The
 * working plugin list lives as a JSON string in the page cache under CURRENT_OP_PLUGIN_CACHE.
 * Every action (add, select, edit, enable toggle, move, delete) deserializes that list, changes it
 * and writes it back, alongside the matching change to the entry grid. Rows whose isv differs from
 * the current developer's id cannot be toggled, deleted or moved past.
 */
package kd.bos.custom.extpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.devportal.common.kingscript.TSShowFormUtil;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 通用扩展点插件参数绑定-插件绑定页面插件
 */
public class GenericExtPluginBindPlugin extends AbstractFormPlugin implements RowClickEventListener, TabSelectListener {

    /**
     * Grid whose rows mirror the cached plugin list by position; moves and deletes assume row i
     * corresponds to list element i.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String FIELD_CLASS_NAME = "classname";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_ENABLE = "enable";
    private static final String FIELD_ISV = "isv";

    /**
     * Keys of each plugin map kept in the page cache and returned on save. They differ from the
     * grid field keys above, so values are copied between the two naming schemes.
     */
    public static final String PLUGIN_FIELD_EXT_NUMBER = "ExtNumber";
    public static final String PLUGIN_FIELD_ELEMENT_KEY = "ElementKey";
    public static final String PLUGIN_FIELD_ENABLE = "Enabled";
    public static final String PLUGIN_FIELD_DESC = "Description";
    public static final String PLUGIN_FIELD_ISV = "Isv";
    public static final String PLUGIN_FIELD_CLASS_NAME = "ClassName";
    public static final String PLUGIN_FIELD_Type = "Type";
    public static final String PLUGIN_FIELD_PK_ID = "PkId";

    /**
     * Page-cache key of the JSON plugin list. afterDoOperation returns this list, so a grid change
     * that is not also written here is not handed back on save.
     */
    public static final String CURRENT_OP_PLUGIN_CACHE = "CURRENT_OP_PLUGIN_CACHE";
    /**
     * Keys read from maps returned by the script register and select forms. The class name key
     * matches PLUGIN_FIELD_CLASS_NAME, but the description comes back as ScriptName and is stored
     * under Description.
     */
    public static final String RETURN_PLUGIN_CLASS_NAME = "ClassName";
    public static final String RETURN_PLUGIN_DESCRIPTION_NAME = "ScriptName";
    public static final String MODELTYPE_GENEXTPLUGIN = "MODELTYPE_GENEXTPLUGIN";
    /**
     * Key inside the JSON held by DESC_TAG and TEMPLATE_TAG under which the markdown or template
     * text sits.
     */
    public static final String KEY_SAMPLE_TEXT = "KEY_SAMPLE_TEXT";


    // 扩展点信息页签字段
    public static final String EXT_NUMBER = "extnumber";
    public static final String EXT_NAME = "extname";
    public static final String EXT_INTERFACE = "extinterface";
    public static final String EXT_LIFE_EVENT = "extlifeevent";
    public static final String DESC_MD = "desc_md";

    // 扩展点信息
    public static final String NUMBER = "number";
    /**
     * Keys of each extension map in the allEnableGenExt parameter; getCurrentGenericExtInfo
     * matches on NUMBER.
     */
    public static final String NAME = "name";
    public static final String INTERFACE = "interface";
    public static final String LIFE_EVENT = "lifeevent";
    /**
     * These two values are JSON strings themselves, parsed again by setMarkdownText and
     * getScriptContext.
     */
    public static final String DESC_TAG = "desc_tag";
    public static final String TEMPLATE_TAG = "template_tag";


    // 控件及表单标识
    public static final String CONTROL_TAB = "tabap";
    public static final String CONTROL_DESC_PAGE = "descpage";
    public static final String CONTROL_PLUGIN_PAGE = "pluginpage";
    public static final String ADV_CON_TOOL_BAR = "advcontoolbarap";
    public static final String BOS_CUSTOM_DEV_PORTAL_PLUGIN = "bos-custom-devportal-plugin";
    public static final String IDE_REGISTER_TS_PLUGIN = "ide_register_ts_plugin";
    public static final String IDE_SELECT_TS_PLUGIN = "ide_select_ts_plugin";

    // 回调及操作标识
    public static final String OP_TYPE_ADD_TS = "OPTYPE_ADD_TS";
    public static final String OP_TYPE_EDIT_TS = "OPTYPE_EDIT_TS";
    public static final String OP_TYPE_SELECT_TS = "OPTYPE_SELECT_TS";
    /**
     * Operation keys that beforeDoOperation inspects to stop a row from swapping with another
     * developer's row.
     */
    public static final String MOVE_ENTRY_UP = "moveentryup";
    public static final String MOVE_ENTRY_DOWN = "moveentrydown";

    // 操作按钮
    public static final String BAR_MOVE_UP = "bar_moveup";
    public static final String BAR_MOVE_DOWN = "bar_movedown";
    public static final String BAR_DEL = "bar_del";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(ADV_CON_TOOL_BAR);
        EntryGrid entryGrid = getControl(ENTRY_ENTITY);
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }
        Tab tab = this.getControl(CONTROL_TAB);
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 填充扩展点信息
        this.fillDataToDescPage();

        // 填充插件信息
        List<Map<String, Object>> pluginList = this.getCurrOpExtPluginList();
        // Written even for an empty list, because later handlers such as propertyChanged and
        // deleteFocusRow read this entry back.
        this.getPageCache().put(CURRENT_OP_PLUGIN_CACHE, SerializationUtils.toJsonString(pluginList));

        if (CollectionUtils.isEmpty(pluginList)) {
            Tab tab = this.getView().getControl(CONTROL_TAB);
            // 没有插件默认打开右侧的基本信息页签
            tab.activeTab(CONTROL_DESC_PAGE);
            return;
        }
        this.fillDataToEntryEntity(pluginList);
    }

    /**
     * Parses currOpGenExtPlugin into the plugin list, or returns an empty immutable list when the
     * operation key, extension number or list string is empty. No filtering by extension number
     * happens here.
     */
    private List<Map<String, Object>> getCurrOpExtPluginList() {
        String allGenExtPluginStr = (String) this.getView().getFormShowParameter().getCustomParam("currOpGenExtPlugin");
        String currExtNumber = (String) this.getView().getFormShowParameter().getCustomParam("currExtNumber");
        String currOpKey = (String) this.getView().getFormShowParameter().getCustomParam("currOpKey");

        if (StringUtils.isEmpty(currOpKey) || StringUtils.isEmpty(currExtNumber) || StringUtils.isEmpty(allGenExtPluginStr)) {
            return Collections.emptyList();
        }
        return SerializationUtils.fromJsonStringToList(allGenExtPluginStr, Map.class);
    }

    /**
     * Copies the current extension point's number, name, interface and life event into the
     * description page. When no extension matches, every field is set to null and the markdown
     * shows empty text.
     */
    private void fillDataToDescPage() {
        Map<String, Object> genericExtInfo = this.getCurrentGenericExtInfo();
        // 扩展元素编码
        this.getModel().setValue(EXT_NUMBER, genericExtInfo.get(NUMBER));
        // 扩展元素名称
        this.getModel().setValue(EXT_NAME, genericExtInfo.get(NAME));
        // 扩展接口名
        this.getModel().setValue(EXT_INTERFACE, genericExtInfo.get(INTERFACE));
        // 所属生命周期
        this.getModel().setValue(EXT_LIFE_EVENT, genericExtInfo.get(LIFE_EVENT));
        // 扩展元素说明
        this.setMarkdownText((String) genericExtInfo.get(DESC_TAG), DESC_MD);
    }


    /**
     * Parses textJson as a map and shows its KEY_SAMPLE_TEXT entry in the Markdown control
     * mdField. Blank JSON or a missing key yields "", so the control is always overwritten rather
     * than left with earlier text.
     */
    private void setMarkdownText(String textJson, String mdField) {
        String markdownText = null;
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(textJson)) {
            Map<String, String> textContext = SerializationUtils.fromJsonString(textJson, Map.class);
            markdownText = textContext.get(KEY_SAMPLE_TEXT);
        }
        if (markdownText == null) {
            markdownText = "";
        }
        Markdown md = this.getView().getControl(mdField);
        md.setText(markdownText);
    }

    /**
     * Returns without touching the grid unless at least one element's ExtNumber equals
     * currExtNumber. String.valueOf turns a missing ExtNumber into "null", so such an element
     * never counts as a match.
     */
    private void fillDataToEntryEntity(List<Map<String, Object>> pluginList) {
        if (CollectionUtils.isEmpty(pluginList)) {
            return;
        }
        String currExtNumber = (String) this.getView().getFormShowParameter().getCustomParam("currExtNumber");
        List<Map<String, Object>> currExtPlugins = pluginList.stream().filter(Objects::nonNull)
                .filter(plugin -> kd.bos.dataentity.utils.StringUtils.equals(String.valueOf(plugin.get(PLUGIN_FIELD_EXT_NUMBER)), currExtNumber))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(currExtPlugins)) {
            return;
        }

        // Current developer id; each row's isv is compared against it.
        String currentIsv = ISVService.getISVInfo().getId();
        // 批量创建行，提高效率
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, currExtPlugins.size());
        // Init mode wraps the loading so these programmatic setValue calls are kept apart from the
        // user edits handled in propertyChanged.
        this.getModel().beginInit();
        for (int i = 0; i < currExtPlugins.size(); i++) {
            Map<String, Object> plugin = currExtPlugins.get(i);
            this.getModel().setValue(FIELD_CLASS_NAME, plugin.get(PLUGIN_FIELD_CLASS_NAME), i);
            this.getModel().setValue(FIELD_DESCRIPTION, plugin.get(PLUGIN_FIELD_DESC), i);
            this.getModel().setValue(FIELD_ENABLE, plugin.get(PLUGIN_FIELD_ENABLE), i);

            // 填充isv
            String isv = (String) plugin.get(PLUGIN_FIELD_ISV);
            this.getModel().setValue(FIELD_ISV, isv, i);

            // 只有本开发商下的控件才能设置状态
            this.getView().setEnable(kd.bos.dataentity.utils.StringUtils.equals(isv, currentIsv), i, FIELD_ENABLE);
        }
        this.getModel().endInit();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equalsIgnoreCase(operateKey)) {
            String currentOpPlugins = this.getPageCache().get(CURRENT_OP_PLUGIN_CACHE);
            Map<String, Object> extPlugin = new HashMap<>(10);
            extPlugin.put("opKey", this.getView().getFormShowParameter().getCustomParam("currOpKey"));
            extPlugin.put("extNumber", this.getView().getFormShowParameter().getCustomParam("currExtNumber"));
            if (StringUtils.isEmpty(currentOpPlugins)) {
                extPlugin.put("plugins", Collections.emptyList());
            } else {
                extPlugin.put("plugins", SerializationUtils.fromJsonStringToList(currentOpPlugins, Map.class));
            }
            this.getView().setReturnData(extPlugin);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (FIELD_ENABLE.equals(e.getProperty().getName())) {
            AbstractGrid grid = this.getView().getControl(ENTRY_ENTITY);
            int rowIndex = grid.getEntryState().getFocusRow();

            // 选中行检查
            int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
            if (rowIndex < 0 || rowIndex >= rowCount) {
                this.getView().showTipNotification(ResManager.loadKDString("当前行不存在。", "GenericExtPluginBindPlugin_0", BOS_CUSTOM_DEV_PORTAL_PLUGIN));
                return;
            }
            // Only the first change-set entry is read.
            Object newValue = e.getChangeSet()[0].getNewValue();
            DynamicObject dataEntity = e.getChangeSet()[0].getDataEntity();
            String className = (String) dataEntity.get(FIELD_CLASS_NAME);

            String currentOpPluginCache = this.getView().getPageCache().get(CURRENT_OP_PLUGIN_CACHE);
            List<Map<String, Object>> currentOpPluginList = SerializationUtils.fromJsonStringToList(currentOpPluginCache, Map.class);

            // Every cached entry with that class name gets the new Enabled value, so duplicate
            // class names stay in agreement.
            for (int i = currentOpPluginList.size() - 1; i >= 0; i--) {
                if (className.equals(currentOpPluginList.get(i).get(PLUGIN_FIELD_CLASS_NAME))) {
                    currentOpPluginList.get(i).put(PLUGIN_FIELD_ENABLE, newValue);
                }
            }
            this.getPageCache().put(CURRENT_OP_PLUGIN_CACHE, SerializationUtils.toJsonString(currentOpPluginList));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_new":
                this.openCreateTSForm();
                break;
            case "bar_select":
                this.openSelectTSForm();
                break;
            case "bar_view":
                this.viewTSForm();
                break;
            case "bar_modify":
                this.openModifyTSForm();
                break;
            case BAR_DEL:
                this.deleteFocusRow();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryUp(e);
        if (e.getRowIndexs() == null || e.getRowIndexs().length == 0 || CollectionUtils.isEmpty(e.getSteps())) {
            return;
        }
        int currRowIndex = e.getRowIndexs()[0];
        Integer moveStep = e.getSteps().get(0);
        if (currRowIndex - moveStep < 0) {
            return;
        }
        // 移动页面缓存中的数据
        this.afterMoveEntryRow(currRowIndex, -moveStep);
    }

    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryDown(e);
        if (e.getRowIndexs() == null || e.getRowIndexs().length == 0 || CollectionUtils.isEmpty(e.getSteps())) {
            return;
        }
        int currRowIndex = e.getRowIndexs()[0];
        Integer moveStep = e.getSteps().get(0);
        if (currRowIndex + moveStep >= e.getRowCount()) {
            return;
        }
        // 移动页面缓存中的数据
        this.afterMoveEntryRow(currRowIndex, moveStep);
    }

    /**
     * Exchanges the cached elements at currRowIndex and currRowIndex + moveStep. With step 2,
     * elements 1 and 3 trade places and element 2 stays put. The target is also checked against
     * the cached list size, since that can differ from the grid's row count.
     */
    private void afterMoveEntryRow(int currRowIndex, int moveStep) {
        String currentOpPluginCache = this.getPageCache().get(CURRENT_OP_PLUGIN_CACHE);
        if (StringUtils.isEmpty(currentOpPluginCache)) {
            return;
        }

        List<Map<String, Object>> currentOpPluginList = SerializationUtils.fromJsonStringToList(currentOpPluginCache, Map.class);
        if (currRowIndex + moveStep < 0 || currRowIndex + moveStep >= currentOpPluginList.size()) {
            return;
        }
        Map<String, Object> currPlugin = currentOpPluginList.get(currRowIndex);
        Map<String, Object> movePlugin = currentOpPluginList.get(currRowIndex + moveStep);
        currentOpPluginList.set(currRowIndex, movePlugin);
        currentOpPluginList.set(currRowIndex + moveStep, currPlugin);

        this.getPageCache().put(CURRENT_OP_PLUGIN_CACHE, SerializationUtils.toJsonString(currentOpPluginList));
    }

    /**
     * 删除选中行
     */
    private void deleteFocusRow() {
        // Deletes the focused row only when it belongs to the current developer, then removes one
        // cached entry with the same class name. The class name is read before deleteEntryRow,
        // because the row's values cannot be read once it is gone.
        AbstractGrid grid = this.getView().getControl(ENTRY_ENTITY);
        int rowIndex = grid.getEntryState().getFocusRow();
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        if (rowIndex >= 0 && rowIndex < rowCount) {
            String currentIsv = ISVService.getISVInfo().getId();
            String pluginIsv = (String) this.getModel().getValue(FIELD_ISV, rowIndex);
            // 校验isv, 判断是否当前开发商的插件
            if (!kd.bos.dataentity.utils.StringUtils.equals(pluginIsv, currentIsv)) {
                this.getView().showTipNotification(
                        ResManager.getKDString("GenericExtPluginBindPlugin_8", BOS_CUSTOM_DEV_PORTAL_PLUGIN));
                return;
            }

            String className = (String) this.getModel().getValue(FIELD_CLASS_NAME, rowIndex);
            this.getModel().deleteEntryRow(ENTRY_ENTITY, rowIndex);

            String currentOpPluginCache = this.getPageCache().get(CURRENT_OP_PLUGIN_CACHE);
            List<Map<String, Object>> currentOpPluginList = SerializationUtils.fromJsonStringToList(currentOpPluginCache, Map.class);

            // The search runs from the end and breaks after the first hit, so only the last entry
            // with a duplicated class name is removed.
            for (int i = currentOpPluginList.size() - 1; i >= 0; i--) {
                if (className.equals(currentOpPluginList.get(i).get(PLUGIN_FIELD_CLASS_NAME))) {
                    currentOpPluginList.remove(i);
                    break;
                }
            }
            this.getPageCache().put(CURRENT_OP_PLUGIN_CACHE, SerializationUtils.toJsonString(currentOpPluginList));
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "GenericExtPluginBindPlugin_1", BOS_CUSTOM_DEV_PORTAL_PLUGIN));
        }
    }

    /**
     * Opens the focused row's script read-only in a new window. The script is looked up in
     * ide_pluginscript by class name, and its primary key is passed as bizscriptid. No close
     * callback is set, so nothing comes back to this form. A missing script shows the same "select
     * data" tip as an empty selection.
     */
    private void viewTSForm() {
        AbstractGrid grid = this.getView().getControl(ENTRY_ENTITY);
        int rowIndex = grid.getEntryState().getFocusRow();

        // 选中行检查
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        if (rowIndex < 0 || rowIndex >= rowCount) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "GenericExtPluginBindPlugin_1", "bos-custom-devportal-plugin"));
            return;
        }
        String className = (String) this.getModel().getValue(FIELD_CLASS_NAME, rowIndex);
        DynamicObject pluginScript = queryPluginScriptByClassName(className);
        if (pluginScript == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "GenericExtPluginBindPlugin_1", "bos-custom-devportal-plugin"));
            return;
        }
        //打开查看脚本页面
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(IDE_REGISTER_TS_PLUGIN);
        parameter.setShowTitle(false);
        parameter.setShowClose(false);
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        parameter.setCustomParam("bizscriptid", pluginScript.getPkValue());
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizAppId");
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(bizAppId)) {
            String serviceAppid = TSShowFormUtil.getTSEditerServiceAppid(bizAppId, null);
            parameter.setCustomParam("ServiceAppId", serviceAppid);
        }
        parameter.setCustomParam("isOnlyViewEditor", "true");
        parameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(parameter);

    }

    /**
     * Loads only the id of the first ide_pluginscript record whose classname equals className, and
     * returns null when none match.
     */
    private DynamicObject queryPluginScriptByClassName(String className) {
        QFilter filter = new QFilter(FIELD_CLASS_NAME, "=", className);
        DynamicObject[] objs = BusinessDataServiceHelper.load("ide_pluginscript", "id", new QFilter[]{filter});
        if (objs != null && objs.length != 0) {
            return objs[0];
        }
        return null;
    }


    /**
     * Opens the focused row's script for editing in a new window. When the window closes with
     * data, OP_TYPE_EDIT_TS routes the result to afterModifyTs, which updates whichever row has
     * focus when the callback arrives.
     */
    private void openModifyTSForm() {
        AbstractGrid grid = this.getView().getControl(ENTRY_ENTITY);
        int rowIndex = grid.getEntryState().getFocusRow();

        // 选中行检查
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        if (rowIndex < 0 || rowIndex >= rowCount) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择插件。", "GenericExtPluginBindPlugin_3", "bos-custom-devportal-plugin"));
            return;
        }

        String className = (String) this.getModel().getValue(FIELD_CLASS_NAME, rowIndex);
        DynamicObject pluginScript = queryPluginScriptByClassName(className);

        if (pluginScript == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("根据脚本插件路径未能找到插件定义，可能已经被删除了。", "GenericExtPluginBindPlugin_2", "bos-custom-devportal-plugin"));
            return;
        }
        //打开修改脚本页面
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(IDE_REGISTER_TS_PLUGIN);
        parameter.setShowTitle(false);
        parameter.setShowClose(false);
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        parameter.setCloseCallBack(new CloseCallBack(this, OP_TYPE_EDIT_TS));
        parameter.setCustomParam("bizscriptid", pluginScript.getPkValue());
        String bizAppId = getBizAppId();
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(bizAppId)) {
            parameter.setCustomParam("bizappid", bizAppId);
            String serviceAppid = TSShowFormUtil.getTSEditerServiceAppid(bizAppId, null);
            parameter.setCustomParam("ServiceAppId", serviceAppid);
        }
        // 透传扩展接口
        parameter.setCustomParam("__ExtInterface__", getCurrentGenericExtInfo().get(INTERFACE));
        this.getView().showForm(parameter);
    }

    /**
     * Opens the register form to create a script for this extension point. It needs bizAppId;
     * otherwise an "app does not exist" tip is shown. The TEMPLATE_TAG text, with fences removed,
     * is passed as scriptContext. Closing with data adds a row through afterAddNewTs.
     */
    private void openCreateTSForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setShowTitle(false);
        parameter.setShowClose(false);
        parameter.setFormId(IDE_REGISTER_TS_PLUGIN);
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        parameter.setCloseCallBack(new CloseCallBack(this, OP_TYPE_ADD_TS));
        parameter.setCustomParam("modelType", MODELTYPE_GENEXTPLUGIN);
        String bizAppId = getBizAppId();
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(bizAppId)) {
            parameter.setCustomParam("bizappid", bizAppId);
            String serviceAppid = TSShowFormUtil.getTSEditerServiceAppid(bizAppId, null);
            parameter.setCustomParam("ServiceAppId", serviceAppid);

            // 获取对应当前扩展点下的自定义模板信息
            Map<String, Object> targetExt = this.getCurrentGenericExtInfo();
            // 添加自定义模板参数
            parameter.setCustomParam("customTemplateContent", String.valueOf(true));
            parameter.setCustomParam("scriptContext", this.getScriptContext(targetExt));

            // 透传扩展接口
            parameter.setCustomParam("__ExtInterface__", targetExt.get(INTERFACE));
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("应用不存在。", "GenericExtPluginBindPlugin_4", BOS_CUSTOM_DEV_PORTAL_PLUGIN));
        }
    }

    /**
     * Opens a modal selector for existing scripts with an empty initial selection, "[]". The
     * selected list returns through OP_TYPE_SELECT_TS to afterSelectTs. Like creation, it needs
     * bizAppId.
     */
    private void openSelectTSForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.getLocaleString("选择脚本", "GenericExtPluginBindPlugin_5", "bos-custom-devportal-plugin").getLocaleValue());
        parameter.setFormId(IDE_SELECT_TS_PLUGIN);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, OP_TYPE_SELECT_TS));
        parameter.setCustomParam("engineType", "1");
        parameter.setCustomParam("value", "[]");
        parameter.setCustomParam("modelType", MODELTYPE_GENEXTPLUGIN);
        String bizAppId = getBizAppId();
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(bizAppId)) {
            parameter.setCustomParam("bizappid", bizAppId);

            Map<String, Object> targetExt = this.getCurrentGenericExtInfo();
            // 透传扩展接口
            parameter.setCustomParam("__ExtInterface__", targetExt.get(INTERFACE));
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("应用不存在。", "GenericExtPluginBindPlugin_4", BOS_CUSTOM_DEV_PORTAL_PLUGIN));
        }

    }

    /**
     * Custom parameter supplied by the opener; when it is blank, create and select stop with a
     * tip, and modify and view omit the app parameters.
     */
    private String getBizAppId() {
        return (String) this.getView().getFormShowParameter().getCustomParam("bizAppId");
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        if (OP_TYPE_ADD_TS.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            Map<String, Object> plugin = (Map) closedCallBackEvent.getReturnData();
            this.afterAddNewTs(plugin);
        } else if (OP_TYPE_EDIT_TS.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            Map<String, Object> plugin = (Map) closedCallBackEvent.getReturnData();
            this.afterModifyTs(plugin);
        } else if (OP_TYPE_SELECT_TS.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            List<Map<String, Object>> plugins = (List<Map<String, Object>>) closedCallBackEvent.getReturnData();
            this.afterSelectTs(plugins);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (!(source instanceof FormOperate)) {
            return;
        }
        FormOperate op = (FormOperate) source;
        String operateKey = op.getOperateKey();
        if (operateKey == null) {
            return;
        }
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        String currentIsv = ISVService.getISVInfo().getId();
        switch (operateKey) {
            case MOVE_ENTRY_UP:
                // 上移按钮处理
                if (currentRowIndex > 0) {
                    String previousRowIsv = (String) this.getModel().getValue(FIELD_ISV, currentRowIndex - 1);
                    if (!kd.bos.dataentity.utils.StringUtils.equals(previousRowIsv, currentIsv)) {
                        this.getView().showTipNotification(
                                ResManager.getKDString("GenericExtPluginBindPlugin_6", "bos-custom-devportal-plugin"));
                        args.setCancel(true);
                    }
                }
                break;

            case MOVE_ENTRY_DOWN:
                // 下移按钮处理
                int entryRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
                if (currentRowIndex < entryRowCount - 1) {
                    String nextRowIsv = (String) this.getModel().getValue(FIELD_ISV, currentRowIndex + 1);
                    if (!kd.bos.dataentity.utils.StringUtils.equals(nextRowIsv, currentIsv)) {
                        this.getView().showTipNotification(
                                ResManager.getKDString("GenericExtPluginBindPlugin_7", "bos-custom-devportal-plugin"));
                        args.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        this.setDisableBtn(evt);
    }

    public void entryRowDoubleClick(RowClickEvent evt) {
        this.setDisableBtn(evt);
    }

    /**
     * Enables move up, move down and delete only when the clicked row's isv equals the current
     * developer id. A row value of -1 leaves the buttons as they were.
     */
    private void setDisableBtn(RowClickEvent evt) {
        int row = evt.getRow();
        if (row != -1) {
            String pluginIsv = (String) this.getModel().getValue(FIELD_ISV, row);
            String currentIsv = ISVService.getISVInfo().getId();
            this.getView().setEnable(kd.bos.dataentity.utils.StringUtils.equals(pluginIsv, currentIsv), BAR_MOVE_UP, BAR_MOVE_DOWN, BAR_DEL);
        }
    }

    /**
     * Adds each selected script whose class name is non-blank and not already present in the grid,
     * reusing afterAddNewTs for every addition. The set of existing class names is built once from
     * the grid before the loop.
     */
    private void afterSelectTs(List<Map<String, Object>> plugins) {
        if (plugins == null || plugins.isEmpty()) {
            return;
        }

        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(ENTRY_ENTITY);
        Set<String> currentTs = new HashSet<>(entryRows.size());
        for (DynamicObject row : entryRows) {
            String className = row.getString(FIELD_CLASS_NAME);
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(className)) {
                currentTs.add(className);
            }
        }

        // 将没有的脚本逐条添加到配置中
        for (Map<String, Object> plugin : plugins) {
            String className = (String) plugin.get(RETURN_PLUGIN_CLASS_NAME);
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(className) && !currentTs.contains(className)) {
                // 该扩展点下未绑定的ts脚本, 记录到扩展点配置中
                afterAddNewTs(plugin);
            }
        }
    }

    /**
     * Finds the first cached entry with the focused row's old class name, then replaces its
     * ClassName and its Description (taken from the returned ScriptName). Example: the row shows
     * "a.Old", the editor returns ClassName "a.New": the cache entry and the grid row both become
     * "a.New". If no cached entry matches, neither the cache nor the grid changes.
     */
    private void afterModifyTs(Map<String, Object> plugin) {
        AbstractGrid grid = this.getView().getControl(ENTRY_ENTITY);
        int rowIndex = grid.getEntryState().getFocusRow();
        String className = (String) this.getModel().getValue(FIELD_CLASS_NAME, rowIndex);

        String currentOpPluginCache = this.getPageCache().get(CURRENT_OP_PLUGIN_CACHE);
        List<Map<String, Object>> currentOpPluginList = SerializationUtils.fromJsonStringToList(currentOpPluginCache, Map.class);

        // 修改当前需要修改的插件
        Map<String, Object> focusPlugin = new HashMap<>(16);
        for (Map<String, Object> p : currentOpPluginList) {
            if (className.equals(p.get(PLUGIN_FIELD_CLASS_NAME))) {
                focusPlugin = p;
                break;
            }
        }
        if (focusPlugin.isEmpty()) {
            return;
        }

        // focusPlugin is the same map object held in currentOpPluginList, so serializing the list
        // below stores these edits.
        focusPlugin.put(PLUGIN_FIELD_CLASS_NAME, plugin.get(RETURN_PLUGIN_CLASS_NAME));
        focusPlugin.put(PLUGIN_FIELD_DESC, plugin.get(RETURN_PLUGIN_DESCRIPTION_NAME));
        this.getPageCache().put(CURRENT_OP_PLUGIN_CACHE, SerializationUtils.toJsonString(currentOpPluginList));

        // 更新页面
        getModel().beginInit();
        this.getModel().setValue(FIELD_CLASS_NAME, plugin.get(RETURN_PLUGIN_CLASS_NAME), rowIndex);
        this.getModel().setValue(FIELD_DESCRIPTION, plugin.get(RETURN_PLUGIN_DESCRIPTION_NAME), rowIndex);
        getModel().endInit();
        // Refreshes the grid so that the values set above are displayed.
        this.getView().updateView(ENTRY_ENTITY);

        Tab tab = this.getControl(CONTROL_TAB);
        // 绑定完插件后默认打开插件页签
        tab.activeTab(CONTROL_PLUGIN_PAGE);

    }

    /**
     * Appends a grid row with the returned class name and ScriptName, enabled and owned by the
     * current developer. It also appends a matching cache entry carrying the extension number,
     * operation key, Type and a fresh PkId. Both append at the end, keeping grid and cache indexes
     * aligned.
     */
    private void afterAddNewTs(Map<String, Object> plugin) {
        if (plugin == null) {
            return;
        }

        // Tags the returned map itself; the cache entry built below is a separate map.
        plugin.put("_Type_", "Plugin");
        String currentIsv = ISVService.getISVInfo().getId();

        int rowIndex = this.getModel().createNewEntryRow(ENTRY_ENTITY);
        getModel().beginInit();
        this.getModel().setValue(FIELD_CLASS_NAME, plugin.get(RETURN_PLUGIN_CLASS_NAME), rowIndex);
        this.getModel().setValue(FIELD_DESCRIPTION, plugin.get(RETURN_PLUGIN_DESCRIPTION_NAME), rowIndex);
        this.getModel().setValue(FIELD_ENABLE, Boolean.TRUE, rowIndex);
        this.getModel().setValue(FIELD_ISV, currentIsv, rowIndex);
        getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);

        List<Map<String, Object>> currentOpPluginList = new ArrayList<>(10);
        String currentOpPluginCache = this.getPageCache().get(CURRENT_OP_PLUGIN_CACHE);
        // With no cached list yet, a new list is started, so the first addition still works.
        if (StringUtils.isNotEmpty(currentOpPluginCache)) {
            currentOpPluginList = SerializationUtils.fromJsonStringToList(currentOpPluginCache, Map.class);
        }
        Map<String, Object> genericExtPluginMap = new HashMap<>(16);
        genericExtPluginMap.put(PLUGIN_FIELD_EXT_NUMBER, this.getView().getFormShowParameter().getCustomParam("currExtNumber"));
        genericExtPluginMap.put(PLUGIN_FIELD_ELEMENT_KEY, this.getView().getFormShowParameter().getCustomParam("currOpKey"));
        genericExtPluginMap.put(PLUGIN_FIELD_ENABLE, true);
        genericExtPluginMap.put(PLUGIN_FIELD_ISV, currentIsv);
        genericExtPluginMap.put(PLUGIN_FIELD_DESC, plugin.get(RETURN_PLUGIN_DESCRIPTION_NAME));
        genericExtPluginMap.put(PLUGIN_FIELD_CLASS_NAME, plugin.get(RETURN_PLUGIN_CLASS_NAME));
        genericExtPluginMap.put(PLUGIN_FIELD_Type, 2);
        // Each added entry gets a new string id from DB.genStringId.
        genericExtPluginMap.put(PLUGIN_FIELD_PK_ID, DB.genStringId(""));
        // 记录当前增加的插件
        currentOpPluginList.add(genericExtPluginMap);
        this.getPageCache().put(CURRENT_OP_PLUGIN_CACHE, SerializationUtils.toJsonString(currentOpPluginList));

        Tab tab = this.getControl(CONTROL_TAB);
        // 绑定完插件后默认打开插件页签
        tab.activeTab(CONTROL_PLUGIN_PAGE);
    }

    /**
     * 获取脚本模板上下文
     *
     * @param currentGenericExt 当前扩展点的扩展点信息
     * @return java.lang.String
     */
    private String getScriptContext(Map<String, Object> currentGenericExt) {
        // Parses the TEMPLATE_TAG JSON, takes its KEY_SAMPLE_TEXT entry, turns a missing entry
        // into "" and strips the surrounding code fences. A blank template returns "" at once.
        String tsSampleJson = (String) currentGenericExt.get(TEMPLATE_TAG);
        if (kd.bos.dataentity.utils.StringUtils.isBlank(tsSampleJson)) {
            return "";
        }
        // 添加自定义模板信息
        String tssampleText = null;
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(tsSampleJson)) {
            Map<String, String> tsSampleContext = SerializationUtils.fromJsonString(tsSampleJson, Map.class);
            tssampleText = tsSampleContext.get(KEY_SAMPLE_TEXT);
        }
        if (tssampleText == null) {
            tssampleText = "";
        }

        return this.removeBackticks(tssampleText);
    }

    /**
     * 去掉头部和尾部多余的 ``` 包裹着的内容
     *
     * @param input 待处理的字符串
     * @return java.lang.String
     */
    private String removeBackticks(String input) {
        // Null or empty input is returned unchanged. Only runs of backticks and whitespace are
        // removed at each end. Example: "```\ncode\n```" becomes "code", while "```ts\ncode\n```"
        // becomes "ts\ncode" because the language tag is kept.
        if (input == null || input.isEmpty()) {
            return input;
        }

        // 使用正则表达式匹配头部和尾部多余的 ``` 包裹着的内容
        return input.replaceAll("^(\\s*```+\\s*)+|(\\s*```+\\s*)+$", "");
    }

    /**
     * 获取当前扩展点的信息
     *
     * @return java.util.Map 扩展点信息
     */
    private Map<String, Object> getCurrentGenericExtInfo() {
        // Re-parses allEnableGenExt on every call and returns the entry whose number equals
        // currExtNumber. When the parameter is empty or nothing matches, it returns a new empty
        // mutable map, so callers get null from each lookup rather than a null map.
        String currExtNumber = (String) this.getView().getFormShowParameter().getCustomParam("currExtNumber");
        String allEnableGenExtStr = (String) this.getView().getFormShowParameter().getCustomParam("allEnableGenExt");
        if (StringUtils.isEmpty(allEnableGenExtStr)) {
            return new HashMap<>(16);
        }
        List<Map<String, Object>> allEnableGenExt = SerializationUtils.fromJsonStringToList(allEnableGenExtStr, Map.class);
        for (Map<String, Object> genExt : allEnableGenExt) {
            if (currExtNumber.equals(genExt.get(NUMBER))) {
                return genExt;
            }
        }
        return new HashMap<>(16);
    }

    /**
     * Shows the toolbar only on the plugin page and hides it on the description page; other tab
     * keys leave its visibility unchanged.
     */
    public void tabSelected(TabSelectEvent evt) {
        String currentTab = evt.getTabKey();
        if (CONTROL_PLUGIN_PAGE.equals(currentTab)) {
            this.getView().setVisible(true, ADV_CON_TOOL_BAR);
        } else if (CONTROL_DESC_PAGE.equals(currentTab)) {
            this.getView().setVisible(false, ADV_CON_TOOL_BAR);
        }
    }
}
