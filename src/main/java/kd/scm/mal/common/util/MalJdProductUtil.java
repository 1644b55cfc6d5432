/*
 * Small JD product helpers, most of which hand off to JdApiUtil or MalProductUtil. The
 * default-address helper cuts the stored JD address code down to province_city_county. The state
 * check asks the JD detail API about each SKU in turn.
 */
package kd.scm.mal.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.jd.JdApiUtil;

/**
 * 京东商品工具类
 */
public class MalJdProductUtil {

    private MalJdProductUtil() {
    }

    /**
     * 商品详情（旧版）的京东商品信息：页面传来的商品信息 JSON
     */
    public static GoodsInfo getJdProdInfo4Detail(String productJson) {
        // Deserialises the page's JSON straight into GoodsInfo, without any JD call.
        return SerializationUtils.fromJsonString(productJson, GoodsInfo.class);
    }

    /**
     * 京东商品保存到商城（同步为商城商品），已保存的更新
     *
     * @param skus  SKU
     * @param names SKU → 名称
     * @param imgs  SKU → 图片
     */
    public static void saveJdGoods(List<String> skus, Map<String, String> names, Map<String, String> imgs) {
        MalProductUtil.saveJdGoods(skus, names, imgs);
    }

    /**
     * 当前用户默认收货地址的京东地址（省_市_县），键 receiptjdadress；没有默认地址时为空
     */
    public static Map<String, String> getDefualtReciept() {
        // Returns an empty map, not null, when there is no default address or its JD code is
        // blank.
        Map<String, String> receipt = new HashMap<>(1);
        DynamicObject address = MalAddressUtil.getDefaultAddress();
        String jdAddress = address == null ? null : address.getString("jdaddressnum");
        if (StringUtils.isNotBlank(jdAddress)) {
            // Drops the last "_" segment, so "1_2_3_4" becomes "1_2_3"; a code without "_" is kept
            // whole.
            receipt.put("receiptjdadress", jdAddress.contains("_") ? jdAddress.substring(0, jdAddress.lastIndexOf('_')) : jdAddress);
        }
        return receipt;
    }

    /**
     * 京东已下架（京东已没有该商品）的 SKU
     */
    public static List<String> checkJdSkuStates(List<String> skus) {
        List<String> offSkus = new ArrayList<>();
        for (String sku : skus) {
            // Sends one detail request per SKU, so the cost grows with the list; a null detail
            // counts the SKU as off the shelf.
            if (JdApiUtil.getJdProdDetail(sku, false) == null) {
                offSkus.add(sku);
            }
        }
        return offSkus;
    }

    /**
     * 京东接口的访问令牌
     */
    public static String getAccessToken() {
        return JdApiUtil.getAccessToken();
    }

    /**
     * 收货信息，见 {@link MalProductUtil#getRecieptInfo(String)}
     */
    public static Map<String, String> getRecieptInfo(String receiptId) {
        return MalProductUtil.getRecieptInfo(receiptId);
    }
}
