/*
 * The two ways goods travel back for after-sale service, keyed by JD's integer codes.
 */
package kd.scm.common.ecapi.jd.enums;

/**
 * 售后取件方式（退回方式），京东的公开编码：4 上门取件、40 客户发货
 */
public enum ComponentExportEnum {

    /** 客户发货 */
    CUSTOMER_SEND(40, "客户发货"),
    /** 上门取件 */
    DOOR_TO_TAKE(4, "上门取件");

    private final int val;
    private final String name;

    ComponentExportEnum(int val, String name) {
        this.val = val;
        this.name = name;
    }

    public int getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    /**
     * 按编码取取件方式
     *
     * @param val 编码
     * @return 取件方式，没有时为 null
     */
    public static ComponentExportEnum fromVal(int val) {
        // Exact match over both constants: 4 yields DOOR_TO_TAKE, 40 yields CUSTOMER_SEND, and any
        // other value, including 0, returns null.
        for (ComponentExportEnum export : values()) {
            if (export.val == val) {
                return export;
            }
        }
        return null;
    }
}
