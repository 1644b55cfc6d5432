/*
 * One characteristic value of a Suning goods item and the single SKU it maps to; unlike
 * SaleAttrInfo, each value holds one SKU rather than a set.
 */
package kd.scm.common.ecapi.entity;

/**
 * 苏宁商品特征值：特征值名称及对应的 SKU
 */
public class SnCharacterInfo {

    /** 特征值名称 */
    private String characterValueName;
    /** 对应的 SKU */
    private String skuId;

    public String getCharacterValueName() {
        return characterValueName;
    }

    public void setCharacterValueName(String characterValueName) {
        this.characterValueName = characterValueName;
    }

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }
}
