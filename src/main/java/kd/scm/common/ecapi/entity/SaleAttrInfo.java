/*
 * One value of a sales attribute, together with the SKUs that carry that value.
 */
package kd.scm.common.ecapi.entity;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 电商商品销售属性值：属性值及具有该值的 SKU
 */
public class SaleAttrInfo {

    /** 属性值，如“黑色” */
    private String saleValue;
    /** 具有该属性值的 SKU */
    private Set<Object> skuIds = new LinkedHashSet<>();

    public String getSaleValue() {
        return saleValue;
    }

    public void setSaleValue(String saleValue) {
        this.saleValue = saleValue;
    }

    /**
     * Insertion-ordered (LinkedHashSet) and returned directly, so SKUs come back in the order
     * added. Adding to the returned set changes this object, and setSkuIds stores whatever it
     * receives, null included.
     */
    public Set<Object> getSkuIds() {
        return skuIds;
    }

    public void setSkuIds(Set<Object> skuIds) {
        this.skuIds = skuIds;
    }
}
