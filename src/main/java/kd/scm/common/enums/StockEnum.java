/*
 * Stock availability as string codes, "1" in stock and "0" out of stock, each with a display name.
 */
package kd.scm.common.enums;

/**
 * 库存状态
 */
public enum StockEnum {

    /** 有货 */
    SALE("1", "有货"),
    /** 无货 */
    SOLDOUT("0", "无货");

    private final String val;
    private final String name;

    StockEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }
}
