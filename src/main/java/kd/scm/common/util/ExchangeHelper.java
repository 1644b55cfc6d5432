/*
 * Looks up a currency exchange rate in bd_exrate.
 */
package kd.scm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 汇率工具类
 */
public class ExchangeHelper {

    private ExchangeHelper() {
    }

    /**
     * 原币到目标币的汇率（汇率表 bd_exrate）：币别相同时为 1，没有维护时为 null
     *
     * @param targetCurr 目标币别
     * @param srcCurr    原币别
     * @param orgId      组织（汇率表不分组织）
     */
    public static BigDecimal getExChangeRateByOrg(Long targetCurr, long srcCurr, Long orgId) {
        // targetCurr is unboxed for the comparison, which is why it is null-checked first; equal
        // currencies return 1 without running a query.
        if (targetCurr != null && targetCurr == srcCurr) {
            return BigDecimal.ONE;
        }
        // The source currency is filtered as orgcurrency and the target as currency; a null target
        // skips the shortcut above and the query runs.
        DynamicObject rate = QueryServiceHelper.queryOne("bd_exrate", "excval",
                new QFilter("orgcurrency", "=", srcCurr).and("currency", "=", targetCurr).toArray());
        // When no row is found the result is null, not 0 or 1, so callers must handle null.
        return rate == null ? null : rate.getBigDecimal("excval");
    }
}
