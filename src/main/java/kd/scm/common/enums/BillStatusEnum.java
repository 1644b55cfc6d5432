/*
 * Bill status as single-letter string codes with display names. There is no reverse lookup, so
 * callers compare against getVal().
 */
package kd.scm.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {

    /** 暂存 */
    SAVE("A", "暂存"),
    /** 已提交 */
    SUBMIT("B", "已提交"),
    /** 已审核 */
    AUDIT("C", "已审核"),
    /** 已取消 */
    CANCELED("F", "已取消");

    private final String val;
    private final String name;

    BillStatusEnum(String val, String name) {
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
