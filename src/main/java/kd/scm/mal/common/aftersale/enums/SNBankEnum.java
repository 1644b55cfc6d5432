/*
 * Seven bank constants, each pairing a short code with a Chinese display name. No lookup by code
 * is defined here, so the constants are used directly or through values().
 */
package kd.scm.mal.common.aftersale.enums;

/**
 * 苏宁售后退款银行（货到付款现金支付的订单退款到银行卡）
 */
public enum SNBankEnum {

    /** 中国工商银行 */
    ICBC("ICBC", "中国工商银行"),
    /** 中国农业银行 */
    ABC("ABC", "中国农业银行"),
    /** 中国银行 */
    BOC("BOC", "中国银行"),
    /** 中国建设银行 */
    CCB("CCB", "中国建设银行"),
    /** 交通银行 */
    BOCOM("BOCOM", "交通银行"),
    /** 招商银行 */
    CMB("CMB", "招商银行"),
    /** 中国邮政储蓄银行 */
    PSBC("PSBC", "中国邮政储蓄银行");

    /**
     * Short bank code; name holds the Chinese display label.
     */
    private final String val;
    private final String name;

    SNBankEnum(String val, String name) {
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
