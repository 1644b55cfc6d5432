/*
 * Holds the single shelf status SOLD, whose stored code "B" is read back through getVal.
 */
package kd.scm.malcore.enums;

/**
 * 商品池上架状态
 */
public enum MallStatusEnum {

    /** 已上架 */
    SOLD("B");

    private final String val;

    MallStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
