package kd.scm.common.ecapi.enums;

/**
 * 电商平台
 */
public enum EcPlatformEnum {

    /** 自营 */
    ECPLATFORM_SELF("1", "自营"),
    /** 京东 */
    ECPLATFORM_JD("2", "京东");

    private final String val;
    private final String name;

    EcPlatformEnum(String val, String name) {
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
