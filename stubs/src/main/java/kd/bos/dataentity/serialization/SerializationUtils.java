/*
 * Stand-in for the platform's SerializationUtils: JSON text to and from objects, through fastjson.
 * Maps and lists keep the order of their keys; a blank text reads as null.
 */
package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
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
