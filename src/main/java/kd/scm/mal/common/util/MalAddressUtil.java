package kd.scm.mal.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商城收货地址工具类
 */
public class MalAddressUtil {

    /** 收货地址 */
    public static final String MAL_ADDRESS = "mal_address";
    /** 行政区划 */
    public static final String BD_ADMINDIVISION = "bd_admindivision";

    private static final String ADDRESS_FIELDS = "id,name,phone,email,address,wholeaddress,mapaddress,jdaddressnum";

    private MalAddressUtil() {
    }

    /**
     * 当前用户的默认收货地址（address 为行政区划 ID，jdaddressnum 为京东地址编码“省_市_县_镇”）
     *
     * @return 默认收货地址，未维护时为 null
     */
    public static DynamicObject getDefaultAddress() {
        QFilter filter = new QFilter("creator", "=", RequestContext.get().getCurrUserId()).and("default", "=", "1");
        return QueryServiceHelper.queryOne(MAL_ADDRESS, ADDRESS_FIELDS, filter.toArray());
    }

    /**
     * 按 ID 取行政区划（fullname 为以“_”分隔的全称，level 为级次，country 为国家 ID）
     *
     * @param admindivisionId 行政区划 ID
     * @return 行政区划，ID 为空、不是数字或不存在时为 null
     */
    public static DynamicObject getAdmindivisionById(String admindivisionId) {
        if (StringUtils.isBlank(admindivisionId) || !StringUtils.isNumeric(admindivisionId.trim())) {
            return null;
        }
        return QueryServiceHelper.queryOne(BD_ADMINDIVISION, "id,fullname,level,country",
                new QFilter("id", "=", Long.parseLong(admindivisionId.trim())).toArray());
    }
}
