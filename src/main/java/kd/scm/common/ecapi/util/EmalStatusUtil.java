/*
 * Lookup table from e-commerce status codes to display names, keyed first by category (order
 * status or invoice status) and then by platform. The static block fills the table once at class
 * load. The lookup resolves a code by category, then platform, falling back to the
 * platform-independent "*" entry, and returns the code itself when nothing matches. Both public
 * methods delegate to that one lookup.
 */
package kd.scm.common.ecapi.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 电商状态工具类：电商平台的订单状态、开票状态编码对应的名称
 */
public class EmalStatusUtil {

    /** 类别：订单状态 */
    private static final String TYPE_ORDER_STATUS = "1";

    /** 类别：开票状态 */
    private static final String TYPE_INVOICE_STATE = "3";

    /** 各平台通用的编码表所用的平台键 */
    private static final String ALL_PLATFORM = "*";

    /** 类别 → 平台 → 编码 → 名称 */
    private static final Map<String, Map<String, Map<String, String>>> STATUS = new HashMap<>();

    static {
        // 京东、京东慧采的订单状态（jdchildorderstatus）
        Map<String, String> jd = table("1", "新单", "2", "等待支付", "3", "等待支付确认", "4", "延迟付款确认",
                "5", "订单暂停", "6", "店长最终审核", "7", "等待打印", "8", "等待出库", "9", "等待打包",
                "10", "等待发货", "11", "自提途中", "12", "上门提货", "13", "自提退货", "14", "确认自提",
                "16", "等待确认收货", "17", "配送退货", "18", "货到付款确认", "19", "已完成", "21", "收款确认",
                "22", "锁定", "29", "等待三方出库", "30", "等待三方发货", "31", "等待三方发货完成");
        // JD and JD Huicai share one map instance, so a change made through either platform's
        // entry shows up in both.
        put(TYPE_ORDER_STATUS, EcPlatformEnum.ECPLATFORM_JD.getVal(), jd);
        put(TYPE_ORDER_STATUS, EcPlatformEnum.ECPLATFORM_JDPRO.getVal(), jd);
        // 苏宁（suborderstate/orderstate，4 可收货）
        put(TYPE_ORDER_STATUS, EcPlatformEnum.ECPLATFORM_SUNING.getVal(), table("1", "已下单", "2", "已出库",
                "3", "已发货", "4", "已妥投", "5", "已拒收", "6", "已取消"));
        // 得力（state，4 可收货）
        put(TYPE_ORDER_STATUS, EcPlatformEnum.ECPLATFORM_DL.getVal(), table("1", "已下单", "2", "已确认",
                "3", "已发货", "4", "已签收", "5", "已取消"));
        // 鑫方盛（state，60、70、80 可收货）
        put(TYPE_ORDER_STATUS, EcPlatformEnum.ECPLATFORM_XFS.getVal(), table("10", "待确认", "20", "已确认",
                "30", "备货中", "40", "已出库", "50", "配送中", "60", "已送达", "70", "已签收", "80", "已完成",
                "90", "已取消"));
        // 西域（orderstate）
        put(TYPE_ORDER_STATUS, EcPlatformEnum.ECPLATFORM_XY.getVal(), table("1", "已下单", "2", "已审核",
                "3", "已发货", "4", "已完成", "5", "已取消"));
        // 晨光、震坤行（state，1 可收货）
        Map<String, String> delivery = table("0", "新建", "1", "妥投", "2", "拒收");
        // The two delivery-state platforms likewise share one map instance.
        put(TYPE_ORDER_STATUS, EcPlatformEnum.ECPLATFORM_CG.getVal(), delivery);
        put(TYPE_ORDER_STATUS, EcPlatformEnum.ECPLATFORM_ZKH.getVal(), delivery);
        // 开票状态（invoicestate），各平台相同
        put(TYPE_INVOICE_STATE, ALL_PLATFORM, table("0", "未开票", "1", "开票中", "2", "已开票", "3", "开票失败"));
    }

    /**
     * Private constructor, because the class holds only static state and methods.
     */
    private EmalStatusUtil() {
    }

    /**
     * 电商状态编码的名称
     *
     * @param code     状态编码
     * @param type     类别：1 订单状态，3 开票状态
     * @param platform 电商平台编码（EcPlatformEnum）
     * @return 名称；编码表中没有时为编码本身
     */
    public static String getEmalStatusName(String code, String type, String platform) {
        // Passes through to nameOf, so a null code returns null and an unknown code returns
        // itself.
        return nameOf(code, type, platform);
    }

    /**
     * 按编码取名称，同 {@link #getEmalStatusName(String, String, String)}
     *
     * @param number   编码
     * @param type     类别：1 订单状态，3 开票状态
     * @param platform 电商平台编码（EcPlatformEnum）
     */
    public static String getCqNameByCqNumber(String number, String type, String platform) {
        // Same lookup as getEmalStatusName, so the two methods always agree.
        return nameOf(number, type, platform);
    }

    private static String nameOf(String code, String type, String platform) {
        // A null code returns null here rather than reaching the trim in the lookup below.
        if (code == null) {
            return null;
        }
        // An unknown category, such as "2", returns the code unchanged.
        Map<String, Map<String, String>> byPlatform = STATUS.get(type);
        if (byPlatform == null) {
            return code;
        }
        // Tries the platform's own table first. For invoice status no platform has its own entry,
        // so every platform reaches "*". For example code "2" with type "3" and platform "2" gives
        // "已开票".
        Map<String, String> names = byPlatform.get(platform);
        if (names == null) {
            names = byPlatform.get(ALL_PLATFORM);
        }
        // The code is trimmed only for the lookup, so on a miss the caller gets its original,
        // untrimmed code back. For example type "1", platform "3" and code " 4 " gives "已妥投",
        // while code "99" gives "99".
        String name = names == null ? null : names.get(code.trim());
        return name == null ? code : name;
    }

    private static void put(String type, String platform, Map<String, String> names) {
        // Creates the category map on first use. A second put for the same type and platform
        // replaces the earlier table.
        STATUS.computeIfAbsent(type, key -> new HashMap<>()).put(platform, names);
    }

    private static Map<String, String> table(String... codeNames) {
        Map<String, String> names = new LinkedHashMap<>();
        // Reads code/name pairs, and the i + 1 < length bound drops a trailing unpaired argument
        // instead of throwing. With 6 arguments i takes 0, 2 and 4. The LinkedHashMap keeps the
        // declared order.
        for (int i = 0; i + 1 < codeNames.length; i += 2) {
            names.put(codeNames[i], codeNames[i + 1]);
        }
        return names;
    }
}
