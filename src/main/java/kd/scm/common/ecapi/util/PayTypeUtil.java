/*
 * Translates a mall payment type into a platform payment code. It uses a two-level table that the
 * static block builds once at class load. Lookup goes by platform and then by the trimmed mall
 * code.
 */
package kd.scm.common.ecapi.util;

import java.util.HashMap;
import java.util.Map;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 支付方式工具类：商城支付方式（malpaytype 的编码）对应的电商平台支付方式编码
 * <p>
 * 商城支付方式：01 在线支付、02 货到付款、03 公司转账。
 * 京东（含京东慧采）：4 在线支付、1 货到付款、5 公司转账；
 * 苏宁：01 在线支付、03 货到付款（现金）、05 公司转账。
 */
public class PayTypeUtil {

    /** 商城支付方式：在线支付 */
    private static final String MAL_ONLINE = "01";
    /** 商城支付方式：货到付款 */
    private static final String MAL_CASH_ON_DELIVERY = "02";
    /** 商城支付方式：公司转账 */
    private static final String MAL_TRANSFER = "03";

    /** 平台 → 商城支付方式编码 → 平台支付方式编码 */
    private static final Map<String, Map<String, String>> PAY_TYPES = new HashMap<>();

    static {
        // JD and JD Huicai share this one map instance, so both translate identically.
        Map<String, String> jd = new HashMap<>();
        jd.put(MAL_ONLINE, "4");
        jd.put(MAL_CASH_ON_DELIVERY, "1");
        jd.put(MAL_TRANSFER, "5");
        PAY_TYPES.put(EcPlatformEnum.ECPLATFORM_JD.getVal(), jd);
        PAY_TYPES.put(EcPlatformEnum.ECPLATFORM_JDPRO.getVal(), jd);
        Map<String, String> suning = new HashMap<>();
        suning.put(MAL_ONLINE, "01");
        suning.put(MAL_CASH_ON_DELIVERY, "03");
        suning.put(MAL_TRANSFER, "05");
        PAY_TYPES.put(EcPlatformEnum.ECPLATFORM_SUNING.getVal(), suning);
    }

    /**
     * Private constructor, because the class holds only static state and methods.
     */
    private PayTypeUtil() {
    }

    /**
     * 商城支付方式在电商平台的支付方式编码
     *
     * @param malPayType 商城支付方式编码（malpaytype.number）
     * @param platform   电商平台编码（EcPlatformEnum）
     * @return 平台支付方式编码（苏宁 03 为货到付款现金）；平台或支付方式无对应时为 null
     */
    public static String getNumber(String malPayType, String platform) {
        // A platform with no table, such as self-operated, returns null, as does a null pay type
        // or a code outside 01–03. For example getNumber(" 02 ", "3") trims to "02" and yields
        // "03".
        Map<String, String> payTypes = PAY_TYPES.get(platform);
        if (payTypes == null || malPayType == null) {
            return null;
        }
        return payTypes.get(malPayType.trim());
    }
}
