package kd.bos.entity.plugin.support.util;

import java.util.Collection;

/**
 * Platform stand-in (Kingdee Cosmic): collection helpers of the plug-in support package.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
