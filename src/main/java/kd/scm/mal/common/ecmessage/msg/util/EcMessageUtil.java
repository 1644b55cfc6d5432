/*
 * Finds purchase orders, or their entries, linked to e-commerce orders in two queries. The
 * e-commerce order entity is first searched for matching ids, and pur_order is then filtered by
 * the entry field that links to that entity. JD orders link through materialentry.jdorder and all
 * others through materialentry.ecorder; the field is chosen by comparing the entity with the JD
 * entity. Null or empty input returns an empty result without running any query.
 */
package kd.scm.mal.common.ecmessage.msg.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.mal.MalNewOrderUtils;

/**
 * 电商消息工具类：电商订单对应的采购订单
 * <p>
 * 采购订单（pur_order）分录 materialentry 以 jdorder 关联京东电商订单，以 ecorder 关联其他电商平台的电商订单。
 */
public class EcMessageUtil {

    private static final String PUR_ORDER = "pur_order";

    private EcMessageUtil() {
    }

    /**
     * 电商订单对应的采购订单分录
     *
     * @param orderNos  电商订单号（filterKey 的值）
     * @param entity    电商订单实体（MalNewOrderUtils.getPlatformId）
     * @param selectors 电商订单的查询字段，须含 id
     * @param filterKey 电商订单号字段，如 number、orderid
     * @return 采购订单分录 ID
     */
    public static Set<String> getPurEntryIdsByEcOrderNo(Set<String> orderNos, String entity, String selectors,
            String filterKey) {
        Set<String> entryIds = new HashSet<>();
        // With null or empty order numbers or a null entity, no query runs and an empty mutable
        // set is returned.
        if (orderNos == null || orderNos.isEmpty() || entity == null) {
            return entryIds;
        }
        Set<Long> ecOrderIds = new HashSet<>();
        // Selectors must include id, because each row's id is read below.
        for (DynamicObject ecOrder : QueryServiceHelper.query(entity, selectors,
                new QFilter(filterKey, "in", orderNos).toArray())) {
            ecOrderIds.add(ecOrder.getLong("id"));
        }
        // The second query is skipped when no e-commerce order matched.
        if (ecOrderIds.isEmpty()) {
            return entryIds;
        }
        for (DynamicObject purEntry : QueryServiceHelper.query(PUR_ORDER, "materialentry.id entryid",
                new QFilter(ecOrderField(entity), "in", ecOrderIds).toArray())) {
            entryIds.add(purEntry.getString("entryid"));
        }
        return entryIds;
    }

    /**
     * 电商父订单对应的采购订单（整单）
     *
     * @param platform  电商平台编码（EcPlatformEnum）
     * @param pOrderIds 电商父订单号：京东为 jdorderid，其他平台为 porderid
     * @return 分录关联了这些电商订单的采购订单；没有时为空数组
     */
    public static DynamicObject[] getPurOrderByEcOrder(String platform, Set<String> pOrderIds) {
        String entity = MalNewOrderUtils.getPlatformId(platform);
        // An unknown platform or an empty id set gives an empty array without querying.
        if (entity == null || pOrderIds == null || pOrderIds.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter ecOrderFilter;
        // For JD the parent number is matched on jdorderid alone. For other platforms it is
        // matched on porderid, and the platform filter is added.
        if (isJdOrder(entity)) {
            ecOrderFilter = new QFilter("jdorderid", "in", pOrderIds);
        } else {
            ecOrderFilter = new QFilter("porderid", "in", pOrderIds).and("platform", "=", platform);
        }
        Set<Long> ecOrderIds = new HashSet<>();
        for (DynamicObject ecOrder : QueryServiceHelper.query(entity, "id", ecOrderFilter.toArray())) {
            ecOrderIds.add(ecOrder.getLong("id"));
        }
        if (ecOrderIds.isEmpty()) {
            return new DynamicObject[0];
        }
        // Loads whole purchase orders rather than only their entries, with the listed header and
        // entry fields.
        return BusinessDataServiceHelper.load(PUR_ORDER,
                "id,billno,billstatus,materialentry.id,materialentry.goods,materialentry.qty,"
                        + "materialentry.jdorder,materialentry.ecorder",
                new QFilter(ecOrderField(entity), "in", ecOrderIds).toArray());
    }

    /** 采购订单分录上关联该电商订单实体的字段 */
    private static String ecOrderField(String entity) {
        // Example: the JD entity gives materialentry.jdorder, and any other entity gives
        // materialentry.ecorder.
        return isJdOrder(entity) ? "materialentry.jdorder" : "materialentry.ecorder";
    }

    private static boolean isJdOrder(String entity) {
        // Both public methods check that entity is not null before they reach this comparison.
        return entity.equals(MalNewOrderUtils.getPlatformId(EcPlatformEnum.ECPLATFORM_JD.getVal()));
    }
}
