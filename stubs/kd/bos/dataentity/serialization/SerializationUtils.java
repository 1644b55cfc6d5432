package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/**
 * Platform stand-in (Kingdee Cosmic): JSON serialization of beans, maps and lists.
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
