/*
 * Manages the extension-plugin bindings of one record and saves them as soon as anything changes.
 * On load it checks the record's network lock in the modify group of bos_bizextpluginbind and
 * enables "advconap" only when no lock is held, or when this page's cache shows that this page
 * holds that same lock. A toolbar item opens a read-only script editor for the plugin class in the
 * focused entry row. Every property change, and every operation other than save that leaves the
 * model dirty, runs the save operation and refreshes the cache. Selecting a tab shows the
 * "tbplugins" toolbar only on the plugin tab.
 */
package kd.bos.custom.extpoint;

import java.io.IOException;
import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.kingscript.TSShowFormUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

//业务扩展绑定插件管理
public class SaveExtensionPluginBindPlugin extends AbstractBasePlugIn implements EntryGridBindDataListener, TabSelectListener {
    /**
     * The entry grid key serves both for the grid control and for the model row count, so the
     * focused row and the row count refer to the same entry.
     */
    private static final String ENTRY_KEY = "entryentity";
    /**
     * Resource project under which the tip strings of viewTSForm are looked up.
     */
    private static final String BOS_CUSTOM_DEVPORTAL_PLUGIN = "bos-custom-devportal-plugin";
    private static final Log LOG = LogFactory.getLog(SaveExtensionPluginBindPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations, itemClick and tabSelected would never be called.
        this.addItemClickListeners("tbplugins");
        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        //网络互斥
        try (DataMutex dataMutex = DataMutex.create()) {
            // String.valueOf turns a null pk into the text "null", so the lock lookup still runs.
            String pkId = String.valueOf(((BaseShowParameter) getView().getFormShowParameter()).getPkId());
            Map<String, String> lockInfo = dataMutex.getLockInfo(pkId, MutexHelper.getMutexGroupId("bos_bizextpluginbind", "modify"), "bos_bizextpluginbind");
            //只有修改操作没有网络锁的时候，添加按钮可编辑
            if (lockInfo == null || lockInfo.isEmpty()) {
                getView().setEnable(Boolean.TRUE, new String[]{"advconap"});
            } else {
                //网络互斥，看实体是否为网络互斥实体，如果是需要特殊处理
                getView().setEnable(Boolean.FALSE, new String[]{"advconap"});
                // These cache entries record which entity, operation and object this page itself
                // locked.
                IPageCache pageCache = getView().getService(IPageCache.class);
                String mutexEntityKey = pageCache.get("MUTEX_ENTITY_KEY");
                String mutexOperationKey = pageCache.get("MUTEX_OPER_KEY");
                String mutexObjId = pageCache.get("MUTEX_OBJ_ID");
                //只有修改操作，才能点击添加按钮
                if (StringUtils.equals(mutexEntityKey, "bos_bizextpluginbind") && StringUtils.equals(mutexOperationKey, "modify") && StringUtils.equals(mutexObjId, pkId)) {
                    getView().setEnable(Boolean.TRUE, new String[]{"advconap"});
                }
            }
        } catch (IOException exception) {
            LOG.error("get the network mutual exclusion error : ", exception);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only this item is handled here; every other item is left to the superclass.
        if ("cdpviewts".equals(evt.getItemKey())) {
            this.viewTSForm();
        }
    }

    private void viewTSForm() {
        AbstractGrid grid = this.getView().getControl(ENTRY_KEY);
        int rowIndex = grid.getEntryState().getFocusRow();
        int rowCount = this.getModel().getEntryRowCount(ENTRY_KEY);
        // A focus row outside 0 to rowCount-1 (no focus, for example) falls to the
        // SceneExtensionPlugin_2 tip.
        if (rowIndex >= 0 && rowIndex < rowCount) {
            String className = (String) getModel().getValue("pluginclass", rowIndex);
            QFilter filter = new QFilter("classname", "=", className);
            // Looks up registered scripts by the row's plugin class name, fetching only the id.
            DynamicObject[] objs = BusinessDataServiceHelper.load("ide_pluginscript", "id", new QFilter[]{filter});
            if (objs != null && objs.length != 0) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("ide_register_ts_plugin");
                parameter.setShowTitle(false);
                parameter.setShowClose(false);
                parameter.getOpenStyle().setShowType(ShowType.NewWindow);
                // When several scripts share the class name, only the first loaded one is opened.
                parameter.setCustomParam("bizscriptid", objs[0].getPkValue());
                DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizapp");
                // The app's pk is cast to String; a missing app gives an empty id, so ServiceAppId
                // is not set.
                String bizAppId = bizApp == null ? "" : (String) bizApp.getPkValue();
                if (StringUtils.isNotBlank(bizAppId)) {
                    String serviceAppid = TSShowFormUtil.getTSEditerServiceAppid(bizAppId, null);
                    parameter.setCustomParam("ServiceAppId", serviceAppid);
                }
                // The flag and the VIEW status together open the editor read-only.
                parameter.setCustomParam("isOnlyViewEditor", "true");
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            } else {
                // The class has no registered script record, so nothing is opened.
                this.getView().showTipNotification(ResManager.getKDString("SceneExtensionPlugin_3", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.getKDString("SceneExtensionPlugin_2", BOS_CUSTOM_DEVPORTAL_PLUGIN, new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // A save that reaches this callback never starts another save, even if the model stays dirty.
        boolean dataChanged = this.getModel().getDataChanged();
        if (dataChanged && !"save".equals(afterDoOperationEventArgs.getOperateKey())) {
            save();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each field change is saved at once, with no batching across changes.
        save();
    }

    private void save() {
        this.getView().invokeOperation("save");
        // Refreshes the model cache after saving, so later requests see the saved state.
        this.getView().getModel().updateCache();
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        // The plugin toolbar stays visible only while the "tb_plug" tab is selected.
        if ("tb_plug".equals(evt.getTabKey())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"tbplugins"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tbplugins"});
        }
    }
}
