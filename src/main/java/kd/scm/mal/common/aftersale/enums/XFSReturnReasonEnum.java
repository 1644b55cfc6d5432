/*
 * Five return-reason constants, each pairing a one-digit string code with a Chinese label. No
 * lookup by code is defined here.
 */
package kd.scm.mal.common.aftersale.enums;

/**
 * 鑫方盛售后退货原因
 */
public enum XFSReturnReasonEnum {

    /** 质量问题 */
    QUALITY("1", "质量问题"),
    /** 规格型号不符 */
    WRONG_SPEC("2", "规格型号不符"),
    /** 运输损坏 */
    DAMAGED("3", "运输损坏"),
    /** 数量不符 */
    WRONG_QTY("4", "数量不符"),
    /** 采购计划变更 */
    PLAN_CHANGED("5", "采购计划变更");

    private final String val;
    private final String name;

    XFSReturnReasonEnum(String val, String name) {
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
