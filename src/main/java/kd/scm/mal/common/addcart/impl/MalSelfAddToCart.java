/*
 * Adds one self-operated product to the cart through the batch helper, using a one-item id list
 * and a one-entry quantity map.
 */
package kd.scm.mal.common.addcart.impl;

import java.math.BigDecimal;
import java.util.Collections;

import kd.scm.mal.common.addcart.MalAddToCartHelper;
import kd.scm.mal.common.addcart.MalAddToCartService;

/**
 * 自营商品加入购物车
 */
public class MalSelfAddToCart implements MalAddToCartService {

    @Override
    public boolean addCart(long goodsId, BigDecimal qty) {
        // True only when the helper's returned collection is non-empty.
        return !MalAddToCartHelper.batchAddMalProdToCart(Collections.singletonList(goodsId),
                Collections.singletonMap(goodsId, qty)).isEmpty();
    }
}
