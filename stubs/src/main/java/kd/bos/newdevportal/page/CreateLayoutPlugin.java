/*
 * Stand-in for the platform's CreateLayoutPlugin, the creation of a layout of an entity: it listens
 * to the clicks of next and to the F7 of entity. next (entity or number missing: a tip) opens
 * getNextFormId() (the field pick) with the entity (the field entity's dentityid); its result comes back as layoutPageFieldSelectClose. newPCLayout and
 * newMobileLayout save the layout: a form bound to the entity (a copy of the picked template srcId
 * without its field controls, if any, else blank), holding a field control for each picked field,
 * linked to its group; then they return {bizAppId, bizPageId, bizUnitId} and close (a failed save
 * shows its error). getOriBizAppId gives the original app of an extension app.
 */
package kd.bos.newdevportal.page;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.kingscript.TSShowFormUtil;
import kd.bos.devportal.util.MetaDataUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CreateLayoutPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("next");
        BasedataEdit entity = getControl("entity");
        if (entity != null) {
            entity.addBeforeF7SelectListener(this);
        }
    }

    /** Opens the field pick of the entity, once the entity and the number are given (else a tip). */
    protected void next() {
        Object entity = getModel().getValue("entity");
        if (entity == null || StringUtils.isBlank(getModel().getValue("number"))) {
            getView().showTipNotification("请先选择实体并填写编码。");
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(getNextFormId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entityId", ((DynamicObject) entity).getString("dentityid"));
        parameter.setCloseCallBack(new CloseCallBack(this, "layoutPageFieldSelectClose"));
        getView().showForm(parameter);
    }

    /** The form that picks the layout's fields. */
    protected String getNextFormId() {
        return "bos_devpn_fieldsel";
    }

    /** The original app of an extension app (t_meta_bizapp.fmasterid), else the app itself. */
    protected String getOriBizAppId(String bizAppId) {
        return TSShowFormUtil.getTSEditerServiceAppid(bizAppId, bizAppId);
    }

    protected void newPCLayout(List<String> fieldIds, String srcId, OperateOption option, ILocaleString layoutName, String layoutNumber,
            String entityId, String bizAppId, String modelType, String bizUnitId) {
        saveLayout(fieldIds, srcId, layoutName, layoutNumber, entityId, bizAppId, modelType, bizUnitId);
    }

    protected void newMobileLayout(String bizAppId, ILocaleString layoutName, String entityId, String layoutNumber, String bizUnitId,
            List<String> fieldIds, Object mobileInfo) {
        saveLayout(fieldIds, null, layoutName, layoutNumber, entityId, bizAppId, "MobileBillFormModel", bizUnitId);
    }

    @SuppressWarnings("unchecked")
    private void saveLayout(List<String> fieldIds, String srcId, ILocaleString name, String number, String entityId, String bizAppId,
            String modelType, String bizUnitId) {
        Map<String, Object> blank = new HashMap<>();
        blank.put("bizappid", bizAppId);
        blank.put("bizunitid", bizUnitId);
        blank.put("name", name);
        blank.put("id", number);
        blank.put("modelType", modelType);
        blank.put("parentId", srcId);
        blank.put("entityId", entityId);
        blank.put("islayout", Boolean.TRUE);
        Map<String, Object> content = new MetaDataUtil().createBlankModel(blank);
        Map<String, Object> form = (Map<String, Object>) content.get("formmeta");
        form.put("EntityId", entityId);
        form.put("DevType", "0");
        form.remove("ParentId");
        form.remove("MasterId");
        form.remove("InheritPath");
        List<Map<String, Object>> items = (List<Map<String, Object>>) form.get("Items");
        items.removeIf(control -> control.containsKey("FieldId"));
        EntityMetadata entity = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        for (EntityItem<?> field : entity == null ? List.<EntityItem<?>>of() : entity.getItems()) {
            if (fieldIds.contains(field.getId())) {
                Map<String, Object> control = new LinkedHashMap<>();
                control.put("_Type_", "FieldAp");
                control.put("Id", DBServiceHelper.genStringId());
                control.put("Key", field.getKey());
                control.put("Name", field.getName() == null ? null : field.getName().getLocaleValue());
                control.put("FieldId", field.getId());
                control.put("ParentId", items.get(0).get("Id"));
                items.add(control);
            }
        }
        savePage(this, content, bizAppId, bizUnitId, "布局保存失败。");
    }

    /**
     * Host side, shared with ByPublicTemplateCreateNextPlugin: saves a new page's content (MetaDataUtil),
     * links the page to its group, returns {bizAppId, bizPageId, bizUnitId} and closes the plugin's
     * page; a failed save shows its first error (else failText) instead. The page's id, or null.
     */
    @SuppressWarnings("unchecked")
    static String savePage(AbstractFormPlugin plugin, Map<String, Object> content, String bizAppId, String bizUnitId,
            String failText) {
        Map<String, Object> result = new MetaDataUtil().save(content);
        if (Boolean.FALSE.equals(result.get("success"))) {
            List<ErrorInfo> errors = (List<ErrorInfo>) result.get("errors");
            plugin.getView().showErrorNotification(errors == null || errors.isEmpty() ? failText : errors.get(0).getError());
            return null;
        }
        String formId = (String) content.get("id");
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
        link.set("bizapp", bizAppId);
        link.set("bizunit", bizUnitId);
        link.set("form", formId);
        SaveServiceHelper.save(new DynamicObject[] {link});
        Map<String, Object> data = new HashMap<>();
        data.put("bizAppId", bizAppId);
        data.put("bizPageId", formId);
        data.put("bizUnitId", bizUnitId);
        plugin.getView().returnDataToParent(data);
        plugin.getView().close();
        return formId;
    }
}
