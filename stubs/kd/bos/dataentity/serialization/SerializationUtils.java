package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Platform stand-in (Kingdee Cosmic): JSON serialization of beans, maps and lists, and Java serialization as Base64.
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    /** JSON text; map keys are always text, as JSON has them. */
    public static String toJsonString(Object object) {
        return JSON.toJSONString(object, SerializerFeature.WriteNonStringKeyAsString);
    }

    /** Java serialization of the object, as Base64 text. */
    public static String serializeToBase64(Object object) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
