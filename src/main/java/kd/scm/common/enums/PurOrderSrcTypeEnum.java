/*
 * Source type of a purchase order raised from the mall; its codes "1" and "2" match the
 * self-operated and JD codes in EcPlatformEnum.
 */
package kd.scm.common.enums;

/**
 * 采购订单来源类型（商城下单生成的采购订单）
 */
public enum PurOrderSrcTypeEnum {

    /** 商城自营 */
    PUR_ORDER_SRC_TYPE_SELF("1", "商城自营"),
    /** 京东 */
    PUR_ORDER_SRC_TYPE_JD("2", "京东");

    private final String val;
    private final String name;

    PurOrderSrcTypeEnum(String val, String name) {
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
