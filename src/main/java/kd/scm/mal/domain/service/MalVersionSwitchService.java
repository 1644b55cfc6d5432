/*
 * Maps each page to its old or new form key. Every getter passes the old key to formKey, which
 * reads the mall version setting on each call.
 */
package kd.scm.mal.domain.service;

import kd.scm.common.util.MalOrderUtil;

/**
 * 商城版本切换：按商城参数“默认使用新版商城”（malversion）给出新旧版商城的页面
 */
public class MalVersionSwitchService {

    private static final String V1 = "_v1";

    /**
     * 选品（搜索选商品）页面：旧版 mal_pickgoods，新版 mal_pickgoods_v1
     */
    public String getMalPickGoodsKey() {
        return formKey("mal_pickgoods");
    }

    /**
     * 添加比价商品页面：旧版 mal_addcomparegoods，新版 mal_addcomparegoods_v1
     */
    public String getMalAddCompareGoodsKey() {
        return formKey("mal_addcomparegoods");
    }

    /**
     * 商城搜索页面：旧版 mal_newsearch，新版 mal_newsearch_v1
     */
    public String getMalNewSearchKey() {
        return formKey("mal_newsearch");
    }

    /**
     * 为您推荐页面：旧版 mal_recommendedgoods，新版 mal_recommendedgoods_v1
     */
    public String getMalRecommendedGoodsKey() {
        return formKey("mal_recommendedgoods");
    }

    private static String formKey(String oldKey) {
        // When the setting is true, "mal_newsearch" becomes "mal_newsearch_v1". Otherwise the old
        // key is returned unchanged.
        return MalOrderUtil.getDefaultMalVersion() ? oldKey + V1 : oldKey;
    }
}
