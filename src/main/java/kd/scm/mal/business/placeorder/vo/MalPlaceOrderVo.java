/*
 * Keys are supplier IDs as text. The LinkedHashMap keeps the order in which entries were added,
 * and that order is the grouping order. sumAmount is stored rather than summed from the entities,
 * so whoever fills the map also sets it.
 */
package kd.scm.mal.business.placeorder.vo;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.scm.mal.business.placeorder.entity.MalPlaceOrderEntity;

/**
 * 标准下单模型：按供应商分组的下单信息（次序即页面上的供应商分组次序）、应付合计、下单后是否清除购物车中的商品
 */
public class MalPlaceOrderVo {

    private LinkedHashMap<String, MalPlaceOrderEntity> supplierIdToPlaceOrderEntityMap = new LinkedHashMap<>();
    private BigDecimal sumAmount = BigDecimal.ZERO;
    private boolean clearOrderedGoodsInShopCart;

    /**
     * Declared as Map but returns the live LinkedHashMap, so puts through it keep insertion order
     * and change this object.
     */
    public Map<String, MalPlaceOrderEntity> getSupplierIdToPlaceOrderEntityMap() {
        return supplierIdToPlaceOrderEntityMap;
    }

    public void setSupplierIdToPlaceOrderEntityMap(LinkedHashMap<String, MalPlaceOrderEntity> supplierIdToPlaceOrderEntityMap) {
        // Requires a LinkedHashMap so the group order stays fixed; null becomes an empty map.
        this.supplierIdToPlaceOrderEntityMap = supplierIdToPlaceOrderEntityMap == null ? new LinkedHashMap<>() : supplierIdToPlaceOrderEntityMap;
    }

    public BigDecimal getSumAmount() {
        return sumAmount;
    }

    public void setSumAmount(BigDecimal sumAmount) {
        this.sumAmount = sumAmount;
    }

    public boolean isClearOrderedGoodsInShopCart() {
        return clearOrderedGoodsInShopCart;
    }

    public void setClearOrderedGoodsInShopCart(boolean clearOrderedGoodsInShopCart) {
        this.clearOrderedGoodsInShopCart = clearOrderedGoodsInShopCart;
    }
}
