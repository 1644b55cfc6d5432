/*
 * Two JD order states as string codes with display names. No reverse lookup is provided, so
 * callers compare against getVal().
 */
package kd.scm.common.enums;

/**
 * 京东订单状态
 */
public enum JDOrderStatusEnum {

    /** 新建 */
    CREATE("1", "新建"),
    /** 已确认 */
    CONFIRM("2", "已确认");

    private final String val;
    private final String name;

    JDOrderStatusEnum(String val, String name) {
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
