/*
 * Mutable holder for one add-to-cart request, read by the cart service's batch methods.
 */
package kd.scm.mal.business.shopcart.vo;

import java.math.BigDecimal;

/**
 * 加入购物车参数：商品、商品编码、来源平台、数量
 */
public class MalAddCartParam {

    /**
     * Boxed ID that the cart service unboxes into a long, so it must be set before a batch add.
     */
    private Long goodsId;
    private String goodsNumber;
    private String platform;
    /**
     * May be null. The cart service then adds one unit, as it does for zero or negative values.
     */
    private BigDecimal qty;

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsNumber() {
        return goodsNumber;
    }

    public void setGoodsNumber(String goodsNumber) {
        this.goodsNumber = goodsNumber;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }
}
