package kd.scm.mal.domain.model.plan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商城采购计划（mal_plan）：由 ERP 申请单分录生成的待采购物料
 */
public class MalPlan {

    private static final String MAL_PLAN = "mal_plan";

    private MalPlan() {
    }

    /**
     * 来源申请单分录对应的计划行（申请人、采购员、业务类型、备注、需求日期、需求组织、采购组织、收货组织）
     */
    public static DynamicObject queryMalPlanBySrcEntryId(String srcEntryId) {
        return QueryServiceHelper.queryOne(MAL_PLAN, "entryentity.entryreqperson.id,person,businesstype,remark,entryentity.reqdate,"
                + "entryentity.entryreqorg.id,org.id,entryentity.entryrcvorg.id", new QFilter("entryentity.srcentryid", "=", srcEntryId).toArray());
    }
}
