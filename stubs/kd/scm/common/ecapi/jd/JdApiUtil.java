package kd.scm.common.ecapi.jd;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.StockEnum;
import kd.scm.common.ecapi.entity.EcSearchResult;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.jd.entity.JdStockInfo;

/**
 * Stand-in for the JD.com open API (outside server). Its answers are computed from the JD
 * catalogue that the run loads as the entity {@code jd_goods}: rows of {@code sku}, {@code name},
 * {@code image}, {@code price}, {@code stock}, {@code category} (the JD category number); and JD's
 * areas from the entity {@code jd_area}: rows of {@code id} (the JD area id), {@code name}, {@code parent}
 * (the parent area id, 0 for a province) and optionally {@code days} (delivery days to that area).
 */
public class JdApiUtil {

    private static final String CATALOGUE = "jd_goods";
    private static final String AREAS = "jd_area";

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

    /**
     * JD's goods search: goods whose name holds the keyword and (when given) of a JD category,
     * one page of them (pages from 1), in SKU order.
     */
    public static List<GoodsInfo> searchJdGoods(String keyword, String categoryNumber, int pageNo, int pageSize) {
        QFilter filter = new QFilter("sku", "is not null", null);
        if (keyword != null && !keyword.trim().isEmpty()) {
            filter.and("name", "like", "%" + keyword.trim() + "%");
        }
        if (categoryNumber != null) {
            filter.and("category", "=", categoryNumber);
        }
        List<GoodsInfo> goods = new ArrayList<>();
        DynamicObjectCollection rows = QueryServiceHelper.query(CATALOGUE, "sku,name,image,price,category", filter.toArray(), "sku");
        for (int i = (pageNo - 1) * pageSize; i >= 0 && i < rows.size() && goods.size() < pageSize; i++) {
            GoodsInfo info = new GoodsInfo();
            info.setProductId(rows.get(i).getString("sku"));
            info.setProductNumber(rows.get(i).getString("sku"));
            info.setProductName(rows.get(i).getString("name"));
            info.setProductImgPath(rows.get(i).getString("image"));
            info.setShopPrice(rows.get(i).getBigDecimal("price"));
            info.setTaxPrice(rows.get(i).getBigDecimal("price"));
            info.setCategoryNumber(rows.get(i).getString("category"));
            goods.add(info);
        }
        return goods;
    }

    /**
     * JD's goods search with a price range and an order: goods whose name holds every word of the
     * keyword, of a JD category (when given), priced from {@code minPrice} to {@code maxPrice} (each
     * bound when given), ordered by price when {@code sortField} is "price" (ascending or not; then by
     * SKU), else by SKU. The total of the goods found and one page of them (pages from 1).
     */
    public static EcSearchResult searchJdGoods(String keyword, String categoryNumber, BigDecimal minPrice, BigDecimal maxPrice,
            String sortField, boolean asc, int pageNo, int pageSize) {
        QFilter filter = new QFilter("sku", "is not null", null);
        if (keyword != null) {
            for (String word : keyword.trim().split("\\s+")) {
                if (!word.isEmpty()) {
                    filter.and("name", "like", "%" + word + "%");
                }
            }
        }
        if (categoryNumber != null && !categoryNumber.trim().isEmpty()) {
            filter.and("category", "=", categoryNumber.trim());
        }
        if (minPrice != null) {
            filter.and("price", ">=", minPrice);
        }
        if (maxPrice != null) {
            filter.and("price", "<=", maxPrice);
        }
        String orderBy = "price".equalsIgnoreCase(sortField) ? (asc ? "price asc,sku" : "price desc,sku") : "sku";
        DynamicObjectCollection rows = QueryServiceHelper.query(CATALOGUE, "sku,name,image,price,category", filter.toArray(), orderBy);
        EcSearchResult result = new EcSearchResult();
        result.setTotal(rows.size());
        for (int i = Math.max(pageNo - 1, 0) * pageSize; i < rows.size() && result.getGoods().size() < pageSize; i++) {
            GoodsInfo info = new GoodsInfo();
            info.setProductId(rows.get(i).getString("sku"));
            info.setProductNumber(rows.get(i).getString("sku"));
            info.setProductName(rows.get(i).getString("name"));
            info.setProductImgPath(rows.get(i).getString("image"));
            info.setShopPrice(rows.get(i).getBigDecimal("price"));
            info.setTaxPrice(rows.get(i).getBigDecimal("price"));
            info.setCategoryNumber(rows.get(i).getString("category"));
            result.getGoods().add(info);
        }
        return result;
    }

    /** The stock of each SKU in an area (every area holds the catalogue's stock); unknown SKUs are left out. */
    public static Map<String, JdStockInfo> batchGetJdStock(List<String> skus, String area) {
        Map<String, JdStockInfo> stocks = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(CATALOGUE, "sku,stock", new QFilter("sku", "in", skus).toArray())) {
            JdStockInfo stock = new JdStockInfo();
            stock.setSkuId(row.getString("sku"));
            stock.setRemainNum(row.getInt("stock"));
            stock.setDesc(stock.getRemainNum() > 0 ? StockEnum.SALE.getName() : StockEnum.SOLDOUT.getName());
            stocks.put(stock.getSkuId(), stock);
        }
        return stocks;
    }

    /**
     * JD's address lookup: the JD area ids of a full address name (e.g. "广东省深圳市南山区"), matched
     * level by level (province, city, county) against the names of {@code jd_area}; a level not
     * found is 0, as is the town. JSON text with {@code provinceId}, {@code cityId}, {@code countyId}, {@code townId}.
     */
    public static String getAddressJonString(String addrName) {
        long[] ids = new long[3];
        String rest = addrName == null ? "" : addrName;
        long parent = 0L;
        for (int level = 0; level < ids.length; level++) {
            DynamicObject best = null;
            int bestIndex = -1;
            for (DynamicObject area : QueryServiceHelper.query(AREAS, "id,name", new QFilter("parent", "=", parent).toArray())) {
                String name = area.getString("name");
                int index = name == null || name.isEmpty() ? -1 : rest.indexOf(name);
                if (index >= 0 && (best == null || index < bestIndex
                        || index == bestIndex && name.length() > best.getString("name").length())) {
                    best = area;
                    bestIndex = index;
                }
            }
            if (best == null) {
                break;
            }
            ids[level] = best.getLong("id");
            rest = rest.substring(bestIndex + best.getString("name").length());
            parent = ids[level];
        }
        JSONObject json = new JSONObject(true);
        json.put("provinceId", ids[0]);
        json.put("cityId", ids[1]);
        json.put("countyId", ids[2]);
        json.put("townId", 0);
        return json.toJSONString();
    }

    /**
     * JD's delivery promise for a SKU to an area: none ("") when JD has no such SKU or it is out of
     * stock, see {@link #promiseTips(BigDecimal, String...)}.
     */
    public static String getPromiseTips(String sku, String provinceId, String cityId, String countyId, String townId) {
        DynamicObject row = QueryServiceHelper.queryOne(CATALOGUE, "stock", new QFilter("sku", "=", sku).toArray());
        return row == null ? "" : promiseTips(row.getBigDecimal("stock"), provinceId, cityId, countyId, townId);
    }

    /**
     * The delivery promise for goods of that stock to an area given by its JD ids (province first):
     * the delivery days of the most specific of those areas that has them; none ("") when out of
     * stock or no area has days. Also used by the other platforms' stand-in (JD 慧采 shares JD's areas).
     */
    public static String promiseTips(BigDecimal stock, String... areaIds) {
        if (stock == null || stock.signum() <= 0) {
            return "";
        }
        for (int i = areaIds.length - 1; i >= 0; i--) {
            String areaId = areaIds[i] == null ? "" : areaIds[i].trim();
            if (!areaId.matches("[1-9][0-9]*")) {
                continue;
            }
            DynamicObject area = QueryServiceHelper.queryOne(AREAS, "days", new QFilter("id", "=", Long.parseLong(areaId)).toArray());
            if (area != null && area.getInt("days") > 0) {
                return String.format("下单后预计%d天内送达。", area.getInt("days"));
            }
        }
        return "";
    }
}
