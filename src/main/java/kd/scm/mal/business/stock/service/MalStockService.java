/*
 * Checks whether stock covers a requested quantity, either for a goods item or for a stock record.
 */
package kd.scm.mal.business.stock.service;

import java.math.BigDecimal;

import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalStock;

/**
 * 商城库存服务
 */
public class MalStockService {

    /**
     * 商品库存是否满足数量：无库存信息视为不满足
     */
    public boolean validGoodsStock(MalGoods malGoods, BigDecimal qty) {
        return malGoods != null && malGoods.validateStock(qty);
    }

    /**
     * 库存是否满足数量：无库存信息视为不满足
     */
    public boolean validGoodsStock(MalStock malStock, BigDecimal qty) {
        // A null record or null stock quantity fails. For example, stock 5 covers qty 5 but not
        // qty 6.
        return malStock != null && malStock.getStockQty() != null && malStock.getStockQty().compareTo(qty) >= 0;
    }
}
