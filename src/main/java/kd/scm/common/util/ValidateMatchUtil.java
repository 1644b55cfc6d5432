/*
 * Checks user input against fixed regular expressions after trimming it. A null input always
 * fails.
 */
package kd.scm.common.util;

import java.util.regex.Pattern;

/**
 * 输入校验工具类
 */
public class ValidateMatchUtil {

    /**
     * Digits are required on both sides of a dot: "+3.5" and "-2" pass, while ".5" and "5." fail.
     */
    private static final Pattern DOUBLE = Pattern.compile("[-+]?\\d+(\\.\\d+)?");

    /** 固定电话：区号（0 开头 3～4 位）、可带“-”、号码 7～8 位，可带“-”分机号 */
    private static final Pattern TEL = Pattern.compile("0\\d{2,3}-?\\d{7,8}(-\\d{1,6})?");

    /** 邮政编码：6 位数字 */
    private static final Pattern POSTCODE = Pattern.compile("\\d{6}");

    /** 电子邮箱 */
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");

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
        // Only a leading minus is rejected, so "0" and "+0" pass and "-0" fails.
        return isDouble(text) && !text.trim().startsWith("-");
    }

    /**
     * 是否为固定电话号码，如 010-12345678、0755-1234567-123
     */
    public static boolean isTel(String text) {
        return text != null && TEL.matcher(text.trim()).matches();
    }

    /**
     * 是否为邮政编码（6 位数字）
     */
    public static boolean isPostcode(String text) {
        return text != null && POSTCODE.matcher(text.trim()).matches();
    }

    /**
     * 是否为电子邮箱地址
     */
    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text.trim()).matches();
    }
}
