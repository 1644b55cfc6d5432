/*
 * Looks up mall delivery addresses and administrative divisions, and checks a JD order's delivery
 * address against its division. The division's full name, with "_" removed, is resolved through
 * the JD address API to province, city and county ids. Those ids, joined with "_", must prefix the
 * JD address given by the caller.
 */
package kd.scm.mal.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.jd.JdApiUtil;

/**
 * 商城收货地址工具类
 */
public class MalAddressUtil {

    /** 收货地址 */
    public static final String MAL_ADDRESS = "mal_address";
    /** 行政区划 */
    public static final String BD_ADMINDIVISION = "bd_admindivision";

    /**
     * Both address lookups select this same field list.
     */
    private static final String ADDRESS_FIELDS = "id,name,phone,email,address,wholeaddress,mapaddress,jdaddressnum";

    private MalAddressUtil() {
    }

    /**
     * 当前用户的默认收货地址（address 为行政区划 ID，jdaddressnum 为京东地址编码“省_市_县_镇”）
     *
     * @return 默认收货地址，未维护时为 null
     */
    public static DynamicObject getDefaultAddress() {
        // Filters on the current user as creator and on the default flag, and returns a single
        // row.
        QFilter filter = new QFilter("creator", "=", RequestContext.get().getCurrUserId()).and("default", "=", "1");
        return QueryServiceHelper.queryOne(MAL_ADDRESS, ADDRESS_FIELDS, filter.toArray());
    }

    /**
     * 按完整地址取收货地址（address 为行政区划 ID，mapaddress 为详细地址，name 为收货人，phone 为电话）
     *
     * @param wholeAddress 完整地址
     * @return 收货地址，地址为空或没有该地址时为 null
     */
    public static DynamicObject getAddressByWholeAddress(String wholeAddress) {
        if (StringUtils.isBlank(wholeAddress)) {
            return null;
        }
        // Matches the whole address exactly, across all users rather than only the current one.
        return QueryServiceHelper.queryOne(MAL_ADDRESS, ADDRESS_FIELDS, new QFilter("wholeaddress", "=", wholeAddress).toArray());
    }

    /**
     * 按 ID 取行政区划（fullname 为以“_”分隔的全称，level 为级次，country 为国家 ID）
     *
     * @param admindivisionId 行政区划 ID
     * @return 行政区划，ID 为空、不是数字或不存在时为 null
     */
    public static DynamicObject getAdmindivisionById(String admindivisionId) {
        // The id is trimmed before both the numeric check and the parse, so " 123 " is accepted.
        if (StringUtils.isBlank(admindivisionId) || !StringUtils.isNumeric(admindivisionId.trim())) {
            return null;
        }
        return QueryServiceHelper.queryOne(BD_ADMINDIVISION, "id,fullname,level,country",
                new QFilter("id", "=", Long.parseLong(admindivisionId.trim())).toArray());
    }

    /**
     * 校验京东订单的收货地址：行政区划在京东的地址（省_市_县）须与收货信息的京东地址一致
     *
     * @param admindivisionId 行政区划 ID
     * @param jdAddress       收货信息的京东地址（省_市_县）
     * @throws KDBizException 不一致时
     */
    public static void validateJdOrderAddress(String admindivisionId, String jdAddress) {
        DynamicObject division = getAdmindivisionById(admindivisionId);
        // A missing division or full name falls back to an empty name, which is still sent to the
        // JD lookup.
        String fullName = division == null || division.getString("fullname") == null ? "" : division.getString("fullname").replace("_", "");
        JSONObject jd = JSON.parseObject(JdApiUtil.getAddressJonString(fullName));
        // Joined as province_city_county; ids 1, 2 and 3 give "1_2_3".
        String expected = jd.getString("provinceId") + "_" + jd.getString("cityId") + "_" + jd.getString("countyId");
        // startsWith lets an address with a fourth, town part pass, so "1_2_3_4" matches "1_2_3";
        // a null address always fails.
        if (jdAddress == null || !jdAddress.startsWith(expected)) {
            throw new KDBizException(ResManager.loadKDString("收货地址与京东地址不一致，请重新维护收货地址。", "MalAddressUtil_0", "scm-mal-formplugin"));
        }
    }
}
