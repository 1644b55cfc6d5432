/*
 * Searches mall goods in pbd_goods and returns one page of results together with filter bars. The
 * search builds one QFilter from keywords, sources, category, brand, price range, custom fields,
 * selected filter items and an optional product-obtain scheme. All matches are queried in number
 * order, and goods that MalGoods reports as off the shelf or not saleable to the current org are
 * dropped. Filter bars are counted over all remaining hits before sorting. The hits are then
 * sorted and cut to the requested page, and only the goods on that page are priced again for the
 * result rows.
 */
package kd.scm.mal.business.search.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.mal.common.util.MalNewSearchUtils;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.domain.model.search.MalFilterBar;
import kd.scm.mal.domain.model.search.MalFilterItem;
import kd.scm.mal.domain.model.search.MalFilterItemValue;
import kd.scm.mal.domain.model.search.MalGoodsSearchFields;
import kd.scm.mal.domain.model.search.MalSearchAggregation;
import kd.scm.mal.domain.model.search.MalSearchParam;
import kd.scm.mal.domain.model.search.MalSearchResult;

/**
 * 商城搜索（默认）：在商城商品（自营及已同步到商城的电商商品，pbd_goods）中搜索当前组织可购买的上架商品。
 * <p>
 * 条件：关键字（搜索字段，默认名称、编码、规格型号，每个词都须在某一字段中）、来源、商品分类（编码或长编码，含下级；可限级次）、
 * 品牌编码、价格区间（商城价，未维护时为含税价）、定制的过滤条件、已选的筛选项、选品方案；
 * 排序：价格、销量（已审核商城订单的数量）或其他商品字段，默认按编码；分页。
 * 筛选栏为在全部命中商品上的各搜索聚合（见 {@link MalSearchAggregation}）的取值及命中数。
 */
public class MalSearchServiceImpl extends AbstractMalSearchService {

    /** 选品方案 */
    public static final String PMM_PRODUCTOBTAIN = "pmm_productobtain";
    /** 关键字默认搜索的字段 */
    private static final List<String> DEFAULT_SEARCH_FIELDS = Arrays.asList("name", "number", "model");
    /**
     * The supplier name is fetched under the alias suppliername, and the result rows read it by
     * that alias.
     */
    private static final String SELECT = "id,number,name,model,thumbnail,source,shopprice,taxprice,minorderqty,centralpurtype,"
            + "supplier.name suppliername,category,brand";
    /** 分隔筛选值的字符：筛选值 ID 中不能有 */
    private static final String[] KEY_SEPARATORS = {"_", ","};

    @Override
    public MalSearchResult search(MalSearchParam param, DynamicObject formData) {
        // Every hit is loaded into memory, so filter bars and paging both work on the full list
        // rather than in the database.
        List<DynamicObject> hits = searchHits(param);
        // Bars are built before sorting, so the order of values within a bar follows goods number
        // order whatever sort is chosen.
        List<MalFilterBar> bars = aggregate(hits);
        Map<String, BigDecimal> sales = MalNewSearchUtils.getSalesQty();
        sort(hits, param.getSort(), sales);
        int pageSize = pageSize(param);
        // The page number counts from 0. Example: page size 20, page 2 and 45 hits give rows 40 to
        // 44. A page past the end is clamped to an empty list instead of failing.
        int from = Math.min(pageNum(param) * pageSize, hits.size());
        List<DynamicObject> page = hits.subList(from, Math.min(from + pageSize, hits.size()));
        MalSearchResult result = buildResult(hits.size(), toResultData(page, sales), pageSize, formData);
        result.setMalFilterBars(bars);
        return result;
    }

    /**
     * 满足条件、已上架且当前组织可购买的商品行，按编码排序
     */
    private List<DynamicObject> searchHits(MalSearchParam param) {
        // The base conditions hold for every search; each optional condition below is added only
        // when its parameter is given.
        QFilter filter = new QFilter("status", "=", "C").and("enable", "=", "1");
        QFilter keyword = keywordFilter(param.getSearchText(), param.getSearchField());
        if (keyword != null) {
            filter.and(keyword);
        }
        List<String> sources = split(param.getSources());
        if (!sources.isEmpty()) {
            filter.and("source", "in", sources);
        }
        // The most specific category wins: categoryNumber first, then categoryNumber2, then
        // categoryNumber1.
        String categoryNumber = firstNotBlank(param.getCategoryNumber(), param.getCategoryNumber2(), param.getCategoryNumber1());
        if (categoryNumber != null) {
            filter.and(categoryFilter(categoryNumber, param.getCategoryLevel()));
        }
        List<String> brandNumbers = split(param.getBrandNumbers());
        if (!brandNumbers.isEmpty()) {
            filter.and("brand.number", "in", brandNumbers);
        }
        // Only positive bounds take effect, so 0 means no lower or upper price limit.
        if (param.getStartPrice().signum() > 0) {
            filter.and(MalGoodsSearchFields.priceFilter(">=", param.getStartPrice()));
        }
        if (param.getEndPrice().signum() > 0) {
            filter.and(MalGoodsSearchFields.priceFilter("<=", param.getEndPrice()));
        }
        for (EsFilterField esFilterField : param.getCustomEsFilterFields()) {
            if (esFilterField != null) {
                filter.and(MalGoodsSearchFields.toQFilter(esFilterField));
            }
        }
        QFilter selected = selectedItemFilter(param.getMalFilterItemList());
        if (selected != null) {
            filter.and(selected);
        }
        // A scheme id of 0 or null means no scheme, and a scheme id that no longer exists adds no
        // condition.
        if (param.getProductObtainId() != null && param.getProductObtainId() != 0L) {
            QFilter obtain = productObtainFilter(param.getProductObtainId());
            if (obtain != null) {
                filter.and(obtain);
            }
        }
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query(MalGoodsSearchFields.PBD_GOODS, SELECT, filter.toArray(), "number"));
        long orgId = RequestContext.get().getOrgId();
        List<MalMatGoodsInitParam> params = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // Each hit is loaded with quantity 1 only to check shelf status and org saleability;
            // the goods on the shown page are priced again later.
            params.add(MalMatGoodsInitParam.buildGeneralParamWithSku(row.getLong("id"), row.getString("number"),
                    row.getString("source"), BigDecimal.ONE, null, orgId));
        }
        Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(params, false, false);
        // Goods that MalGoods cannot load are removed along with unsaleable ones, and the
        // remaining rows keep their number order.
        rows.removeIf(row -> {
            MalGoods malGoods = malGoodsMap.get(row.getLong("id"));
            return malGoods == null || !malGoods.validateMallStatus() || !malGoods.validateOrgSaleable(orgId);
        });
        return rows;
    }

    /**
     * 关键字条件：每个词（以空白分隔）都须在某一搜索字段中（比较符 like 时包含该词，= 时字段等于整个关键字）；没有关键字时为 null。
     * 搜索字段为“字段|比较符”，多个以逗号分隔，不是商品字段的略过，都不是时按默认字段。
     */
    private static QFilter keywordFilter(String searchText, String searchField) {
        // Blank keywords add no condition.
        if (StringUtils.isBlank(searchText)) {
            return null;
        }
        String text = searchText.trim();
        List<String[]> fields = new ArrayList<>();
        for (String fieldOp : split(searchField)) {
            // Each entry is "field|op", and a field without an op is searched with like. Unknown
            // fields are dropped, and basedata fields are searched by their name.
            String[] parts = fieldOp.split("\\|");
            String path = MalGoodsSearchFields.toGoodsPath(parts[0]);
            if (path != null) {
                String op = parts.length > 1 ? parts[1].trim().toLowerCase(Locale.ROOT) : "like";
                fields.add(new String[]{MalGoodsSearchFields.isBasedata(path) ? path + ".name" : path, op});
            }
        }
        if (fields.isEmpty()) {
            for (String field : DEFAULT_SEARCH_FIELDS) {
                fields.add(new String[]{field, "like"});
            }
        }
        QFilter result = null;
        // Words split on whitespace are joined with and, and the fields for each word are joined
        // with or. Example: "red pen" on the default fields gives (name, number or model like
        // %red%) and (name, number or model like %pen%). A field with "=" is compared with the
        // whole text, not with the single word.
        for (String word : text.split("\\s+")) {
            QFilter wordFilter = null;
            for (String[] field : fields) {
                QFilter match = "=".equals(field[1]) || "==".equals(field[1])
                        ? MalGoodsSearchFields.toQFilter(new EsFilterField(field[0], "=", new Object[]{text}))
                        : MalGoodsSearchFields.toQFilter(new EsFilterField(field[0], "like", new Object[]{"%" + word + "%"}));
                wordFilter = wordFilter == null ? match : wordFilter.or(match);
            }
            result = result == null ? wordFilter : result.and(wordFilter);
        }
        return result;
    }

    /**
     * 商品分类条件：编码或长编码为它的分类（给了级次且有该级次的分类时只取该级次的）及其下级分类的商品；没有这个分类时不满足
     */
    private static QFilter categoryFilter(String categoryNumber, int level) {
        String number = categoryNumber.trim();
        List<DynamicObject> classes = new ArrayList<>(QueryServiceHelper.query("mdr_goodsclass", "id,longnumber,level",
                new QFilter("number", "=", number).or(new QFilter("longnumber", "=", number)).toArray()));
        // The level narrows the list only when some matched class has that level; otherwise all
        // matched classes are kept. Example: classes at levels 1 and 2 with level 2 given keep
        // only the level 2 class.
        if (level > 0 && classes.stream().anyMatch(c -> c.getInt("level") == level)) {
            classes.removeIf(c -> c.getInt("level") != level);
        }
        return classesFilter(classes);
    }

    /**
     * 属于这些分类（含下级）的商品
     */
    private static QFilter classesFilter(List<DynamicObject> classes) {
        if (classes.isEmpty()) {
            // No matching class gives a condition that matches nothing, so an unknown category
            // returns no goods instead of all goods.
            return MalGoodsSearchFields.matchNothing();
        }
        List<Long> ids = new ArrayList<>();
        classes.forEach(c -> ids.add(c.getLong("id")));
        QFilter result = new QFilter("category", "in", ids);
        for (DynamicObject goodsClass : classes) {
            if (StringUtils.isNotBlank(goodsClass.getString("longnumber"))) {
                // Sub-classes are matched by long number prefix. Example: long number 01.02 also
                // matches 01.02.03, but not 01.020, since the dot is part of the pattern.
                result.or(new QFilter("category.longnumber", "like", goodsClass.getString("longnumber") + ".%"));
            }
        }
        return result;
    }

    /**
     * 已选筛选项的条件：同一聚合的值之间为“或”，不同聚合之间为“且”；不认识的聚合略过
     */
    private static QFilter selectedItemFilter(List<MalFilterItem> items) {
        Map<Long, List<String>> valuesByAgg = new LinkedHashMap<>();
        for (MalFilterItem item : items) {
            // Items with no aggregation id or a blank value are ignored, and the values are
            // grouped by aggregation id in first-seen order.
            if (item != null && item.getAggId() != null && StringUtils.isNotBlank(item.getFilterItemValueId())) {
                valuesByAgg.computeIfAbsent(item.getAggId(), key -> new ArrayList<>()).add(item.getFilterItemValueId().trim());
            }
        }
        if (valuesByAgg.isEmpty()) {
            return null;
        }
        Map<Long, MalSearchAggregation> aggregations = new HashMap<>();
        MalSearchAggregation.loadAll().forEach(aggregation -> aggregations.put(aggregation.getId(), aggregation));
        QFilter result = null;
        for (Map.Entry<Long, List<String>> aggValues : valuesByAgg.entrySet()) {
            MalSearchAggregation aggregation = aggregations.get(aggValues.getKey());
            if (aggregation != null) {
                // The values of one aggregation become one "in" condition on its field, so they
                // act as or, while different aggregations are joined with and.
                QFilter filter = MalGoodsSearchFields.toQFilter(new EsFilterField(aggregation.getField(), "in", aggValues.getValue().toArray()));
                result = result == null ? filter : result.and(filter);
            }
        }
        return result;
    }

    /**
     * 选品方案的条件：方案的来源（platform，多个以逗号分隔）、商品分类分录（含下级）、商品分录，维护了的都须满足；方案不存在时为 null
     */
    private static QFilter productObtainFilter(long productObtainId) {
        DynamicObject scheme = QueryServiceHelper.queryOne(PMM_PRODUCTOBTAIN, "id,platform", new QFilter("id", "=", productObtainId).toArray());
        if (scheme == null) {
            return null;
        }
        // The condition starts as match-all, so each maintained part of the scheme can be added
        // with and.
        QFilter result = MalGoodsSearchFields.matchAll();
        List<String> platforms = split(scheme.getString("platform"));
        if (!platforms.isEmpty()) {
            result.and("source", "in", platforms);
        }
        List<DynamicObject> classes = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(PMM_PRODUCTOBTAIN, "classentry.goodsclass id,classentry.goodsclass.longnumber longnumber",
                new QFilter("id", "=", productObtainId).toArray())) {
            // An id of 0 means the scheme has no class entry row, so such rows are skipped.
            if (row.getLong("id") != 0L) {
                classes.add(row);
            }
        }
        if (!classes.isEmpty()) {
            result.and(classesFilter(classes));
        }
        List<Long> goodsIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(PMM_PRODUCTOBTAIN, "goodsentry.goods goods",
                new QFilter("id", "=", productObtainId).toArray())) {
            // Goods entries with goods 0 are skipped in the same way, and an empty list adds no
            // goods condition.
            if (row.getLong("goods") != 0L) {
                goodsIds.add(row.getLong("goods"));
            }
        }
        if (!goodsIds.isEmpty()) {
            result.and("id", "in", goodsIds);
        }
        return result;
    }

    /**
     * 排序：价格（price）、销量（sales）或商品字段；相同的保持原次序（编码）
     */
    private static void sort(List<DynamicObject> hits, String sort, Map<String, BigDecimal> sales) {
        // With no sort field, or with an unknown goods field, the hits stay in number order.
        String field = sortField(sort);
        if (field == null) {
            return;
        }
        Comparator<DynamicObject> comparator;
        if (MalGoodsSearchFields.PRICE.equals(field)) {
            comparator = Comparator.comparing(MalSearchServiceImpl::price);
        } else if ("sales".equals(field)) {
            // Sales are keyed by goods id as text, and goods with no sales count as 0.
            comparator = Comparator.comparing(row -> sales.getOrDefault(row.getString("id"), BigDecimal.ZERO));
        } else {
            String path = MalGoodsSearchFields.toGoodsPath(field);
            if (path == null) {
                return;
            }
            Map<Long, Comparable<Object>> values = fieldValues(hits, path);
            // Field values are loaded in one query. Missing values sort first when ascending and
            // last when descending.
            comparator = Comparator.comparing(row -> values.get(row.getLong("id")), Comparator.nullsFirst(Comparator.naturalOrder()));
        }
        // List.sort is stable, so goods with equal keys keep their number order.
        hits.sort(sortAsc(sort) ? comparator : comparator.reversed());
    }

    @SuppressWarnings("unchecked")
    private static Map<Long, Comparable<Object>> fieldValues(List<DynamicObject> hits, String path) {
        Map<Long, Comparable<Object>> values = new HashMap<>();
        List<Long> ids = new ArrayList<>();
        hits.forEach(row -> ids.add(row.getLong("id")));
        for (DynamicObject row : QueryServiceHelper.query(MalGoodsSearchFields.PBD_GOODS, "id," + path + " value",
                new QFilter("id", "in", ids).toArray())) {
            Object value = row.get("value");
            // Values that are not Comparable are compared as their text, and null stays null. If
            // several rows come back for one goods, the last one is kept.
            values.put(row.getLong("id"), value instanceof Comparable ? (Comparable<Object>) value
                    : (value == null ? null : (Comparable<Object>) (Object) String.valueOf(value)));
        }
        return values;
    }

    /**
     * 商城价：未维护（不大于 0）时为含税价
     */
    private static BigDecimal price(DynamicObject row) {
        BigDecimal shopPrice = row.getBigDecimal("shopprice");
        // Example: a shop price of 0 with a tax price of 9.90 gives 9.90, while a shop price of
        // 8.50 gives 8.50.
        return shopPrice.signum() > 0 ? shopPrice : row.getBigDecimal("taxprice");
    }

    /**
     * 本页的结果数据；含税单价按起订量（至少 1）取（启用阶梯价时为阶梯价）
     */
    private static List<Map<String, Object>> toResultData(List<DynamicObject> page, Map<String, BigDecimal> sales) {
        long orgId = RequestContext.get().getOrgId();
        List<MalMatGoodsInitParam> params = new ArrayList<>(page.size());
        for (DynamicObject row : page) {
            // Each shown goods is priced at its minimum order quantity, with at least 1. Example:
            // a minimum of 0 prices at 1 and a minimum of 10 prices at 10, which can select a
            // tiered price.
            params.add(MalMatGoodsInitParam.buildGeneralParamWithSku(row.getLong("id"), row.getString("number"),
                    row.getString("source"), minOrderQty(row).max(BigDecimal.ONE), null, orgId));
        }
        Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(params, false, false);
        List<Map<String, Object>> resultData = new ArrayList<>(page.size());
        for (DynamicObject row : page) {
            String source = row.getString("source");
            String supplier = StringUtils.isBlank(row.getString("suppliername")) ? "" : row.getString("suppliername");
            // A blank supplier name on goods from a known platform other than self-operated is
            // replaced by the platform's name.
            if (supplier.isEmpty() && !EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source) && EcPlatformEnum.fromVal(source) != null) {
                supplier = EcPlatformEnum.fromVal(source).getName();
            }
            MalGoods malGoods = malGoodsMap.get(row.getLong("id"));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("goodsid", row.getString("id"));
            data.put("number", row.getString("number"));
            data.put("name", row.getString("name"));
            data.put("model", row.getString("model"));
            data.put("thumbnail", row.getString("thumbnail"));
            data.put("source", source);
            data.put("price", price(row));
            // The tax price falls back to the stored tax price when MalGoods cannot load the
            // goods.
            data.put("taxprice", malGoods == null ? row.getBigDecimal("taxprice") : malGoods.getTaxPrice());
            data.put("minorderqty", minOrderQty(row));
            data.put("supplier", supplier);
            data.put("centralpurtype", row.getString("centralpurtype"));
            data.put("sales", sales.getOrDefault(row.getString("id"), BigDecimal.ZERO));
            data.put("category", row.getString("category"));
            data.put("brand", row.getString("brand"));
            resultData.add(data);
        }
        return resultData;
    }

    private static BigDecimal minOrderQty(DynamicObject row) {
        return row.getBigDecimal("minorderqty");
    }

    /**
     * 筛选栏：各搜索聚合在命中商品（按编码的次序）上的取值（没有值、值的 ID 中有“_”或“,”的略过），按命中数从多到少，
     * 相同的按首次出现的次序；没有取值的聚合没有筛选栏
     */
    private static List<MalFilterBar> aggregate(List<DynamicObject> hits) {
        List<MalFilterBar> bars = new ArrayList<>();
        // No hits means no bars and no further queries.
        if (hits.isEmpty()) {
            return bars;
        }
        List<Long> ids = new ArrayList<>(hits.size());
        hits.forEach(row -> ids.add(row.getLong("id")));
        for (MalSearchAggregation aggregation : MalSearchAggregation.loadAll()) {
            String path = MalGoodsSearchFields.toGoodsPath(aggregation.getField());
            // Price is skipped here, since price ranges are set through the start and end price
            // rather than listed values.
            if (path == null || MalGoodsSearchFields.PRICE.equals(path)) {
                continue;
            }
            boolean basedata = MalGoodsSearchFields.isBasedata(path);
            String select = "id," + path + " value" + (basedata ? "," + path + ".name valuename" : "");
            Map<Long, DynamicObject> valueRows = new HashMap<>();
            for (DynamicObject row : QueryServiceHelper.query(MalGoodsSearchFields.PBD_GOODS, select, new QFilter("id", "in", ids).toArray())) {
                // Only the first row per goods is kept, so each goods counts at most once per
                // aggregation.
                valueRows.putIfAbsent(row.getLong("id"), row);
            }
            Map<String, MalFilterItemValue> values = new LinkedHashMap<>();
            for (Long goodsId : ids) {
                DynamicObject row = valueRows.get(goodsId);
                String valueId = row == null ? null : row.getString("value");
                // Blank values, "0" and values holding a separator are skipped, so every listed
                // value id can be sent back as a selected filter item.
                if (StringUtils.isBlank(valueId) || "0".equals(valueId) || Arrays.stream(KEY_SEPARATORS).anyMatch(valueId::contains)) {
                    continue;
                }
                MalFilterItemValue value = values.computeIfAbsent(valueId,
                        key -> new MalFilterItemValue(key, valueName(aggregation, basedata, row), 0));
                // Example: value A seen on 3 goods and B on 5 gives B (5) before A (3). Equal
                // counts keep first-seen order because the sort is stable.
                value.setCount(value.getCount() + 1);
            }
            if (values.isEmpty()) {
                continue;
            }
            List<MalFilterItemValue> sorted = new ArrayList<>(values.values());
            sorted.sort(Comparator.comparingLong(MalFilterItemValue::getCount).reversed());
            MalFilterBar bar = new MalFilterBar();
            bar.setFilterItemId(String.valueOf(aggregation.getId()));
            bar.setAggId(aggregation.getId());
            bar.setFilterItemName(aggregation.getName());
            bar.setOrthers(aggregation.isOthers());
            bar.setMalFilterItemValues(sorted);
            bars.add(bar);
        }
        return bars;
    }

    private static String valueName(MalSearchAggregation aggregation, boolean basedata, DynamicObject row) {
        String valueId = row.getString("value");
        if (basedata) {
            // A basedata value without a name is shown by its id.
            return StringUtils.isBlank(row.getString("valuename")) ? valueId : row.getString("valuename");
        }
        // Source values are shown as platform names when the platform is known.
        if ("source".equals(MalGoodsSearchFields.toGoodsPath(aggregation.getField())) && EcPlatformEnum.fromVal(valueId) != null) {
            return EcPlatformEnum.fromVal(valueId).getName();
        }
        return valueId;
    }

    private static String firstNotBlank(String... texts) {
        for (String text : texts) {
            if (StringUtils.isNotBlank(text)) {
                // The returned text is trimmed; when every text is blank or null, the result is
                // null.
                return text.trim();
            }
        }
        return null;
    }

    /**
     * 以逗号分隔的文本中非空的各项（去掉空白和重复）
     */
    private static List<String> split(String text) {
        Set<String> items = new LinkedHashSet<>();
        if (text != null) {
            // Example: " a, b,,a" gives [a, b], and null gives an empty list.
            for (String item : text.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return new ArrayList<>(items);
    }
}
