package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the licence check of the mall's features (the maker's licence server): it always
 * refuses; there is no licence here.
 */
public class FeatureCheckUtil {

    private FeatureCheckUtil() {
    }

    /** The own-goods mall feature: never licensed. */
    public static Map<String, Object> checkMalFeature() {
        // Always unlicensed here, unlike the real licence check.
        return refused("商城");
    }

    /** The JD mall feature: never licensed. */
    public static Map<String, Object> checkMalJdFeature() {
        return refused("京东商城");
    }

    private static Map<String, Object> refused(String feature) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("hasLicense", Boolean.FALSE);
        result.put("licenseMsg", "未获得“" + feature + "”功能的许可，请联系管理员。");
        return result;
    }
}
