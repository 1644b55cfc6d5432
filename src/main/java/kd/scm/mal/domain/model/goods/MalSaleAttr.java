/*
 * One value of a sale attribute, the goods ids or SKUs that carry it, and a flag for whether the
 * goods on display has it.
 */
package kd.scm.mal.domain.model.goods;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 销售属性值：如颜色的“红色”，及有这个属性值的商品（自营商品为商品 ID，电商商品为 SKU）
 */
public class MalSaleAttr {

    private String saleValue;
    /**
     * Insertion-ordered set: ids keep the order they were added in, and a repeated id is stored
     * once.
     */
    private Set<Object> skuIds = new LinkedHashSet<>();
    private boolean selected;

    /** 属性值 */
    public String getSaleValue() {
        return saleValue;
    }

    public void setSaleValue(String saleValue) {
        this.saleValue = saleValue;
    }

    /** 有这个属性值的商品 */
    public Set<Object> getSkuIds() {
        // Returns the live set, so callers can add ids in place.
        return skuIds;
    }

    public void setSkuIds(Set<Object> skuIds) {
        // Copies the argument, so later changes to the caller's set are not seen here; null
        // becomes an empty set.
        this.skuIds = skuIds == null ? new LinkedHashSet<>() : new LinkedHashSet<>(skuIds);
    }

    /** 是否当前商品的属性值 */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
