/*
 * E-commerce platforms, each with a string code and a display name. fromVal resolves a code to its
 * constant, while getEnumValue accepts either a display name or a code and returns the code.
 */
package kd.scm.common.ecapi.enums;

/**
 * 电商平台
 */
public enum EcPlatformEnum {

    /** 自营 */
    ECPLATFORM_SELF("1", "自营"),
    /** 京东 */
    ECPLATFORM_JD("2", "京东"),
    /** 苏宁 */
    ECPLATFORM_SUNING("3", "苏宁"),
    /** 得力 */
    ECPLATFORM_DL("4", "得力"),
    /** 鑫方盛 */
    ECPLATFORM_XFS("5", "鑫方盛"),
    /** 西域 */
    ECPLATFORM_XY("6", "西域"),
    /** 晨光 */
    ECPLATFORM_CG("7", "晨光"),
    /** 震坤行 */
    ECPLATFORM_ZKH("8", "震坤行"),
    /** 京东慧采 */
    ECPLATFORM_JDPRO("9", "京东慧采");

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

    /**
     * 按编码取平台，没有时为 null
     */
    public static EcPlatformEnum fromVal(String val) {
        // Linear scan over all constants. Calling equals on the constant's own code means a null
        // argument does not throw; it just falls through to null.
        for (EcPlatformEnum platform : values()) {
            if (platform.val.equals(val)) {
                return platform;
            }
        }
        return null;
    }

    /**
     * 平台名称或编码对应的编码，没有时为 null
     */
    public static String getEnumValue(String nameOrVal) {
        // Each constant is tested on name and then on code. For example "京东" and "2" both return
        // "2", and any other text, or null, returns null.
        for (EcPlatformEnum platform : values()) {
            if (platform.name.equals(nameOrVal) || platform.val.equals(nameOrVal)) {
                return platform.val;
            }
        }
        return null;
    }
}
