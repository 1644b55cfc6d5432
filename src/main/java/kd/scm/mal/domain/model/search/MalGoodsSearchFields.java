/*
 * Maps the field names used in search parameters, filters and aggregations to pbd_goods property
 * paths, and turns a nested search filter into a QFilter on goods. A name is trimmed and
 * lower-cased, looked up in a fixed alias table, then checked against the goods entity metadata. A
 * field with no goods path makes positive conditions match nothing and negative ones match
 * everything. Any condition on price becomes a two-branch filter on shop price and tax price.
 */
package kd.scm.mal.domain.model.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.scm.common.es.storage.EsFilterField;

/**
 * 商品搜索字段：搜索参数、过滤条件、聚合中的字段名（goodsid、classnumber、suppliername 等）对应的商品（pbd_goods）字段，
 * 及过滤条件到商品查询条件的翻译。没有对应的字段名若是商品的字段则按商品字段；价格（price）为商城价，未维护商城价时为含税价。
 */
public final class MalGoodsSearchFields {

    /** 商品 */
    public static final String PBD_GOODS = "pbd_goods";
    /** 价格：商城价，未维护时取含税价 */
    public static final String PRICE = "price";

    /**
     * Keys are lower case because toGoodsPath lower-cases before the lookup; several aliases share
     * a path, e.g. goodsid and id both give id.
     */
    private static final Map<String, String> FIELDS = new HashMap<>();

    static {
        FIELDS.put("goodsid", "id");
        FIELDS.put("id", "id");
        FIELDS.put("number", "number");
        FIELDS.put("goodsnumber", "number");
        FIELDS.put("sku", "number");
        FIELDS.put("name", "name");
        FIELDS.put("goodsname", "name");
        FIELDS.put("model", "model");
        FIELDS.put("source", "source");
        FIELDS.put("platform", "source");
        FIELDS.put("classid", "category");
        FIELDS.put("categoryid", "category");
        FIELDS.put("category", "category");
        FIELDS.put("classnumber", "category.number");
        FIELDS.put("categorynumber", "category.number");
        FIELDS.put("classname", "category.name");
        FIELDS.put("categoryname", "category.name");
        FIELDS.put("classlongnumber", "category.longnumber");
        FIELDS.put("brandid", "brand");
        FIELDS.put("brand", "brand");
        FIELDS.put("brandnumber", "brand.number");
        FIELDS.put("brandname", "brand.name");
        FIELDS.put("supplierid", "supplier");
        FIELDS.put("supplier", "supplier");
        FIELDS.put("suppliernumber", "supplier.number");
        FIELDS.put("suppliername", "supplier.name");
        FIELDS.put("centralpurtype", "centralpurtype");
        FIELDS.put(PRICE, PRICE);
    }

    private MalGoodsSearchFields() {
    }

    /**
     * 搜索字段对应的商品字段（可为“基础资料.属性”），价格为 {@link #PRICE}；不是商品字段时为 null
     */
    public static String toGoodsPath(String field) {
        // Null or blank names have no goods path.
        if (field == null || field.trim().isEmpty()) {
            return null;
        }
        String key = field.trim().toLowerCase(Locale.ROOT);
        String path = FIELDS.get(key);
        if (path != null) {
            return path;
        }
        // Fallback: only the part before the first dot is checked, e.g. if goods has a unit
        // property, "unit.name" is returned unchanged; entry properties and missing metadata give
        // null.
        MainEntityType goodsType = EntityMetadataCache.getDataEntityType(PBD_GOODS);
        DynamicProperty property = goodsType == null ? null : goodsType.getProperty(key.split("\\.")[0]);
        return property == null || property instanceof EntryProp ? null : key;
    }

    /**
     * 商品字段是否基础资料（其值为 ID，名称为“字段.name”）
     */
    public static boolean isBasedata(String goodsPath) {
        // A dotted path already reaches into a base-data property, so it is never base data
        // itself; e.g. "brand" can be true, but "brand.name" is always false.
        if (goodsPath == null || goodsPath.contains(".")) {
            return false;
        }
        MainEntityType goodsType = EntityMetadataCache.getDataEntityType(PBD_GOODS);
        return goodsType != null && goodsType.getProperty(goodsPath) instanceof BasedataProp;
    }

    /**
     * 过滤条件翻译为商品查询条件：本条件且所有“且”条件，再或任一“或”条件
     */
    public static QFilter toQFilter(EsFilterField filter) {
        // and and or add to result in place; the and-filters are attached first, then the
        // or-filters, each translated by the same recursion.
        QFilter result = condition(filter.getField(), filter.getOp(), filter.getValues());
        for (EsFilterField andFilter : filter.getAndFilters()) {
            result.and(toQFilter(andFilter));
        }
        for (EsFilterField orFilter : filter.getOrFilters()) {
            result.or(toQFilter(orFilter));
        }
        return result;
    }

    /**
     * 价格条件：商城价大于 0 时比商城价，否则比含税价
     */
    public static QFilter priceFilter(String cp, Object value) {
        // A row with shopprice above 0 compares shopprice, any other row compares taxprice; e.g.
        // for ">=" 100, shopprice 120 matches, while shopprice 0 with taxprice 90 does not.
        QFilter shopPrice = new QFilter("shopprice", ">", 0).and("shopprice", cp, value);
        QFilter taxPrice = new QFilter("shopprice", "<=", 0).and("taxprice", cp, value);
        return shopPrice.or(taxPrice);
    }

    /** 不满足的条件 */
    public static QFilter matchNothing() {
        // No id is in an empty list, so this matches no row.
        return new QFilter("id", "in", Collections.emptyList());
    }

    /** 总满足的条件 */
    public static QFilter matchAll() {
        // A stored goods row always has an id, so this matches every row.
        return new QFilter("id", "is not null", null);
    }

    private static QFilter condition(String field, String op, Object[] values) {
        // A missing op means equality; trimming and lower-casing let " IN " work like "in".
        String cp = op == null || op.trim().isEmpty() ? "=" : op.trim().toLowerCase(Locale.ROOT);
        // Null values count as an empty list.
        List<Object> valueList = values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
        // Ops starting with "!" or "not", plus "<>" and "is null", count as negative; "is not
        // null" does not.
        boolean negative = cp.startsWith("!") || cp.startsWith("not") || "<>".equals(cp) || "is null".equals(cp);
        String path = toGoodsPath(field);
        if (path == null) {
            // 没有这个字段的商品：肯定的条件都不满足，否定的条件都满足
            return negative ? matchAll() : matchNothing();
        }
        switch (cp) {
            case "=": case "==": case "term":
                // One value gives "=", otherwise "in", e.g. [a, b] gives in [a, b]; no values
                // gives an empty in, which matches nothing.
                return valueList.size() == 1 ? simple(path, "=", valueList.get(0)) : simple(path, "in", valueList);
            case "in": case "terms":
                return simple(path, "in", valueList);
            case "!=": case "<>":
                // One value gives "!=", otherwise "not in".
                return valueList.size() == 1 ? simple(path, "!=", valueList.get(0)) : simple(path, "not in", valueList);
            case "not in":
                return simple(path, "not in", valueList);
            // Each value becomes a contains pattern, and the patterns are ORed together; no values
            // matches nothing.
            case "like": case "match": case "wildcard": {
                QFilter result = null;
                for (Object value : valueList) {
                    QFilter like = simple(path, "like", likePattern(value));
                    result = result == null ? like : result.or(like);
                }
                return result == null ? matchNothing() : result;
            }
            case "not like": {
                // Starts from match-all and ANDs each not-like pattern, so no values leaves every
                // row matching.
                QFilter result = matchAll();
                for (Object value : valueList) {
                    result.and(simple(path, "not like", likePattern(value)));
                }
                return result;
            }
            case ">": case ">=": case "<": case "<=":
                // Range comparisons use only the first value; any extra values are ignored.
                return valueList.isEmpty() ? matchNothing() : simple(path, cp, valueList.get(0));
            case "is null": case "is not null":
                // Null checks ignore the values.
                return simple(path, cp, null);
            default:
                // Unknown ops are treated like "=".
                return valueList.size() == 1 ? simple(path, "=", valueList.get(0)) : simple(path, "in", valueList);
        }
    }

    private static QFilter simple(String path, String cp, Object value) {
        // Price goes through priceFilter, so every operator, including in and like, applies to
        // both price columns.
        return PRICE.equals(path) ? priceFilter(cp, value) : new QFilter(path, cp, value);
    }

    private static String likePattern(Object value) {
        String text = value == null ? "" : String.valueOf(value);
        // A value that already has % is used as given; otherwise it is wrapped, e.g. "pen" becomes
        // "%pen%", and null becomes "%%".
        return text.contains("%") ? text : "%" + text + "%";
    }
}
