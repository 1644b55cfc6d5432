/*
 * Converts an administrative division into an e-commerce platform address code. It reads the
 * division's full name from bd_admindivision and asks the platform for matching level codes. It
 * then joins the leading levels that were found with dots.
 */
package kd.scm.common.ecapi.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;

/**
 * 电商地址工具类：行政区划对应的电商平台地址编码
 */
public class AddressUtil {

    /** 行政区划 */
    private static final String BD_ADMINDIVISION = "bd_admindivision";

    /**
     * Private constructor, because the class holds only static methods.
     */
    private AddressUtil() {
    }

    /**
     * 行政区划在电商平台的地址长编码：按行政区划全称（fullname，以“_”分隔）向电商平台查询地址，
     * 得到“省.市.县”的平台地址编码；平台查不到的级次及其下级不计入
     *
     * @param divisionId 行政区划 ID
     * @param platform   电商平台编码（EcPlatformEnum）
     * @return 地址长编码，如“19.1607.3155”；行政区划不存在或平台查不到省时为空串
     */
    public static String getLongNumber(Long divisionId, String platform) {
        // Null and 0 both mean no division, and both return an empty string without querying.
        if (divisionId == null || divisionId == 0L) {
            return "";
        }
        DynamicObject division = QueryServiceHelper.queryOne(BD_ADMINDIVISION, "id,fullname",
                new QFilter("id", "=", divisionId).toArray());
        String fullName = division == null ? null : division.getString("fullname");
        if (fullName == null || fullName.trim().isEmpty()) {
            return "";
        }
        // 平台地址编码“省_市_县_镇”，未找到的级次为 0
        String ecAddress = String.valueOf(EcApiUtil.getJdMaddress(fullName.replace("_", ""), platform));
        StringBuilder longNumber = new StringBuilder();
        // Stops at the first empty or "0" level, so levels after a missing one are dropped. For
        // example "19_1607_0_0" gives "19.1607" and "0_5_6_7" gives "".
        for (String code : ecAddress.split("_")) {
            if (code.trim().isEmpty() || "0".equals(code.trim())) {
                break;
            }
            if (longNumber.length() > 0) {
                longNumber.append('.');
            }
            longNumber.append(code.trim());
        }
        return longNumber.toString();
    }
}
