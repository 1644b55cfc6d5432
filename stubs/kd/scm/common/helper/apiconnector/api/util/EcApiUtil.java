package kd.scm.common.helper.apiconnector.api.util;

import java.math.BigDecimal;
import java.util.Collections;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.JdApiUtil;

/**
 * Stand-in for the e-commerce platforms' API (outside servers reached through the API connector:
 * JD, JD 慧采, Suning and the other platforms of {@link EcPlatformEnum}). Its answers are computed
 * from the run's data: goods and stock from the e-commerce catalogue (JD's {@code jd_goods}, the
 * other platforms' {@code ec_goods} rows of {@code platform}, {@code sku}, {@code name},
 * {@code image}, {@code price}, {@code stock}, see {@link EcGroupApiUtil}); areas and delivery days
 * from JD's areas {@code jd_area} (see {@link JdApiUtil}), which JD and JD 慧采 share; a platform's
 * goods class standard from the goods of that platform in the mall.
 */
public class EcApiUtil {

    private EcApiUtil() {
    }

    /**
     * The goods class standard of a platform: the standard of the classes its goods in the mall are
     * filed under ({@code pbd_goods} of that source → {@code mdr_goodsclass.standard}); "0" when none.
     */
    public static String getStandard(String source) {
        QFilter filter = new QFilter("source", "=", source).and("category", "is not null", null);
        for (DynamicObject goods : QueryServiceHelper.query("pbd_goods", "category.standard standard", filter.toArray())) {
            if (goods.getLong("standard") != 0L) {
                return goods.getString("standard");
            }
        }
        return "0";
    }

    /**
     * JD's (and JD 慧采's) area code of a full address name: "province_city_county_town" of the
     * JD area ids, see {@link JdApiUtil#getAddressJonString(String)}.
     */
    public static Object getJdMaddress(String addrName, String source) {
        JSONObject address = JSONObject.parseObject(JdApiUtil.getAddressJonString(addrName));
        return address.getString("provinceId") + "_" + address.getString("cityId") + "_"
                + address.getString("countyId") + "_" + address.getString("townId");
    }

    /**
     * The platform's delivery promise for a SKU to an area code "province_city_county_town": none ("")
     * when the platform has no such SKU or it is out of stock, see {@link JdApiUtil#promiseTips(BigDecimal, String...)}.
     */
    public static Object getJdPromiseTips(String sku, String maddress, String source) {
        BigDecimal stock = EcGroupApiUtil.catalogueStock(source, Collections.singletonList(sku)).get(sku);
        return stock == null ? "" : JdApiUtil.promiseTips(stock, maddress == null ? new String[0] : maddress.split("_"));
    }
}
