/*
 * Reads e-commerce admission rows to give a per-platform SKU limit for each opened platform.
 */
package kd.scm.mal.domain.model.ecadmit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 电商准入（pmm_ecadmit）
 */
public class MalEcAdmit {

    /** 准入状态：已开通 */
    private static final String OPENED = "2";

    private MalEcAdmit() {
    }

    /**
     * 已开通电商每次下单最多的商品（SKU）个数，未限制的不在其中
     *
     * @return 电商平台 → 个数
     */
    public static Map<String, Integer> getEcSkuLimitNum() {
        Map<String, Integer> limits = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("pmm_ecadmit", "platform,skulimitnum",
                new QFilter("openstatus", "=", OPENED).toArray())) {
            // A limit of zero or less counts as no limit and is left out; if a platform has
            // several opened rows, the last one read wins.
            if (row.getInt("skulimitnum") > 0) {
                limits.put(row.getString("platform"), row.getInt("skulimitnum"));
            }
        }
        return limits;
    }
}
