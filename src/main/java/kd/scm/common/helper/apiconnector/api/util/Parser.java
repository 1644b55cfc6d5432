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
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }
}
