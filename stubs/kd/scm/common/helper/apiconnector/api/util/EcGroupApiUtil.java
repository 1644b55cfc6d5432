package kd.scm.common.helper.apiconnector.api.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.entity.StockInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.ecapi.jd.entity.JdStockInfo;
import kd.scm.common.enums.StockEnum;
import kd.scm.common.util.CommonUtil;

/**
 * Stand-in for the e-commerce platforms' group API (outside servers: JD, JD 慧采, Suning, Deli and
 * the other platforms of {@link EcPlatformEnum}, asked several at a time through the API connector).
 * Its answers are computed from the e-commerce catalogue that the run loads: JD ("2") from JD's
 * catalogue {@code jd_goods} (through the {@link JdApiUtil} stand-in), every other platform from the
 * entity {@code ec_goods}: rows of {@code platform} (the {@link EcPlatformEnum} value), {@code sku},
 * {@code name}, {@code image}, {@code price}, {@code stock}. Every area holds the catalogue's stock.
 */
public class EcGroupApiUtil {

    static final String CATALOGUE = "ec_goods";

    private EcGroupApiUtil() {
    }

    /**
     * The stock state of SKUs, per platform: "有货" when the catalogue holds at least the asked
     * quantity, else "无货" (also for a SKU the platform does not have).
     *
     * @param skuQtyByPlatform platform → (SKU → quantity asked)
     * @param admindivisionId the delivery area (admin division id)
     */
    public static Map<String, Map<String, StockInfo>> getEcStock(Map<String, Map<String, Object>> skuQtyByPlatform,
            String admindivisionId) {
        Map<String, Map<String, StockInfo>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> platform : skuQtyByPlatform.entrySet()) {
            Map<String, BigDecimal> stocks = catalogueStock(platform.getKey(), platform.getValue().keySet());
            Map<String, StockInfo> states = new LinkedHashMap<>();
            for (Map.Entry<String, Object> sku : platform.getValue().entrySet()) {
                BigDecimal stock = stocks.get(sku.getKey());
                BigDecimal qty = CommonUtil.getBigDecimalPro(sku.getValue());
                StockInfo info = new StockInfo();
                // The delivery area is ignored here, so every area sees the catalogue stock,
                // unlike JD, whose stock depends on the area.
                info.setStockStateDesc(stock != null && stock.signum() > 0 && stock.compareTo(qty) >= 0
                        ? StockEnum.SALE.getName() : StockEnum.SOLDOUT.getName());
                states.put(sku.getKey(), info);
            }
            result.put(platform.getKey(), states);
        }
        return result;
    }

    /** The catalogue stock of the SKUs a platform has (SKU → stock); SKUs it does not have are left out. */
    public static Map<String, BigDecimal> catalogueStock(String platform, Collection<String> skus) {
        Map<String, BigDecimal> stocks = new HashMap<>();
        if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)) {
            for (JdStockInfo stock : JdApiUtil.batchGetJdStock(new ArrayList<>(skus), null).values()) {
                stocks.put(stock.getSkuId(), BigDecimal.valueOf(stock.getRemainNum()));
            }
            return stocks;
        }
        QFilter filter = new QFilter("platform", "=", platform).and("sku", "in", new ArrayList<>(skus));
        for (DynamicObject row : QueryServiceHelper.query(CATALOGUE, "sku,stock", filter.toArray())) {
            stocks.put(row.getString("sku"), row.getBigDecimal("stock"));
        }
        return stocks;
    }
}
