/*
 * Stand-in for the platform's DesignerData: the designer's data. The designer's content holds the
 * metadata maps of the page ("formmeta", "entitymeta", and in formmeta's root "ListMeta",
 * "MobMeta", "MobListMeta"); convertTo gives the metadata viewing those maps (a FormMetadata with
 * its EntityMetadata beside it, or an EntityMetadata). getDesignerMeatadata turns the rows that
 * MetadataDao.loadDesignerMetadata gives into DesignFormMeta and DesignEntityMeta.
 */
package kd.bos.designer.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.FormMetadata;

public class DesignerData {

    @SuppressWarnings("unchecked")
    public List<AbstractDesignMeta> getDesignerMeatadata(Map<String, Object> designerMetadata) {
        List<AbstractDesignMeta> metas = new ArrayList<>();
        if (designerMetadata.get("formmeta") instanceof Map) {
            metas.add(new DesignFormMeta((Map<String, Object>) designerMetadata.get("formmeta")));
        }
        if (designerMetadata.get("entitymeta") instanceof Map) {
            metas.add(new DesignEntityMeta((Map<String, Object>) designerMetadata.get("entitymeta")));
        }
        return metas;
    }

    @SuppressWarnings("unchecked")
    public AbstractMetadata convertTo(Map<String, Object> content, String modelType) {
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        Map<String, Object> entityMeta = (Map<String, Object>) content.get("entitymeta");
        EntityMetadata entityMetadata = entityMeta == null ? null : new EntityMetadata(entityMeta);
        if (formMeta == null) {
            return entityMetadata;
        }
        FormMetadata formMetadata = new FormMetadata(formMeta);
        formMetadata.setEntityMetadata(entityMetadata);
        return formMetadata;
    }
}
