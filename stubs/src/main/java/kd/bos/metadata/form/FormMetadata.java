/*
 * Stand-in for the platform's FormMetadata: a form's layout metadata, a view over the designer's
 * "formmeta" map: its Items are the controls (the first is the root FormAp), EntityId names the
 * entity metadata it binds; when the form was read together with its entity (the designer's
 * content), that entity metadata is kept beside it.
 */
package kd.bos.metadata.form;

import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata extends AbstractMetadata {
    private EntityMetadata entityMetadata;

    public FormMetadata(Map<String, Object> map) {
        super(map);
    }

    @Override
    public List<ControlAp<?>> getItems() {
        return new AbstractElement.ElementList<>(map, "Items", ControlAp::new);
    }

    /** The root control: the first item, a FormAp whatever its type. */
    @SuppressWarnings("unchecked")
    public FormAp<?> getRootAp() {
        List<Map<String, Object>> items = (List<Map<String, Object>>) map.get("Items");
        if (items == null || items.isEmpty()) {
            return null;
        }
        AbstractElement root = AbstractElement.wrap(items.get(0), FormAp::new);
        return AbstractElement.as(items.get(0), root instanceof FormAp ? () -> root : FormAp::new, items);
    }

    public String getEntityId() {
        return str("EntityId");
    }

    public void setEntityId(String entityId) {
        map.put("EntityId", entityId);
    }

    /** The business object the form was made from (kept as SrcBizObjId). */
    public void setSrcBizObjId(String srcBizObjId) {
        map.put("SrcBizObjId", srcBizObjId);
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }
}
