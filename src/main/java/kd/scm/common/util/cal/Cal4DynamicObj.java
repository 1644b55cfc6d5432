/*
 * Recomputes the tax figures of a bill from each entry row's taxprice, qty and taxrate. The
 * results are written back into the rows, and the totals go into the header. calByQty and
 * reCalBill both run the same full pass through calByTaxAmount. Fields the bill lacks are skipped
 * through setIfPresent.
 */
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据金额计算：按含税单价、数量与税率（%）算出分录的价税合计、单价、金额、税额，及表头的合计
 */
public class Cal4DynamicObj {

    private static final BigDecimal HUNDRED = new BigDecimal("100");

    private Cal4DynamicObj() {
    }

    /**
     * 以价税合计为准计算
     */
    public static void calByTaxAmount(DynamicObject bill, String entryKey) {
        BigDecimal sumTaxAmount = BigDecimal.ZERO;
        BigDecimal sumAmount = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            // Converts the percentage to a fraction at 6 places: 13 becomes 0.130000.
            BigDecimal rate = row.getBigDecimal("taxrate").divide(HUNDRED, 6, RoundingMode.HALF_UP);
            BigDecimal taxAmount = row.getBigDecimal("taxprice").multiply(row.getBigDecimal("qty")).setScale(2, RoundingMode.HALF_UP);
            // Example: taxprice 11.30, qty 2 and taxrate 13 give taxamount 22.60, amount 22.60 /
            // 1.13 = 20.00, tax 2.60 and price 10.000000.
            BigDecimal amount = taxAmount.divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP);
            row.set("taxamount", taxAmount);
            setIfPresent(row, "price", row.getBigDecimal("taxprice").divide(BigDecimal.ONE.add(rate), 6, RoundingMode.HALF_UP));
            setIfPresent(row, "amount", amount);
            // tax is taken as the difference, so amount plus tax equals taxamount exactly after
            // rounding.
            setIfPresent(row, "tax", taxAmount.subtract(amount));
            sumTaxAmount = sumTaxAmount.add(taxAmount);
            sumAmount = sumAmount.add(amount);
        }
        setIfPresent(bill, "sumtaxamount", sumTaxAmount);
        // sumamount takes the tax-inclusive total, like sumtaxamount; totalamount takes the
        // tax-exclusive total.
        setIfPresent(bill, "sumamount", sumTaxAmount);
        setIfPresent(bill, "totalamount", sumAmount);
    }

    /**
     * 数量改变后重算整张单据（价税合计为含税单价乘数量）
     */
    public static void calByQty(DynamicObject bill, String entryKey) {
        calByTaxAmount(bill, entryKey);
    }

    /**
     * 价格改变后重算整张单据
     */
    public static void reCalBill(DynamicObject bill, String entryKey) {
        calByTaxAmount(bill, entryKey);
    }

    private static void setIfPresent(DynamicObject data, String field, Object value) {
        if (data.containsProperty(field)) {
            data.set(field, value);
        }
    }
}
