/*
 * Static helpers that turn values returned by an interface into text, and text into booleans.
 */
package kd.scm.common.helper.apiconnector.api.util;

import java.math.BigDecimal;

/**
 * 电商接口取值工具类：接口返回的值转为文本
 */
public class Parser {

    private Parser() {
    }

    /**
     * 值转为文本：空值为 null，数值不带科学计数法
     */
    public static String toString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            // toPlainString renders 1E+3 as "1000" instead of the exponent form that toString
            // gives.
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    /**
     * 文本转为布尔值："true"（不分大小写）与 "1" 为真，其余与 null 为假
     */
    public static boolean toBoolean(String value) {
        // Boolean.parseBoolean already gives false for null, so no null check is needed; "yes" and
        // "0" both give false.
        return "1".equals(value) || Boolean.parseBoolean(value);
    }
}
