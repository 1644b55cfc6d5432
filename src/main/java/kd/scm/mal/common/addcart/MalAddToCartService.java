package kd.scm.mal.common.addcart;

import java.math.BigDecimal;

/**
 * 加入购物车服务（按商品来源实现）
 */
public interface MalAddToCartService {

    /**
     * 商品按数量加入当前用户的购物车：已在购物车中则累加数量（数量可为负，用于改小数量）
     *
     * @param goodsId 商品 ID
     * @param qty 加入的数量
     * @return 是否加入成功
     */
    boolean addCart(long goodsId, BigDecimal qty);
}
