package kd.scm.pmm.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.malcore.domain.GoodsSameRule;

/**
 * Stand-in for the purchasing-management (pmm) micro-service {@code IPmmGoodsSameRuleService}
 * (another app's service, reached through {@code DispatchServiceHelper.invokeBizService("scm", "pmm",
 * "IPmmGoodsSameRuleService", ...)}): the same-goods rules of goods classes. It answers from the run's
 * data: the rules are the entity {@code pmm_goodssamerule} (rows of {@code category}, the goods class
 * it is set on and that its sub-classes inherit; {@code samefields}, the goods ({@code pbd_goods})
 * fields that must be equal, separated by commas, e.g. "brand,model"; {@code sort}, the order of the
 * same goods, by default "price_true"; {@code enable}), the goods from {@code pbd_goods} and the
 * classes from {@code mdr_goodsclass}.
 */
public class PmmGoodsSameRuleService {

    private static final String RULES = "pmm_goodssamerule";
    private static final String DEFAULT_SORT = "price_true";

    public PmmGoodsSameRuleService() {
        // created by the service registry
    }

    /**
     * The same-goods rule of a goods: the enabled rule of its class, else of the nearest parent class
     * that has one. Its filters: the same class as the goods, and each field of the rule equal to the
     * goods' value (empty: "is null"); they match the goods itself too. Without a goods or a rule the
     * filters are empty. Never null.
     *
     * @param goodsId the mall goods ({@code pbd_goods} id)
     * @param source the goods' source (platform); the rule does not depend on it
     */
    public GoodsSameRule getSameGoodsRuleEsFilterByGoodsId(Long goodsId, String source) {
        GoodsSameRule result = new GoodsSameRule();
        result.setGoodsId(goodsId);
        result.setSort(DEFAULT_SORT);
        DynamicObject goods = goodsId == null ? null
                : QueryServiceHelper.queryOne("pbd_goods", "id,category", new QFilter("id", "=", goodsId).toArray());
        if (goods == null || goods.getLong("category") == 0L) {
            return result;
        }
        DynamicObject rule = findRule(goods.getLong("category"));
        if (rule == null) {
            return result;
        }
        List<EsFilterField> filters = new ArrayList<>();
        filters.add(new EsFilterField("category", "=", new Object[]{goods.getLong("category")}));
        String sameFields = rule.getString("samefields");
        for (String field : sameFields == null ? new String[0] : sameFields.split(",")) {
            String name = field.trim().toLowerCase();
            if (name.isEmpty() || "category".equals(name)) {
                continue;
            }
            DynamicObject value = QueryServiceHelper.queryOne("pbd_goods", name, new QFilter("id", "=", goodsId).toArray());
            Object raw = value == null ? null : value.get(name);
            Object fieldValue = raw instanceof Number ? raw : (raw == null ? null : value.getString(name));
            if (fieldValue == null || fieldValue.toString().trim().isEmpty()) {
                filters.add(new EsFilterField(name, "is null", null));
            } else {
                filters.add(new EsFilterField(name, "=", new Object[]{fieldValue}));
            }
        }
        result.setRuleId(rule.getLong("id"));
        result.setEsFilterFields(filters);
        String sort = rule.getString("sort");
        result.setSort(sort == null || sort.trim().isEmpty() ? DEFAULT_SORT : sort.trim());
        return result;
    }

    /** The enabled rule of the class or of its nearest parent class that has one; null when none. */
    private static DynamicObject findRule(long categoryId) {
        Set<Long> seen = new HashSet<>();
        long current = categoryId;
        while (current != 0L && seen.add(current)) {
            DynamicObject rule = QueryServiceHelper.queryOne(RULES, "id,samefields,sort",
                    new QFilter("category", "=", current).and("enable", "=", true).toArray());
            if (rule != null) {
                return rule;
            }
            DynamicObject goodsClass = QueryServiceHelper.queryOne("mdr_goodsclass", "parent",
                    new QFilter("id", "=", current).toArray());
            current = goodsClass == null ? 0L : goodsClass.getLong("parent");
        }
        return null;
    }
}
