package kd.bos.orm.util;

import java.util.Collection;

/**
 * Platform stand-in (Kingdee Cosmic): collection helpers of the ORM.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
