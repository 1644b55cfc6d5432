/*
 * Groups the values of one sale-attribute dimension of same-kind goods under that dimension's
 * number and name.
 */
package kd.scm.mal.domain.model.goods;

import java.util.ArrayList;
import java.util.List;

/**
 * 同款商品的一个销售属性维度：第几维、属性名（如颜色）及各属性值
 */
public class MalSimilarGoods {

    private int dim;
    private String saleName;
    /**
     * Never null: it starts empty, and the setter turns null into an empty list.
     */
    private List<MalSaleAttr> malSaleAttrs = new ArrayList<>();

    /** 维度，从 1 起 */
    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    /** 属性名 */
    public String getSaleName() {
        return saleName;
    }

    public void setSaleName(String saleName) {
        this.saleName = saleName;
    }

    /** 属性值 */
    public List<MalSaleAttr> getMalSaleAttrs() {
        return malSaleAttrs;
    }

    public void setMalSaleAttrs(List<MalSaleAttr> malSaleAttrs) {
        // The setter copies the list, but the getter returns the live list, so callers can append
        // values in place.
        this.malSaleAttrs = malSaleAttrs == null ? new ArrayList<>() : new ArrayList<>(malSaleAttrs);
    }
}
