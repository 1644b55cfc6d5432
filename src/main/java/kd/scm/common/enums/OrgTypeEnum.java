/*
 * Organisation function codes held as two-digit strings with display names. Compare them with
 * getVal() as text, since "05" does not equal "5".
 */
package kd.scm.common.enums;

/**
 * 组织职能
 */
public enum OrgTypeEnum {

    /** 行政 */
    ADMINISTRATIVE("01", "行政"),
    /** 采购 */
    PURCHASE("02", "采购"),
    /** 库存 */
    INVENTORY("05", "库存"),
    /** 核算 */
    ACCOUNTING("10", "核算");

    private final String val;
    private final String name;

    OrgTypeEnum(String val, String name) {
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
