/*
 * Checks order quantities against the quantity still open on each source entry, using the plan
 * rows of mal_plan for one source bill type. getInstance builds a service per bill type, and
 * checkMaxPurchaseQty runs one query per entry.
 */
package kd.scm.mal.domain.service;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 最大可采购数量：来源申请单分录剩余的可采购数量（计划行 mal_plan 的数量减已下单数量）
 */
public class MalMaxPurchaseQtyService {

    private final String srcBillType;

    private MalMaxPurchaseQtyService(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    /**
     * 来源单据类型的服务，没有来源单据类型时为 null
     */
    public static MalMaxPurchaseQtyService getInstance(String srcBillType) {
        // A null or empty bill type gives null, so callers must check the result before use.
        return srcBillType == null || srcBillType.isEmpty() ? null : new MalMaxPurchaseQtyService(srcBillType);
    }

    /**
     * 下单数量超出剩余可采购数量的来源分录
     *
     * @param srcEntryIdQty 来源分录 → 下单数量
     * @return 来源分录 → 剩余可采购数量（只含超出的）
     */
    public Map<String, BigDecimal> checkMaxPurchaseQty(Map<String, BigDecimal> srcEntryIdQty) {
        Map<String, BigDecimal> exceeded = new LinkedHashMap<>();
        // The map must not be null.
        for (Map.Entry<String, BigDecimal> entry : srcEntryIdQty.entrySet()) {
            DynamicObject plan = QueryServiceHelper.queryOne("mal_plan", "entryentity.qty qty,entryentity.orderedqty orderedqty",
                    new QFilter("entryentity.srcentryid", "=", entry.getKey()).and("entryentity.srcbilltype", "=", srcBillType).toArray());
            // Entries with no plan row are not checked and never reported.
            if (plan != null) {
                // For example, plan qty 10 with ordered 7 leaves 3. Ordering 5 reports the entry
                // with 3, while ordering 3 is within the limit.
                BigDecimal remaining = plan.getBigDecimal("qty").subtract(plan.getBigDecimal("orderedqty"));
                if (entry.getValue().compareTo(remaining) > 0) {
                    exceeded.put(entry.getKey(), remaining);
                }
            }
        }
        return exceeded;
    }
}
