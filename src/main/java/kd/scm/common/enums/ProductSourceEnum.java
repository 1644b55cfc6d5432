/*
 * Goods source codes with display names; "1" and "2" match the self-operated and JD codes in
 * EcPlatformEnum.
 */
package kd.scm.common.enums;

/**
 * 商品来源
 */
public enum ProductSourceEnum {

    /** 自营商城 */
    PRODUCTSOURCE_SELF("1", "自营"),
    /** 京东商城 */
    PRODUCTSOURCE_JD("2", "京东");

    private final String val;
    private final String name;

    ProductSourceEnum(String val, String name) {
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
