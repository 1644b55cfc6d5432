package kd.scm.common.ecapi.jd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.jd.entity.JdStockInfo;

/**
 * Stand-in for the JD.com open API (outside server). Its answers are computed from the JD
 * catalogue that the run loads as the entity {@code jd_goods}: rows of {@code sku}, {@code name},
 * {@code image}, {@code price}, {@code stock}.
 */
public class JdApiUtil {

    private static final String CATALOGUE = "jd_goods";

    private JdApiUtil() {
    }

    /** The goods of a SKU; null when JD has no such SKU. */
    public static GoodsInfo getJdProdDetail(String sku, boolean withDetail) {
        DynamicObject row = QueryServiceHelper.queryOne(CATALOGUE, "sku,name,image", new QFilter("sku", "=", sku).toArray());
        if (row == null) {
            return null;
        }
        GoodsInfo info = new GoodsInfo();
        info.setProductId(row.getString("sku"));
        info.setProductName(row.getString("name"));
        info.setProductImgPath(row.getString("image"));
        return info;
    }

    /** The stock of each SKU in an area (every area holds the catalogue's stock); unknown SKUs are left out. */
    public static Map<String, JdStockInfo> batchGetJdStock(List<String> skus, String area) {
        Map<String, JdStockInfo> stocks = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(CATALOGUE, "sku,stock", new QFilter("sku", "in", skus).toArray())) {
            JdStockInfo stock = new JdStockInfo();
            stock.setSkuId(row.getString("sku"));
            stock.setRemainNum(row.getInt("stock"));
            stocks.put(stock.getSkuId(), stock);
        }
        return stocks;
    }
}
