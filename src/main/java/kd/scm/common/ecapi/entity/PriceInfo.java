package kd.scm.common.ecapi.entity;

import java.math.BigDecimal;

/**
 * 电商商品价格：展示价（含税）
 */
public class PriceInfo {

    private BigDecimal showprice;

    public BigDecimal getShowprice() {
        return showprice;
    }

    public void setShowprice(BigDecimal showprice) {
        this.showprice = showprice;
    }
}
