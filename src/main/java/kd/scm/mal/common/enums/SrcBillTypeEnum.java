/*
 * Two constants whose codes are form identifiers, each with a Chinese label, and a lookup from
 * code back to the constant.
 */
package kd.scm.mal.common.enums;

/**
 * 采购计划的来源单据类型（mal_plan 分录 srcbilltype）
 */
public enum SrcBillTypeEnum {

    /** 采购申请单 */
    PM_PURAPPLYBILL("pm_purapplybill", "采购申请单"),
    /** 需求申请单 */
    PM_REQUIRAPPLYBILL("pm_requirapplybill", "需求申请单");

    private final String val;
    private final String name;

    SrcBillTypeEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    /**
     * 按单据类型标识取枚举，没有时为 null
     */
    public static SrcBillTypeEnum fromVal(String val) {
        // A linear scan over values(). A null or unknown code returns null; equals is called on
        // the constant's value, so a null argument does not throw.
        for (SrcBillTypeEnum type : values()) {
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }
}
