/*
 * Stand-in for the platform's DcJsonSerializer: metadata objects to and from their designer maps.
 * The stand-in's metadata objects are views over maps, so serializing gives a copy of the object's
 * map, and deserializing wraps a copy of the map as the class its "_Type_" names, else as the
 * first type the binder names.
 */
package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.metadata.AbstractElement;

public class DcJsonSerializer {
    private final List<IDataEntityType> types;

    public DcJsonSerializer(ListDcxmlBinder binder) {
        this.types = binder.getTypes();
    }

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    /** A deep copy of the element's map (JSON round trip, order kept). */
    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object value, Object baseEntity) {
        Object map = value instanceof AbstractElement ? ((AbstractElement) value).getMap() : value;
        return JSON.parseObject(JSON.toJSONString(map), LinkedHashMap.class, Feature.OrderedField);
    }

    @SuppressWarnings("unchecked")
    public Object deserializeFromMap(Object value, Object baseEntity) {
        Map<String, Object> map = JSON.parseObject(JSON.toJSONString(value), LinkedHashMap.class, Feature.OrderedField);
        return AbstractElement.wrap(map, types == null || types.isEmpty() ? null
            : () -> (AbstractElement) TypesContainer.createInstance(types.get(0).getName()));
    }
}
