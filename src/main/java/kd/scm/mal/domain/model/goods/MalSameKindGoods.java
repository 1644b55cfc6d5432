/*
 * Plain mutable bean for one same-kind goods entry shown next to a product; the only guarded field
 * is price, which never reads as null.
 */
package kd.scm.mal.domain.model.goods;

import java.math.BigDecimal;

/**
 * 同款商品（按同款规则找到的其他商品）：商品、来源、编码、名称、含税单价、计量单位名称、供应商名称
 */
public class MalSameKindGoods {

    /**
     * Boxed id, so it stays null until set.
     */
    private Long goodsId;
    private String source;
    private String number;
    private String name;
    /**
     * Starts at zero so getPrice returns a number even if no price was ever set.
     */
    private BigDecimal price = BigDecimal.ZERO;
    private String unitName;
    private String supplierName;

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    /** 来源（电商平台编码） */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** 含税单价 */
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        // Null becomes zero, so a missing price and a real zero price look the same to readers of
        // getPrice.
        this.price = price == null ? BigDecimal.ZERO : price;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }
}
