/*
 * Reads stock for a batch of goods by loading them through MalGoods.batchInstance with the flags
 * true and false. It keeps only each goods id and its stock quantity. Instances come only from the
 * two static factories, and both return a map keyed by goods id.
 */
package kd.scm.mal.domain.model.goods;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品库存：库存数量（自营为可用量，电商为平台库存），无库存信息时为 null
 */
public class MalStock {

    private final Long goodsId;
    private final BigDecimal stockQty;

    /**
     * Private, so callers go through the batch factories.
     */
    private MalStock(Long goodsId, BigDecimal stockQty) {
        this.goodsId = goodsId;
        this.stockQty = stockQty;
    }

    /**
     * 批量取商品库存
     *
     * @return 商品 ID → 库存
     */
    public static Map<Long, MalStock> batchInstanceOfGoodsInitParam(List<MalMatGoodsInitParam> params) {
        Map<Long, MalStock> stocks = new LinkedHashMap<>();
        // The LinkedHashMap keeps the order in which batchInstance yields goods; a null stock
        // quantity is stored as null.
        MalGoods.batchInstance(params, true, false).forEach((goodsId, goods) -> stocks.put(goodsId, new MalStock(goodsId, goods.getStockQty())));
        return stocks;
    }

    /**
     * 批量取商品库存，参数的键不用
     *
     * @return 商品 ID → 库存
     */
    public static Map<Long, MalStock> batchInstanceOfGoodsInitParam(Map<?, MalMatGoodsInitParam> params) {
        // The map keys are dropped; the values go to the list overload in the map's iteration
        // order.
        return batchInstanceOfGoodsInitParam(new ArrayList<>(params.values()));
    }

    public Long getGoodsId() {
        return goodsId;
    }

    public BigDecimal getStockQty() {
        return stockQty;
    }
}
