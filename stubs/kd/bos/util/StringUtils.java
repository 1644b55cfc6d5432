package kd.bos.util;

/**
 * Platform stand-in (Kingdee Cosmic): string helpers of kd.bos.util.
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
