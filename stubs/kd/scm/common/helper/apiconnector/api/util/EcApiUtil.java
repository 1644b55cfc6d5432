package kd.scm.common.helper.apiconnector.api.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.entity.EcSearchResult;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.entity.SkuGoodsInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.JdApiUtil;

/**
 * Stand-in for the e-commerce platforms' API (outside servers reached through the API connector:
 * JD, JD 慧采, Suning and the other platforms of {@link EcPlatformEnum}). Its answers are computed
 * from the run's data: goods and stock from the e-commerce catalogue (JD's {@code jd_goods}, the
 * other platforms' {@code ec_goods} rows of {@code platform}, {@code sku}, {@code name},
 * {@code image}, {@code price}, {@code stock}, and the optional detail columns of JD's catalogue, see
 * {@link EcGroupApiUtil} and {@link JdApiUtil}); areas and delivery days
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

    /**
     * The platform's goods of a SKU, see {@link JdApiUtil#getJdProdDetail(String, boolean)}: JD ("2")
     * from its catalogue, another platform from its row of {@code ec_goods} (with the same optional
     * detail columns as JD's). Null when the platform has no such SKU.
     */
    public static GoodsInfo getGoodsDetail(String source, String sku, boolean withDetail) {
        if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source)) {
            return JdApiUtil.getJdProdDetail(sku, withDetail);
        }
        DynamicObject row = QueryServiceHelper.queryOne(EcGroupApiUtil.CATALOGUE, JdApiUtil.DETAIL_COLUMNS,
                new QFilter("platform", "=", source).and("sku", "=", sku).toArray());
        return row == null ? null : JdApiUtil.toGoodsInfo(row, withDetail);
    }

    /**
     * The sale attributes of the SKUs of the product a SKU belongs to, see {@link JdApiUtil#getJdSimilarSku(String)}:
     * JD from its catalogue, another platform from its rows of {@code ec_goods} ({@code spu}, {@code saleattrs}).
     */
    public static List<SkuGoodsInfo> getSimilarSku(String source, String sku) {
        if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source)) {
            return JdApiUtil.getJdSimilarSku(sku);
        }
        DynamicObject row = QueryServiceHelper.queryOne(EcGroupApiUtil.CATALOGUE, "sku,spu,saleattrs",
                new QFilter("platform", "=", source).and("sku", "=", sku).toArray());
        if (row == null || row.getString("spu") == null || row.getString("spu").trim().isEmpty()) {
            return new ArrayList<>();
        }
        return JdApiUtil.similarSkus(row, QueryServiceHelper.query(EcGroupApiUtil.CATALOGUE, "sku,saleattrs",
                new QFilter("platform", "=", source).and("spu", "=", row.getString("spu").trim()).toArray(), "sku"));
    }

    /**
     * The platform's no-reason return text of a SKU ("支持7天无理由退货"), "" when it has none or the
     * platform has no such SKU; see {@link JdApiUtil#getNoReasonToReturnType(String)}.
     */
    public static String getNoReasonToReturnText(String source, String sku) {
        if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source)) {
            return JdApiUtil.getNoReasonToReturnType(sku).getOrDefault(sku, "");
        }
        DynamicObject row = QueryServiceHelper.queryOne(EcGroupApiUtil.CATALOGUE, "noreasontoreturn",
                new QFilter("platform", "=", source).and("sku", "=", sku).toArray());
        return row == null ? "" : JdApiUtil.noReasonToReturnText(row.getInt("noreasontoreturn"));
    }

    /**
     * The platform's goods search: JD ("2") through {@link JdApiUtil#searchJdGoods(String, String, BigDecimal,
     * BigDecimal, String, boolean, int, int)}; another platform from its rows of {@code ec_goods}: goods whose
     * name holds every word of the keyword, of a category (when given; rows without a {@code category} have
     * none), priced from {@code minPrice} to {@code maxPrice} (each bound when given), ordered by price when
     * {@code sortField} is "price" (ascending or not; then by SKU), else by SKU. The total of the goods
     * found and one page of them (pages from 1).
     */
    public static EcSearchResult searchGoods(String platform, String keyword, String categoryNumber, BigDecimal minPrice,
            BigDecimal maxPrice, String sortField, boolean asc, int pageNo, int pageSize) {
        if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)) {
            return JdApiUtil.searchJdGoods(keyword, categoryNumber, minPrice, maxPrice, sortField, asc, pageNo, pageSize);
        }
        return JdApiUtil.searchCatalogue(EcGroupApiUtil.CATALOGUE, new QFilter("platform", "=", platform).and("sku", "is not null", null),
                keyword, categoryNumber, minPrice, maxPrice, sortField, asc, pageNo, pageSize);
    }
}
