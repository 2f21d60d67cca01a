/*
 * Stand-in for the platform's OperationEditPlugin, the operation editor: here its parameter reading
 * (the operation type's parameter form holds the parameter it was opened with, custom parameter
 * "Parameter") and the serializer of refresh-field lists.
 */
package kd.bos.designer.property;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.entity.operation.NoneParameter;
import kd.bos.metadata.entity.operation.OperationParameter;
import kd.bos.metadata.entity.operation.PushAndSaveParameter;
import kd.bos.metadata.form.rule.FieldId;

public class OperationEditPlugin {

    /**
     * The parameter of an operation of that type, read from its parameter form: a
     * PushAndSaveParameter for "pushandsave", a NoneParameter when the form holds none.
     */
    @SuppressWarnings("unchecked")
    public static OperationParameter createOperationParameter(String opType, IFormView view) {
        Object parameter = view == null ? null : view.getFormShowParameter().getCustomParam("Parameter");
        if (!(parameter instanceof Map)) {
            return new NoneParameter();
        }
        Map<String, Object> map = new LinkedHashMap<>((Map<String, Object>) parameter);
        return AbstractElement.as(map, "pushandsave".equalsIgnoreCase(opType) ? PushAndSaveParameter::new : OperationParameter::new, null);
    }

    /** A list of field references, serialized as its "Items". */
    public static class FieldIdListSerializer extends AbstractElement {

        public void setItems(List<FieldId> items) {
            List<FieldId> list = list("Items", FieldId::new);
            list.clear();
            list.addAll(items);
        }
    }
}
