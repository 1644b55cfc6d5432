/*
 * isSearchV1 reads no setting itself: each call returns MalOrderUtil.getDefaultMalVersion() with
 * no caching.
 */
package kd.scm.malcore.util;

import kd.scm.common.util.MalOrderUtil;

/**
 * 商城配置工具类
 */
public class MalConfigUtil {

    private MalConfigUtil() {
    }

    /**
     * 是否使用新版搜索（商城搜索、同类商品、为您推荐等）：随商城参数“默认使用新版商城”（malversion）
     */
    public static boolean isSearchV1() {
        return MalOrderUtil.getDefaultMalVersion();
    }
}
