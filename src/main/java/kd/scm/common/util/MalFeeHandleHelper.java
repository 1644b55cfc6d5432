/*
 * Works out mall freight for each supplier and spreads it over the order rows. A supplier's
 * freight rule (mal_freight) is looked up by its numeric supplier id. calDynamicObjectFee groups
 * the entryentity rows by supplier and sums their goodamount. It charges the rule's freight when
 * that sum is below the free-freight threshold, splits the freight over the rows into avgfreight,
 * and then writes the header totals. calAvgFreight4Jd only splits a header freight that is already
 * set. checkGoodsSellArea compares a delivery address with each supplier's sell areas and returns
 * the goods numbers that cannot be sold there.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商城运费处理：供应商的运费规则（mal_freight：满多少包邮、运费）、可售区域（mal_sellarea：供应商只售这些行政区划），
 * 及下单页（分录 entryentity 的 supplier、goods、goodamount、avgfreight，表头 freight、totalamount、totalpayamount、sumamount）的运费与合计
 */
public class MalFeeHandleHelper {

    private MalFeeHandleHelper() {
    }

    /**
     * 供应商满多少包邮，没有运费规则时为 0
     */
    public static BigDecimal getFreightFree(String addressId, String supplierId) {
        DynamicObject rule = freightRule(supplierId);
        return rule == null ? BigDecimal.ZERO : rule.getBigDecimal("freefreight");
    }

    /**
     * 供应商该商品金额的运费：不满包邮金额时收规则的运费，没有运费规则时为 0
     */
    public static BigDecimal getFreight(String supplierId, BigDecimal amount) {
        DynamicObject rule = freightRule(supplierId);
        // Example with threshold 99 and rule freight 10: an amount of 80 gives 10, and an amount
        // of 99 or more gives 0. A supplier without a rule always gives 0.
        return rule != null && amount.compareTo(rule.getBigDecimal("freefreight")) < 0 ? rule.getBigDecimal("freight") : BigDecimal.ZERO;
    }

    private static DynamicObject freightRule(String supplierId) {
        // A supplier id that fails the numeric check yields no rule, so that supplier is charged
        // no freight.
        return StringUtils.isNumeric(supplierId) ? QueryServiceHelper.queryOne("mal_freight", "freefreight,freight",
                new QFilter("supplier", "=", Long.valueOf(supplierId)).toArray()) : null;
    }

    /**
     * 自营商品的运费：各供应商的商品金额不满包邮金额时收其运费，运费按金额分摊到分录，并算出合计
     */
    public static void calDynamicObjectFee(DynamicObject form, String addressId, boolean force) {
        BigDecimal totalFreight = BigDecimal.ZERO;
        // LinkedHashMap keeps suppliers in the order of their first row, so freight is worked out
        // and added up in row order.
        Map<String, List<DynamicObject>> rowsBySupplier = new LinkedHashMap<>();
        for (DynamicObject row : form.getDynamicObjectCollection("entryentity")) {
            rowsBySupplier.computeIfAbsent(row.getString("supplier"), key -> new ArrayList<>()).add(row);
        }
        for (Map.Entry<String, List<DynamicObject>> supplierRows : rowsBySupplier.entrySet()) {
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject row : supplierRows.getValue()) {
                amount = amount.add(row.getBigDecimal("goodamount"));
            }
            // The threshold is tested against the supplier's total rather than each row: two rows
            // of 60 with threshold 99 add up to 120 and ship free.
            BigDecimal freight = getFreight(supplierRows.getKey(), amount);
            spread(supplierRows.getValue(), freight, amount);
            totalFreight = totalFreight.add(freight);
        }
        // Runs only after every supplier is done, so the header receives the freight summed over
        // all suppliers.
        setTotals(form, totalFreight);
    }

    /**
     * 京东运费（表头 freight）按金额分摊到分录
     */
    public static void calAvgFreight4Jd(DynamicObject form) {
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject row : form.getDynamicObjectCollection("entryentity")) {
            amount = amount.add(row.getBigDecimal("goodamount"));
        }
        // The header freight must be set before this call. Each row's share comes from its
        // goodamount against the goodamount of all rows together.
        spread(form.getDynamicObjectCollection("entryentity"), form.getBigDecimal("freight"), amount);
    }

    private static void spread(List<DynamicObject> rows, BigDecimal freight, BigDecimal amount) {
        for (DynamicObject row : rows) {
            // Each row gets freight × goodamount / amount, rounded to 2 places half-up: freight 10
            // over rows of 30 and 50 gives 3.75 and 6.25. Rows are rounded one by one, so three
            // rows of 1 with freight 10 each get 3.33. When amount is zero every row gets 0, which
            // also avoids dividing by zero.
            row.set("avgfreight", amount.signum() == 0 ? BigDecimal.ZERO
                    : freight.multiply(row.getBigDecimal("goodamount")).divide(amount, 2, RoundingMode.HALF_UP));
        }
    }

    private static void setTotals(DynamicObject form, BigDecimal freight) {
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject row : form.getDynamicObjectCollection("entryentity")) {
            amount = amount.add(row.getBigDecimal("goodamount"));
        }
        form.set("freight", freight);
        // The goods total is summed again from all rows. totalpayamount and sumamount both hold
        // that total plus freight.
        form.set("totalamount", amount);
        form.set("totalpayamount", amount.add(freight));
        form.set("sumamount", amount.add(freight));
    }

    /**
     * 各供应商的商品
     *
     * @return 供应商 ID → 商品 ID
     */
    public static Map<String, List<String>> getSupGoodsGroupMap(DynamicObject form) {
        Map<String, List<String>> goodsBySupplier = new LinkedHashMap<>();
        for (DynamicObject row : form.getDynamicObjectCollection("entryentity")) {
            // Duplicates are kept: a goods id on two rows of the same supplier appears twice in
            // that supplier's list.
            goodsBySupplier.computeIfAbsent(row.getString("supplier"), key -> new ArrayList<>()).add(row.getString("goods"));
        }
        return goodsBySupplier;
    }

    /**
     * 收货地不在其供应商可售区域内的商品编码（供应商没有设可售区域时都可售）
     */
    public static Collection<String> checkGoodsSellArea(String addressId, Map<String, List<String>> supGoodsMap) {
        List<String> unsellable = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : supGoodsMap.entrySet()) {
            // Keys that are not numeric ids are skipped, so their goods are never reported as
            // unsellable.
            if (!StringUtils.isNumeric(entry.getKey())) {
                continue;
            }
            List<DynamicObject> areas = QueryServiceHelper.query("mal_sellarea", "admindivision",
                    new QFilter("supplier", "=", Long.valueOf(entry.getKey())).toArray());
            // An empty area list means the supplier sells everywhere. Otherwise addressId must
            // equal one admindivision value exactly as text.
            boolean sellable = areas.isEmpty() || areas.stream().anyMatch(area -> area.getString("admindivision").equals(addressId));
            if (!sellable) {
                // Goods ids must be numeric. They are looked up in pbd_goods, and the goods
                // numbers are returned rather than the ids.
                for (DynamicObject goods : QueryServiceHelper.query("pbd_goods", "number", new QFilter("id", "in",
                        entry.getValue().stream().map(Long::valueOf).toArray()).toArray())) {
                    unsellable.add(goods.getString("number"));
                }
            }
        }
        return unsellable;
    }
}
