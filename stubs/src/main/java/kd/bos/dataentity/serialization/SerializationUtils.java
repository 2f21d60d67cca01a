/*
 * Stand-in for the platform's SerializationUtils: JSON text to and from objects, through fastjson.
 * Maps and lists keep the order of their keys; a blank text reads as null. A data row is written as
 * its properties, a text of a data row as its current language's value.
 */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(plain(value));
    }

    /** Data rows (also inside maps and lists) as maps of their properties, their texts as strings. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return plain(((DynamicObject) value).getValues());
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(key, plain(item)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String text, Class<T> type) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        if (Map.class.isAssignableFrom(type) && type.isAssignableFrom(LinkedHashMap.class)) {
            return (T) JSON.parseObject(text, LinkedHashMap.class, Feature.OrderedField);
        }
        return JSON.parseObject(text, type, Feature.OrderedField);
    }

    /** A list of items of the type; maps, lists and plain objects come as ordered JSON structures. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String text, Class<?> type) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        if (Map.class.isAssignableFrom(type) || List.class.isAssignableFrom(type) || type == Object.class) {
            return (List<T>) JSON.parseObject(text, List.class, Feature.OrderedField);
        }
        return (List<T>) JSON.parseArray(text, type);
    }
}
