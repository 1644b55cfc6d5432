/*
 * Logistics progress codes B to G, in partial/full pairs for shipping, receiving and stock-in,
 * with letters rising as goods move on; there is no lookup from code.
 */
package kd.scm.common.enums;

/**
 * 物流状态（采购订单的物流状态，商城订单分录的 erplogstatus）
 */
public enum LogisticsStatusEnum {

    /** 部分发货 */
    PARTOUTSTOCK("B", "部分发货"),
    /** 全部发货 */
    ALLOUTSTOCK("C", "全部发货"),
    /** 部分收货 */
    PARTRECIPT("D", "部分收货"),
    /** 全部收货 */
    ALLRECIPT("E", "全部收货"),
    /** 部分入库 */
    PARTINSTOCK("F", "部分入库"),
    /** 全部入库 */
    ALLINSTOCK("G", "全部入库");

    private final String val;
    private final String name;

    LogisticsStatusEnum(String val, String name) {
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
