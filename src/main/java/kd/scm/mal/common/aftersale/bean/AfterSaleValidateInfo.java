/*
 * Mutable holder for an after-sale check: getters return the live map and list, so callers fill
 * them in place. The map keeps insertion order.
 */
package kd.scm.mal.common.aftersale.bean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 申请售后的校验结果：可申请售后的分录（按订单分组）及不能申请的原因
 */
public class AfterSaleValidateInfo {

    /** 商城订单 ID → 可申请售后的分录 ID，次序同所选分录 */
    private final Map<String, List<String>> malOrderIdEntryIdsMap = new LinkedHashMap<>();
    /** 不能申请售后的原因 */
    private final List<String> errorInfos = new ArrayList<>();

    public Map<String, List<String>> getMalOrderIdEntryIdsMap() {
        return malOrderIdEntryIdsMap;
    }

    public List<String> getErrorInfos() {
        return errorInfos;
    }
}
