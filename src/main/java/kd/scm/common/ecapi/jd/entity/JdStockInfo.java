/*
 * Stock of one JD SKU: the remaining quantity plus a state description. remainNum is a primitive
 * int, so a quantity that was never set reads as 0, the same as none left.
 */
package kd.scm.common.ecapi.jd.entity;

/**
 * 京东商品库存
 */
public class JdStockInfo {

    private String skuId;
    /** 剩余数量 */
    private int remainNum;
    /** 库存状态描述，如“有货”“无货” */
    private String desc;

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public int getRemainNum() {
        return remainNum;
    }

    public void setRemainNum(int remainNum) {
        this.remainNum = remainNum;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
