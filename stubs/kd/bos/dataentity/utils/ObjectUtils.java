package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Platform stand-in (Kingdee Cosmic): object helpers.
 */
public class ObjectUtils {

    private ObjectUtils() {
    }

    /** Null, blank text, or an empty collection, map or array. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value.getClass().isArray() && java.lang.reflect.Array.getLength(value) == 0;
    }
}
