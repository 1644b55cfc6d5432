package kd.scm.mal.business.shopcart.service;

import java.math.BigDecimal;
import java.util.List;

import kd.scm.mal.business.shopcart.vo.MalAddCartParam;

/**
 * 购物车服务
 */
public interface MalShopCartService {

    /**
     * 商品按数量加入当前用户的购物车（当前组织），已在购物车中则累加数量；不能加入时抛出业务异常（提示原因）
     *
     * @param goodsId 商品 ID
     * @param source 商品来源
     * @param qty 数量
     */
    void addToCart(long goodsId, String source, BigDecimal qty);

    /**
     * 商品批量加入当前用户的购物车；有商品不能加入时抛出业务异常（提示原因）
     */
    void batchAddToCart(List<MalAddCartParam> params);
}
