/*
 * Two constants for the bizflow parameter, each pairing a one-digit string code with a Chinese
 * label. No lookup by code is defined here.
 */
package kd.scm.mal.common.enums;

/**
 * 商城下单后的业务流程（商城参数 bizflow）
 */
public enum MalBizflowParamEnum {

    /** 生成采购申请 */
    ERP_PURREQUEST("1", "生成采购申请"),
    /** 生成采购订单 */
    ERP_PURORDER("2", "生成采购订单");

    private final String val;
    private final String name;

    MalBizflowParamEnum(String val, String name) {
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
