/*
 * Price quote for an e-commerce goods item as five independent BigDecimal values. Nothing here
 * derives one value from another, so a mapper must set each. Unset values stay null, and callers
 * doing arithmetic must check them first.
 */
package kd.scm.common.ecapi.entity;

import java.math.BigDecimal;

/**
 * 电商商品价格：展示价、裸价、含税价、税率、税额
 */
public class PriceInfo {

    private BigDecimal showprice;
    private BigDecimal price;
    private BigDecimal taxPrice;
    private BigDecimal taxRate;
    private BigDecimal tax;

    public BigDecimal getShowprice() {
        return showprice;
    }

    public void setShowprice(BigDecimal showprice) {
        this.showprice = showprice;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public void setTaxPrice(BigDecimal taxPrice) {
        this.taxPrice = taxPrice;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }
}
