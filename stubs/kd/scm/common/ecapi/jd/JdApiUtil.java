package kd.scm.common.ecapi.jd;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;
import kd.scm.common.enums.StockEnum;
import kd.scm.common.ecapi.entity.EcSearchResult;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.entity.PriceInfo;
import kd.scm.common.ecapi.entity.SaleAttrInfo;
import kd.scm.common.ecapi.entity.SkuGoodsInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.entity.JdStockInfo;

/**
 * Stand-in for the JD.com open API (outside server). Its answers are computed from the JD
 * catalogue that the run loads as the entity {@code jd_goods}: rows of {@code sku}, {@code name},
 * {@code image}, {@code price}, {@code stock}, {@code category} (the JD category number) and
 * {@code categoryname} (its name, which the searches answer with), and
 * optionally the goods' details: {@code model}, {@code brand}, {@code unit} (names), {@code taxrate},
 * {@code minorderqty}, {@code detail} and {@code param} (html of the introduction and the
 * specification), {@code images} (up to four more pictures, separated by commas),
 * {@code packinglist}, {@code guarantee}, {@code noreasontoreturn} (days of no-reason return, 0 for
 * none), {@code spu} (the product its SKUs share) and {@code saleattrs} (the SKU's sale attributes,
 * "颜色:黑色;内存:16G"); and JD's areas from the entity {@code jd_area}: rows of {@code id} (the JD area
 * id), {@code name}, {@code parent} (the parent area id, 0 for a province) and optionally
 * {@code days} (delivery days to that area).
 */
public class JdApiUtil {

    private static final String CATALOGUE = "jd_goods";
    private static final String AREAS = "jd_area";
    private static final BigDecimal FREE_FREIGHT_FROM = new BigDecimal("99");
    private static final BigDecimal FREIGHT = new BigDecimal("8");

    private JdApiUtil() {
    }

    /** The columns of a catalogue row that a search answers with. */
    private static final String SEARCH_COLUMNS = "sku,name,image,price,category,categoryname";

    /** The columns of a catalogue row that make up the goods' information. */
    public static final String DETAIL_COLUMNS = "sku,name,image,price,category,model,brand,unit,taxrate,minorderqty,"
            + "detail,param,images,packinglist,guarantee";

    /**
     * The goods of a SKU: SKU (as id and number), name, picture, price, category; with the details
     * also model, brand, unit, tax rate, minimum order quantity, the introduction and specification
     * html, up to four more pictures, packing list and guarantee. Null when JD has no such SKU.
     */
    public static GoodsInfo getJdProdDetail(String sku, boolean withDetail) {
        DynamicObject row = QueryServiceHelper.queryOne(CATALOGUE, DETAIL_COLUMNS, new QFilter("sku", "=", sku).toArray());
        GoodsInfo info = row == null ? null : toGoodsInfo(row, withDetail);
        if (info != null) {
            info.setProductSource(EcPlatformEnum.ECPLATFORM_JD.getVal());
        }
        return info;
    }

    /** The goods' information of a catalogue row (of {@link #DETAIL_COLUMNS}); also used by the other platforms' stand-in. */
    public static GoodsInfo toGoodsInfo(DynamicObject row, boolean withDetail) {
        GoodsInfo info = new GoodsInfo();
        info.setProductId(row.getString("sku"));
        info.setProductNumber(row.getString("sku"));
        info.setProductName(row.getString("name"));
        info.setProductImgPath(row.getString("image"));
        info.setShopPrice(row.getBigDecimal("price"));
        info.setTaxPrice(row.getBigDecimal("price"));
        info.setCategoryNumber(row.getString("category"));
        if (withDetail) {
            info.setProductModel(row.getString("model"));
            info.setBrandName(row.getString("brand"));
            info.setProductUnitID(row.getString("unit"));
            info.setTaxRate(row.getBigDecimal("taxrate"));
            info.setMinOrderQty(row.getBigDecimal("minorderqty"));
            info.setProductDetail(row.getString("detail"));
            info.setSpecification(row.getString("param"));
            info.setPackinglist(row.getString("packinglist"));
            info.setGuarantee(row.getString("guarantee"));
            List<String> pictures = new ArrayList<>();
            String images = row.getString("images");
            if (images != null) {
                for (String image : images.split(",")) {
                    if (!image.trim().isEmpty()) {
                        pictures.add(image.trim());
                    }
                }
            }
            info.setPicture1(pictures.size() > 0 ? pictures.get(0) : null);
            info.setPicture2(pictures.size() > 1 ? pictures.get(1) : null);
            info.setPicture3(pictures.size() > 2 ? pictures.get(2) : null);
            info.setPicture4(pictures.size() > 3 ? pictures.get(3) : null);
        }
        return info;
    }

    /**
     * The sale attributes of the SKUs of the product a SKU belongs to (the catalogue rows of its
     * {@code spu}): one dimension per attribute name, in the order of the SKU's own attributes, each
     * with its values (in SKU order) and the SKUs having each value. Empty when JD has no such SKU
     * or it has no product or attributes.
     */
    public static List<SkuGoodsInfo> getJdSimilarSku(String sku) {
        DynamicObject row = QueryServiceHelper.queryOne(CATALOGUE, "sku,spu,saleattrs", new QFilter("sku", "=", sku).toArray());
        if (row == null || row.getString("spu") == null || row.getString("spu").trim().isEmpty()) {
            return new ArrayList<>();
        }
        return similarSkus(row, QueryServiceHelper.query(CATALOGUE, "sku,saleattrs",
                new QFilter("spu", "=", row.getString("spu").trim()).toArray(), "sku"));
    }

    /**
     * The sale-attribute dimensions of a SKU among the SKUs of its product (rows of {@code sku} and
     * {@code saleattrs}); also used by the other platforms' stand-in.
     */
    public static List<SkuGoodsInfo> similarSkus(DynamicObject self, List<DynamicObject> siblings) {
        Map<String, SkuGoodsInfo> dims = new LinkedHashMap<>();
        for (String[] attr : saleAttrs(self.getString("saleattrs"))) {
            dims.computeIfAbsent(attr[0], name -> newDim(name, dims.size() + 1));
        }
        for (DynamicObject sibling : siblings) {
            for (String[] attr : saleAttrs(sibling.getString("saleattrs"))) {
                SkuGoodsInfo dim = dims.computeIfAbsent(attr[0], name -> newDim(name, dims.size() + 1));
                SaleAttrInfo value = null;
                for (SaleAttrInfo existing : dim.getSaleAttrList()) {
                    if (existing.getSaleValue().equals(attr[1])) {
                        value = existing;
                    }
                }
                if (value == null) {
                    value = new SaleAttrInfo();
                    value.setSaleValue(attr[1]);
                    value.setSkuIds(new LinkedHashSet<>());
                    dim.getSaleAttrList().add(value);
                }
                value.getSkuIds().add(sibling.getString("sku"));
            }
        }
        return new ArrayList<>(dims.values());
    }

    private static SkuGoodsInfo newDim(String name, int dim) {
        SkuGoodsInfo info = new SkuGoodsInfo();
        info.setDim(dim);
        info.setSaleName(name);
        info.setSaleAttrList(new ArrayList<>());
        return info;
    }

    /** "颜色:黑色;内存:16G" as pairs of name and value. */
    private static List<String[]> saleAttrs(String text) {
        List<String[]> attrs = new ArrayList<>();
        if (text != null) {
            for (String part : text.split(";")) {
                int split = part.indexOf(':');
                if (split > 0 && !part.substring(split + 1).trim().isEmpty()) {
                    attrs.add(new String[]{part.substring(0, split).trim(), part.substring(split + 1).trim()});
                }
            }
        }
        return attrs;
    }

    /**
     * JD's no-reason return type of SKUs: SKU → the text shown ("支持7天无理由退货" for a SKU with
     * {@code noreasontoreturn} days, "" for one without); unknown SKUs are left out.
     */
    public static Map<String, String> getNoReasonToReturnType(String skus) {
        List<String> skuList = new ArrayList<>();
        for (String sku : skus == null ? new String[0] : skus.split(",")) {
            if (!sku.trim().isEmpty()) {
                skuList.add(sku.trim());
            }
        }
        Map<String, String> types = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(CATALOGUE, "sku,noreasontoreturn", new QFilter("sku", "in", skuList).toArray())) {
            types.put(row.getString("sku"), noReasonToReturnText(row.getInt("noreasontoreturn")));
        }
        return types;
    }

    /** The no-reason return text of so many days ("" for none); also used by the other platforms' stand-in. */
    public static String noReasonToReturnText(int days) {
        return days > 0 ? String.format("支持%d天无理由退货", days) : "";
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
        DynamicObjectCollection rows = QueryServiceHelper.query(CATALOGUE, SEARCH_COLUMNS, filter.toArray(), "sku");
        for (int i = (pageNo - 1) * pageSize; i >= 0 && i < rows.size() && goods.size() < pageSize; i++) {
            goods.add(searchHit(rows.get(i)));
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
        return searchCatalogue(CATALOGUE, new QFilter("sku", "is not null", null), keyword, categoryNumber, minPrice, maxPrice,
                sortField, asc, pageNo, pageSize);
    }

    /** The search of a catalogue entity (JD's or another platform's) under a base filter. */
    public static EcSearchResult searchCatalogue(String catalogue, QFilter filter, String keyword, String categoryNumber,
            BigDecimal minPrice, BigDecimal maxPrice, String sortField, boolean asc, int pageNo, int pageSize) {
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
        DynamicObjectCollection rows = QueryServiceHelper.query(catalogue, SEARCH_COLUMNS, filter.toArray(), orderBy);
        EcSearchResult result = new EcSearchResult();
        result.setTotal(rows.size());
        for (int i = Math.max(pageNo - 1, 0) * pageSize; i < rows.size() && result.getGoods().size() < pageSize; i++) {
            result.getGoods().add(searchHit(rows.get(i)));
        }
        return result;
    }

    /** A goods the search found: its information and its category's name. */
    private static GoodsInfo searchHit(DynamicObject row) {
        GoodsInfo info = toGoodsInfo(row, false);
        info.setCategoryName(row.getString("categoryname"));
        return info;
    }

    /**
     * JD's order submission: the SKUs ({@code sku}: JSON array of {@code skuId} and {@code num}) are taken
     * from the catalogue's stock and the order is kept in the entity {@code jd_order} ({@code thirdorder}, {@code sku}). JSON text of
     * {@code success}, {@code resultMessage} and {@code result} ({@code jdOrderId}, {@code sku}: skuId,
     * price, tax, taxPrice, nakedPrice); refused when a SKU is unknown or short of stock.
     */
    public static String submitJdOrder(Map<String, String> params, Object account) {
        JSONObject response = new JSONObject(true);
        JSONArray skus = JSON.parseArray(params.get("sku"));
        JSONArray resultSkus = new JSONArray();
        for (int i = 0; i < skus.size(); i++) {
            JSONObject item = skus.getJSONObject(i);
            DynamicObject row = QueryServiceHelper.queryOne(CATALOGUE, "id,sku,price,taxrate,stock",
                    new QFilter("sku", "=", item.getString("skuId")).toArray());
            if (row == null || row.getInt("stock") < item.getIntValue("num")) {
                response.put("success", false);
                response.put("resultMessage", "商品" + item.getString("skuId") + "库存不足");
                return response.toJSONString();
            }
            JSONObject sku = new JSONObject(true);
            sku.put("skuId", row.getString("sku"));
            sku.put("price", row.getBigDecimal("price"));
            sku.put("tax", row.getBigDecimal("taxrate"));
            sku.put("taxPrice", row.getBigDecimal("price"));
            resultSkus.add(sku);
        }
        for (int i = 0; i < skus.size(); i++) {
            JSONObject item = skus.getJSONObject(i);
            DynamicObject row = BusinessDataServiceHelper.loadSingle("jd_goods", "id,stock",
                    new QFilter[]{new QFilter("sku", "=", item.getString("skuId"))});
            row.set("stock", row.getInt("stock") - item.getIntValue("num"));
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        long orderId = Store.newId();
        JSONObject order = new JSONObject(true);
        order.put("id", orderId);
        order.put("thirdorder", params.get("thirdOrder"));
        order.put("sku", params.get("sku"));
        Store.loadJson("{\"jd_order\": [" + order.toJSONString() + "]}");
        JSONObject result = new JSONObject(true);
        result.put("jdOrderId", String.valueOf(orderId));
        result.put("sku", resultSkus);
        response.put("success", true);
        response.put("resultMessage", "下单成功");
        response.put("result", result);
        return response.toJSONString();
    }

    /**
     * JD's freight for an order: free from 99 of goods (at the catalogue's prices), else 8.
     *
     * @param skuQty SKU → quantity
     * @param area JD area ids (province, city, county)
     * @param payType the payment type
     */
    public static BigDecimal getFreight(Map<String, Integer> skuQty, String[] area, String payType) {
        BigDecimal amount = BigDecimal.ZERO;
        Map<String, PriceInfo> prices = batchGetJdPriceMap(new ArrayList<>(skuQty.keySet()));
        for (Map.Entry<String, Integer> entry : skuQty.entrySet()) {
            PriceInfo price = prices.get(entry.getKey());
            amount = amount.add(price == null ? BigDecimal.ZERO : price.getShowprice().multiply(BigDecimal.valueOf(entry.getValue())));
        }
        return amount.compareTo(FREE_FREIGHT_FROM) >= 0 ? BigDecimal.ZERO : FREIGHT;
    }

    /** An access token of the JD API (a new one each time). */
    public static String getAccessToken() {
        return java.util.UUID.randomUUID().toString();
    }

    /** The price of each SKU (its catalogue price); unknown SKUs are left out. */
    public static Map<String, PriceInfo> batchGetJdPriceMap(List<String> skus) {
        Map<String, PriceInfo> prices = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(CATALOGUE, "sku,price", new QFilter("sku", "in", skus).toArray())) {
            PriceInfo price = new PriceInfo();
            price.setShowprice(row.getBigDecimal("price"));
            prices.put(row.getString("sku"), price);
        }
        return prices;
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
