/*
 * Builds the filter-bar definitions used by search. loadAll starts from three built-in
 * aggregations, then walks the pbd_esaggregation rows in seq, id order: a disabled row removes
 * that id, and any other row changes or adds one. Only aggregations whose field resolves to a
 * goods path are returned, and a blank name is replaced by the field text. Name, field and the
 * attribute flag change only inside loadAll.
 */
package kd.scm.mal.domain.model.search;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 搜索聚合（筛选栏的定义）：按商品的哪个搜索字段聚合、名称、是否属性筛选。
 * 内置商品来源、商品分类、品牌三个聚合；搜索聚合配置（pbd_esaggregation）中同 ID 的行改其名称、字段、是否属性筛选或停用它（enable 为 "0"），
 * 其他启用的行按顺序号（seq）追加为更多的筛选栏。
 */
public class MalSearchAggregation {

    /** 搜索聚合配置 */
    public static final String PBD_ESAGGREGATION = "pbd_esaggregation";
    /** 商品来源聚合 */
    public static final long SOURCE_AGG_ID = 1575581956186615808L;
    /** 商品分类聚合 */
    public static final long CATEGORY_AGG_ID = 1575581956186615809L;
    /** 品牌聚合 */
    public static final long BRAND_AGG_ID = 1575581956186615810L;
    /** 停用 */
    private static final String DISABLE = "0";

    private final long id;
    private String name;
    private String field;
    private boolean others;

    /**
     * Name and field may be null here; loadAll fills or replaces them from config.
     */
    public MalSearchAggregation(long id, String name, String field, boolean others) {
        this.id = id;
        this.name = name;
        this.field = field;
        this.others = others;
    }

    /**
     * 启用的搜索聚合，内置的在前，配置追加的按顺序号在后
     */
    public static List<MalSearchAggregation> loadAll() {
        // Insertion order puts the built-ins first, in fixed order, with new ids appended in
        // config order.
        Map<Long, MalSearchAggregation> aggregations = new LinkedHashMap<>();
        aggregations.put(SOURCE_AGG_ID, new MalSearchAggregation(SOURCE_AGG_ID,
                ResManager.loadKDString("商品来源", "MalSearchAggregation_0", "scm-mal-formplugin"), "source", false));
        aggregations.put(CATEGORY_AGG_ID, new MalSearchAggregation(CATEGORY_AGG_ID,
                ResManager.loadKDString("商品分类", "MalSearchAggregation_1", "scm-mal-formplugin"), "classid", false));
        aggregations.put(BRAND_AGG_ID, new MalSearchAggregation(BRAND_AGG_ID,
                ResManager.loadKDString("品牌", "MalSearchAggregation_2", "scm-mal-formplugin"), "brandid", false));
        // A null filter reads every config row.
        for (DynamicObject row : QueryServiceHelper.query(PBD_ESAGGREGATION, "id,name,field,isothers,enable", null, "seq,id")) {
            long id = row.getLong("id");
            // Only the text "0" disables an aggregation; any other value, empty included, counts
            // as enabled, and disabling a built-in id removes it.
            if (DISABLE.equals(row.getString("enable"))) {
                aggregations.remove(id);
                continue;
            }
            // A built-in matched by id keeps its place; an unknown id is appended with no name or
            // field.
            MalSearchAggregation aggregation = aggregations.computeIfAbsent(id, key -> new MalSearchAggregation(key, null, null, false));
            // Blank name or field leaves the existing value; isothers is always overwritten, so a
            // config row can turn a built-in into an attribute filter.
            if (StringUtils.isNotBlank(row.getString("name"))) {
                aggregation.name = row.getString("name");
            }
            if (StringUtils.isNotBlank(row.getString("field"))) {
                aggregation.field = row.getString("field").trim();
            }
            aggregation.others = row.getBoolean("isothers");
        }
        List<MalSearchAggregation> result = new ArrayList<>();
        for (MalSearchAggregation aggregation : aggregations.values()) {
            // Drops any aggregation whose field is blank or maps to no goods field, e.g. a new
            // config id with a blank field.
            if (StringUtils.isNotBlank(aggregation.field) && MalGoodsSearchFields.toGoodsPath(aggregation.field) != null) {
                if (StringUtils.isBlank(aggregation.name)) {
                    // The field text is used when the name is blank.
                    aggregation.name = aggregation.field;
                }
                result.add(aggregation);
            }
        }
        return result;
    }

    /** 聚合 ID */
    public long getId() {
        return id;
    }

    /** 名称（筛选栏标题） */
    public String getName() {
        return name;
    }

    /** 聚合的商品搜索字段，见 {@link MalGoodsSearchFields} */
    public String getField() {
        return field;
    }

    /** 是否属性筛选 */
    public boolean isOthers() {
        return others;
    }
}
