/*
 * Status of a bill entry line as single-letter codes with display names; there is no lookup from
 * code, so callers compare against getVal().
 */
package kd.scm.common.enums;

/**
 * 单据分录状态
 */
public enum BillEntryStatusEnum {

    /** 正常 */
    COMMON("A", "正常"),
    /** 关闭 */
    CLOSED("B", "关闭");

    private final String val;
    private final String name;

    BillEntryStatusEnum(String val, String name) {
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
