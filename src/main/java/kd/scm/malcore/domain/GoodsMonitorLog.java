/*
 * Immutable record of one monitoring hit: the goods number, the control type and detail text. The
 * control type is meant to be CONTROL_DISABLE or CONTROL_NOTIFY, but the constructor accepts any
 * string.
 */
package kd.scm.malcore.domain;

/**
 * 商品监控日志：商品超出企业规定的监控阈值的记录，控制方式为禁止下单或提醒
 */
public class GoodsMonitorLog {

    /** 控制方式：禁止下单 */
    public static final String CONTROL_DISABLE = "1";
    /** 控制方式：提醒 */
    public static final String CONTROL_NOTIFY = "2";

    private final String goodsNumber;
    private final String controlType;
    private final String detail;

    public GoodsMonitorLog(String goodsNumber, String controlType, String detail) {
        this.goodsNumber = goodsNumber;
        this.controlType = controlType;
        this.detail = detail;
    }

    public String getGoodsNumber() {
        return goodsNumber;
    }

    public String getControlType() {
        return controlType;
    }

    public String getDetail() {
        return detail;
    }
}
