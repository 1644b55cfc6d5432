/*
 * Confirmation states A to D with display names. No lookup from code is given, so comparisons go
 * through getVal().
 */
package kd.scm.common.enums;

/**
 * 售后申请（退货申请单）的确认状态 cfmstatus：电商平台处理售后的进度
 */
public enum ReturnStatusEnum {

    /** 待确认 */
    TO_BE_CONFIRM("A", "待确认"),
    /** 已确认 */
    CONFIRMED("B", "已确认"),
    /** 已取消 */
    CANCEL("C", "已取消"),
    /** 已完结 */
    FINISH("D", "已完结");

    private final String val;
    private final String name;

    ReturnStatusEnum(String val, String name) {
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
