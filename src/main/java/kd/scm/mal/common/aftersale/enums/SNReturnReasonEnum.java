/*
 * Six return-reason constants, each pairing a two-digit string code with a Chinese label. No
 * lookup by code is defined here.
 */
package kd.scm.mal.common.aftersale.enums;

/**
 * 苏宁售后退货原因
 */
public enum SNReturnReasonEnum {

    /** 商品质量问题 */
    QUALITY("01", "商品质量问题"),
    /** 商品与描述不符 */
    NOT_AS_DESCRIBED("02", "商品与描述不符"),
    /** 商品破损 */
    DAMAGED("03", "商品破损"),
    /** 发错货 */
    WRONG_GOODS("04", "发错货"),
    /** 少件、漏发 */
    MISSING_PARTS("05", "少件、漏发"),
    /** 不想要了 */
    NO_LONGER_WANTED("06", "不想要了");

    /**
     * The code is stored as a string, so leading zeros are kept.
     */
    private final String val;
    private final String name;

    SNReturnReasonEnum(String val, String name) {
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
