/*
 * Queries the mall purchase plan (mal_plan) flattened to one row per entry, selected by source
 * application entry ids or by plan ids. PURCHASE_SELECT lists the fields that
 * MalMatGoodsInitParam.getParamForInitPurchase reads, so the two must change together.
 */
package kd.scm.mal.domain.model.plan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商城采购计划（mal_plan）：由 ERP 申请单分录生成的待采购物料
 */
public class MalPlan {

    private static final String MAL_PLAN = "mal_plan";
    /** 选购用的计划行字段（每个分录一行） */
    private static final String PURCHASE_SELECT = "id,entryentity.id,entryentity.material.id,entryentity.material.number,"
            + "entryentity.qty,entryentity.orderedqty,entryentity.unit.id,entryentity.linetype.id,entryentity.entryreqorg.id,"
            + "entryentity.entryrcvorg.id,entryentity.srcbilltype,entryentity.srcbillid,entryentity.srcentryid";

    private MalPlan() {
    }

    /**
     * 来源申请单分录对应的计划行（申请人、采购员、业务类型、备注、需求日期、需求组织、采购组织、收货组织）
     */
    public static DynamicObject queryMalPlanBySrcEntryId(String srcEntryId) {
        // Returns a single row even when several entries share the source entry id.
        return QueryServiceHelper.queryOne(MAL_PLAN, "entryentity.entryreqperson.id,person,businesstype,remark,entryentity.reqdate,"
                + "entryentity.entryreqorg.id,org.id,entryentity.entryrcvorg.id", new QFilter("entryentity.srcentryid", "=", srcEntryId).toArray());
    }

    /**
     * 来源申请单分录对应的计划行（选购用，每个分录一行，按分录顺序）
     *
     * @param srcEntryIds 来源申请单分录 ID
     */
    public static DynamicObjectCollection queryMalPlanBySrcEntryIds(Set<String> srcEntryIds) {
        // Sorting by id then entryentity.seq groups rows by plan and keeps entry order within each
        // plan.
        return QueryServiceHelper.query(MAL_PLAN, PURCHASE_SELECT, new QFilter("entryentity.srcentryid", "in", srcEntryIds).toArray(),
                "id,entryentity.seq");
    }

    /**
     * 采购计划的全部计划行（选购用，每个分录一行，按计划、分录顺序）
     *
     * @param planIds 采购计划 ID（来自 JSON 时元素可能是 Integer）
     */
    public static DynamicObjectCollection queryMalPlanByIds(List<Long> planIds) {
        List<Long> ids = new ArrayList<>(planIds.size());
        // Reading each element as Object avoids a Long cast, so an Integer from JSON works, e.g.
        // 12 gives "12" and then 12L; a null element becomes "null" and Long.valueOf throws
        // NumberFormatException.
        for (Object planId : (Collection<?>) planIds) {
            ids.add(Long.valueOf(String.valueOf(planId)));
        }
        return QueryServiceHelper.query(MAL_PLAN, PURCHASE_SELECT, new QFilter("id", "in", ids).toArray(), "id,entryentity.seq");
    }
}
