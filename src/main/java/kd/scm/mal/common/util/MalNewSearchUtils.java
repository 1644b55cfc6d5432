/*
 * Searches listed mall goods. keywordFilter builds the base filter of status, enable and keyword
 * over the chosen fields, and callers add source or category conditions. searchGoodsIds runs the
 * query and keeps only goods that pass the mall-status and current-org saleable checks. The
 * results are converted to GoodsInfo, then price-filtered and paged in memory where asked, and
 * getSales adds totals from audited mall orders.
 */
package kd.scm.mal.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalGoodsConverter;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;

/**
 * 商城搜索（新版）：在商城商品中按关键字、来源、分类、价格搜索当前组织可购买的上架商品
 */
public class MalNewSearchUtils {

    /** 关键字默认搜索的字段 */
    private static final List<String> DEFAULT_FIELDS = Arrays.asList("name", "number", "model");
    /** 搜索字段 group.longnumber 即商品分类长编码 */
    private static final String GROUP_LONGNUMBER = "group.longnumber";

    private MalNewSearchUtils() {
    }

    /**
     * 按关键字搜索；传入来源时只搜该来源，传入分类长编码时只搜这些分类（含下级）
     */
    public static List<GoodsInfo> search(String searchText, List<String> searchFields, Object source, List<String> categoryLongNumbers) {
        QFilter filter = keywordFilter(searchText, searchFields);
        if (source != null) {
            filter.and("source", "=", String.valueOf(source));
        }
        if (categoryLongNumbers != null) {
            // Seeds the OR chain with id = 0 so that each category adds an alternative; an empty
            // list leaves id = 0 as the only category condition.
            QFilter categoryFilter = new QFilter("id", "=", 0L);
            for (String longNumber : categoryLongNumbers) {
                // A prefix match on the long number also takes in subcategories: "01" matches
                // every long number that begins with 01.
                categoryFilter.or(new QFilter("category.longnumber", "like", longNumber + "%"));
            }
            filter.and(categoryFilter);
        }
        return MalGoodsConverter.convert2GoodsInfoByGoodsIds(searchGoodsIds(filter, "number"));
    }

    /**
     * 按关键字、来源和商城价区间（商城价未维护时按含税价；给出大于 0 的价格才是界限）搜索，分页（页码从 1 起）
     */
    public static List<GoodsInfo> searchMallGoods(String searchText, List<String> searchFields, Float startPrice, Float endPrice,
            String source, String orderBy, int pageNo, int pageSize) {
        QFilter filter = keywordFilter(searchText, searchFields);
        if (source != null) {
            filter.and("source", "=", source);
        }
        List<GoodsInfo> goodsInfos = MalGoodsConverter.convert2GoodsInfoByGoodsIds(searchGoodsIds(filter, orderBy == null ? "number" : orderBy));
        // Price filtering runs in memory after the whole eligible list has been loaded and
        // converted, and it compares getShopPrice. A bound applies only when it is positive, so
        // start 10 with end 0 keeps goods priced 10 and above. The Float is converted through its
        // string form, so 9.9f is compared as 9.9.
        goodsInfos.removeIf(goodsInfo -> isBound(startPrice) && goodsInfo.getShopPrice().compareTo(new BigDecimal(startPrice.toString())) < 0
                || isBound(endPrice) && goodsInfo.getShopPrice().compareTo(new BigDecimal(endPrice.toString())) > 0);
        // Pages start at 1: page 3 of size 10 over 25 results starts at 20 and returns items 20 to
        // 24, and a page past the end returns an empty list.
        int from = Math.min((pageNo - 1) * pageSize, goodsInfos.size());
        return new ArrayList<>(goodsInfos.subList(from, Math.min(from + pageSize, goodsInfos.size())));
    }

    private static boolean isBound(Float price) {
        return price != null && price > 0;
    }

    /**
     * 填上商品销量：已审核商城订单的商品数量合计
     */
    public static List<GoodsInfo> getSales(List<GoodsInfo> goodsInfos) {
        // Loads sales for all audited orders once and looks each goods up by product id; goods
        // with no sales get zero.
        Map<String, BigDecimal> sales = getSalesQty();
        for (GoodsInfo goodsInfo : goodsInfos) {
            goodsInfo.setSales(sales.getOrDefault(goodsInfo.getProductId(), BigDecimal.ZERO));
        }
        return goodsInfos;
    }

    /**
     * 各商品的销量，按商品 ID，也按商品编码（电商商品的 SKU）
     */
    public static Map<String, BigDecimal> getSalesQty() {
        Map<String, BigDecimal> sales = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("mal_order", "entryentity.goods goods,entryentity.goods.number number,entryentity.qty qty",
                new QFilter("billstatus", "=", "C").toArray())) {
            sales.merge(row.getString("goods"), row.getBigDecimal("qty"), BigDecimal::add);
            // Each quantity is added under both the goods id and the goods number, so a product id
            // in either form finds its total.
            sales.merge(row.getString("number"), row.getBigDecimal("qty"), BigDecimal::add);
        }
        return sales;
    }

    /**
     * 关键字过滤：任一搜索字段包含关键字；没有关键字时不限
     */
    public static QFilter keywordFilter(String searchText, List<String> searchFields) {
        // Base filter for every search: status "C" and enable "1"; a blank keyword adds nothing
        // more.
        QFilter filter = new QFilter("status", "=", "C").and("enable", "=", "1");
        if (StringUtils.isNotBlank(searchText)) {
            QFilter keyword = null;
            for (String field : searchFields(searchFields)) {
                // The category long-number field is matched as a prefix and every other field as a
                // contains match, so "pen" matches "red pen set"; any one matching field is
                // enough.
                QFilter match = GROUP_LONGNUMBER.equals(field)
                        ? new QFilter("category.longnumber", "like", searchText.trim() + "%")
                        : new QFilter(field, "like", "%" + searchText.trim() + "%");
                keyword = keyword == null ? match : keyword.or(match);
            }
            filter.and(keyword);
        }
        return filter;
    }

    /**
     * 商品的搜索字段：供应商、品牌按名称搜，不是商品字段的按默认字段搜
     */
    private static List<String> searchFields(List<String> searchFields) {
        List<String> fields = new ArrayList<>();
        MainEntityType goodsType = EntityMetadataCache.getDataEntityType("pbd_goods");
        // A null list means default fields; fields that are not pbd_goods properties are dropped,
        // and if nothing is left the defaults name, number and model are used.
        for (String field : searchFields == null ? new ArrayList<String>() : searchFields) {
            if (GROUP_LONGNUMBER.equals(field)) {
                fields.add(field);
            } else if ("supplier".equals(field) || "brand".equals(field)) {
                // supplier and brand are searched through their name subfield.
                fields.add(field + ".name");
            } else if (field != null && goodsType.getProperty(field) != null) {
                fields.add(field);
            }
        }
        return fields.isEmpty() ? DEFAULT_FIELDS : fields;
    }

    /**
     * 满足过滤条件、已上架且当前组织可购买的商品 ID
     */
    public static List<Long> searchGoodsIds(QFilter filter, String orderBy) {
        long orgId = RequestContext.get().getOrgId();
        List<Long> goodsIds = new ArrayList<>();
        List<MalMatGoodsInitParam> params = new ArrayList<>();
        // Ids are collected in row order, so orderBy sets the order of the result.
        for (DynamicObject row : QueryServiceHelper.query("pbd_goods", "id,number,source", filter.toArray(), orderBy)) {
            goodsIds.add(row.getLong("id"));
            params.add(MalMatGoodsInitParam.buildGeneralParamWithSku(row.getLong("id"), row.getString("number"),
                    row.getString("source"), BigDecimal.ONE, null, orgId));
        }
        // Builds MalGoods for all rows in one batch, with quantity 1 for the current org.
        Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(params, false, false);
        // Drops ids that have no MalGoods, fail the mall-status check or are not saleable for the
        // org; the remaining ids keep their order.
        goodsIds.removeIf(id -> malGoodsMap.get(id) == null || !malGoodsMap.get(id).validateMallStatus()
                || !malGoodsMap.get(id).validateOrgSaleable(orgId));
        return goodsIds;
    }
}
