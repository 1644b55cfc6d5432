package kd.bos.login.actions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Platform stand-in (Kingdee Cosmic): the login module's JSON reader; objects read into a plain
 * type come back as {@link LinkedHashMap}s and arrays as {@link ArrayList}s.
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    /** JSON text of an object; a data object as its field values (base data as their own values). */
    public static String toJsonString(Object object) {
        return JSON.toJSONString(object instanceof DynamicObject ? values((DynamicObject) object) : object);
    }

    private static Map<String, Object> values(DynamicObject data) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (DynamicProperty property : data.getDataEntityType().getProperties()) {
            Object value = data.get(property.getName());
            if (value instanceof List) {
                List<Object> rows = new ArrayList<>();
                ((List<?>) value).forEach(row -> rows.add(row instanceof DynamicObject ? values((DynamicObject) row) : row));
                value = rows;
            }
            values.put(property.getName(), value instanceof DynamicObject ? values((DynamicObject) value) : value);
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        Object value = JSON.parse(json, Feature.OrderedField);
        return type.isInstance(plain(value)) ? (T) plain(value) : JSON.parseObject(json, type);
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), plain(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }
}
