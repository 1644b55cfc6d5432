/*
 * Static helper that gets the available stock of a goods id through MalProductUtil.
 */
package kd.scm.mal.formplugin.util;

import java.math.BigDecimal;

import kd.scm.mal.common.util.MalProductUtil;

/**
 * 加入购物车工具类
 */
public class MalAddToCartUtil {

    /**
     * The private constructor stops instances, since the class holds only static methods.
     */
    private MalAddToCartUtil() {
    }

    /**
     * 自营商品的可用库存，商品不存在时为 0
     */
    public static BigDecimal getAvailableqty(String goodsId) {
        return MalProductUtil.getAvailableqty(goodsId, null);
    }
}
