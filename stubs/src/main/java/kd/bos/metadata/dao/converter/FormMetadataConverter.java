/*
 * Stand-in for the platform's FormMetadataConverter: a form's designer map into a FormMetadata;
 * given the designer's content (formmeta and entitymeta), the entity metadata comes with it.
 */
package kd.bos.metadata.dao.converter;

import java.util.Map;

import kd.bos.designer.dao.DesignerData;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.FormMetadata;

public class FormMetadataConverter implements IMetadataConverter {

    @Override
    public AbstractMetadata convertTo(Map<String, Object> metadata) {
        if (metadata.containsKey("formmeta")) {
            return new DesignerData().convertTo(metadata, null);
        }
        return new FormMetadata(metadata);
    }
}
