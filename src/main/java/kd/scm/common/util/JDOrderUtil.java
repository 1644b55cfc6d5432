/*
 * Stores the result of placing a JD order as a new mal_jdparentorder record. The record holds the
 * JD order id read from the response and the whole response text, and it is saved in one call.
 */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.entity.PriceInfo;

/**
 * 京东订单工具类
 */
public class JDOrderUtil {

    private JDOrderUtil() {
    }

    /**
     * 记下京东父订单（mal_jdparentorder）：京东的下单结果
     *
     * @param skuIdMap SKU → 商城商品
     * @param priceMap SKU → 下单价格
     * @param qtyMap   SKU → 数量
     * @param json     京东下单接口的返回
     */
    public static void saveJdParentOrder(Map<String, String> skuIdMap, Map<String, PriceInfo> priceMap, Map<String, Integer> qtyMap, String json) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mal_jdparentorder");
        // json must be a JSON object whose "result" object carries "jdOrderId"; that value becomes
        // jdorderid.
        order.set("jdorderid", com.alibaba.fastjson.JSON.parseObject(json).getJSONObject("result").getString("jdOrderId"));
        order.set("content", json);
        SaveServiceHelper.save(new DynamicObject[]{order});
    }
}
