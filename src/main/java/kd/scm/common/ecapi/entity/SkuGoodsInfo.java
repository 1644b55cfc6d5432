/*
 * One sales-attribute dimension of a family of similar goods. It holds a dimension number, an
 * attribute name and a list of SaleAttrInfo values, each of which lists the SKUs that have that
 * value.
 */
package kd.scm.common.ecapi.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 电商同类商品的一个销售属性维度（京东等）：维度序号、属性名称及各属性值
 */
public class SkuGoodsInfo {

    /** 维度序号，从 1 开始 */
    private Integer dim;
    /** 属性名称，如“颜色” */
    private String saleName;
    /** 属性值 */
    private List<SaleAttrInfo> saleAttrList = new ArrayList<>();

    public Integer getDim() {
        return dim;
    }

    public void setDim(Integer dim) {
        this.dim = dim;
    }

    public String getSaleName() {
        return saleName;
    }

    public void setSaleName(String saleName) {
        this.saleName = saleName;
    }

    public List<SaleAttrInfo> getSaleAttrList() {
        return saleAttrList;
    }

    /**
     * Stores the list as given, null included, replacing the empty list the field starts with.
     */
    public void setSaleAttrList(List<SaleAttrInfo> saleAttrList) {
        this.saleAttrList = saleAttrList;
    }
}
