/*
 * After-sale service types with integer codes. Return and exchange each appear more than once, in
 * the mall's codes and in JD's, so the same display name maps to different codes depending on the
 * platform.
 */
package kd.scm.common.ecapi.jd.enums;

/**
 * 售后服务类型（客户期望）：京东按其公开编码（10 退货、20 换货、30 维修），自营及其他电商平台用商城的编码
 */
public enum AfterSaleServiceTypeEnum {

    /** 退货（自营及京东以外的电商平台） */
    RETURN(1, "退货"),
    /** 换货（自营及京东以外的电商平台） */
    EXCHANGE(2, "换货"),
    /** 晨光换货 */
    CG_EXCHANGE(3, "换货"),
    /** 京东退货 */
    JD_RETURN(10, "退货"),
    /** 京东换货 */
    JD_EXCHANGE(20, "换货"),
    /** 维修（京东编码，各平台通用） */
    REPAIR(30, "维修");

    private final int val;
    private final String name;

    AfterSaleServiceTypeEnum(int val, String name) {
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
     * 按编码取服务类型
     *
     * @param val 编码
     * @return 服务类型，没有时为 null
     */
    public static AfterSaleServiceTypeEnum fromVal(int val) {
        // Matches the code exactly: 2 gives EXCHANGE and 20 gives JD_EXCHANGE. An unknown code
        // such as 0 yields null, which callers must check before calling getName.
        for (AfterSaleServiceTypeEnum type : values()) {
            if (type.val == val) {
                return type;
            }
        }
        return null;
    }
}
