package kd.scm.common.util.mal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 商城订单工具类
 */
public class MalNewOrderUtils {

    private MalNewOrderUtils() {
    }

    /**
     * 是否物料类（商品）业务类型：行须按商品采购，不必录物料
     */
    public static boolean checkIsGoodsBizType(DynamicObject bizType) {
        return bizType != null && bizType.getBoolean("isgoods");
    }
}
