package kd.scm.pur.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the purchasing (pur) micro-service {@code IPurOrderService} (another app's service,
 * reached through {@code DispatchServiceHelper.invokeBizService}): the quantities returned after
 * receipt and after stock-in for the purchase-order lines made from the given source lines, from
 * the run's entity {@code pur_order} (entry {@code materialentry}: {@code srcentryid} the source
 * line, e.g. a mall-order line; {@code sumrecretqty} returned after receipt; {@code suminstockretqty}
 * returned after stock-in).
 */
public class PurOrderService {

    private static final String SUM_REC_RET_QTY = "sumrecretqty";
    private static final String SUM_INSTOCK_RET_QTY = "suminstockretqty";

    public PurOrderService() {
        // created by the service registry
    }

    /**
     * The returned quantities of the purchase-order lines of each source line, summed; zero for a
     * source line without any.
     *
     * @param entryIds the source lines' ids
     * @return source line id → {sumrecretqty, suminstockretqty}
     */
    public Map<String, Map<String, BigDecimal>> getDataForReceiptAndReturn(Set<String> entryIds) {
        Map<String, Map<String, BigDecimal>> result = new HashMap<>();
        List<Long> ids = new ArrayList<>();
        for (String entryId : entryIds) {
            Map<String, BigDecimal> sums = new HashMap<>();
            sums.put(SUM_REC_RET_QTY, BigDecimal.ZERO);
            sums.put(SUM_INSTOCK_RET_QTY, BigDecimal.ZERO);
            result.put(entryId, sums);
            ids.add(Long.valueOf(entryId.trim()));
        }
        if (ids.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("pur_order", "materialentry.srcentryid srcentryid,"
                + "materialentry.sumrecretqty sumrecretqty,materialentry.suminstockretqty suminstockretqty",
                new QFilter("materialentry.srcentryid", "in", ids).toArray())) {
            Map<String, BigDecimal> sums = result.get(row.getString("srcentryid"));
            if (sums != null) {
                sums.merge(SUM_REC_RET_QTY, row.getBigDecimal(SUM_REC_RET_QTY), BigDecimal::add);
                sums.merge(SUM_INSTOCK_RET_QTY, row.getBigDecimal(SUM_INSTOCK_RET_QTY), BigDecimal::add);
            }
        }
        return result;
    }
}
