package kd.scm.common.util;

import java.util.regex.Pattern;

/**
 * 输入校验工具类
 */
public class ValidateMatchUtil {

    private static final Pattern DOUBLE = Pattern.compile("[-+]?\\d+(\\.\\d+)?");

    private ValidateMatchUtil() {
    }

    /**
     * 是否为数字（可带小数）
     */
    public static boolean isDouble(String text) {
        return text != null && DOUBLE.matcher(text.trim()).matches();
    }

    /**
     * 是否为非负数
     */
    public static boolean isPositiveNumber(String text) {
        return isDouble(text) && !text.trim().startsWith("-");
    }
}
