/*
 * Holds one shared org service and reads the mall delegation switch. Purchase, inventory and
 * accounting ranges come from bos_org function flags, and demand ranges from the user's department
 * entries. Each range is queried again on every call. Defaults are picked from their range through
 * getSelectDefault, so a default is always in its range, or 0 when the range is empty.
 */
package kd.scm.mal.common.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商城组织服务工厂。组织（bos_org）的职能为 fispurchase（采购）、fisinventory（库存）、fisaccounting（核算）；
 * 用户的需求部门为其任职部门（bos_user 分录 dpt），默认为其中的登录组织。
 */
public class MalOrgServiceFactory {

    /**
     * One stateless instance is shared by every caller and keeps no data between calls.
     */
    private static final IMalOrgService ORG_SERVICE = new FunctionOrgService();

    private MalOrgServiceFactory() {
    }

    /**
     * 是否启用了组织委托关系（商城参数 delegantrelation）
     */
    public static boolean hasDelegantRalation() {
        // Reads one mall parameter record with no filter; a missing record counts as the switch
        // being off.
        DynamicObject param = QueryServiceHelper.queryOne("mal_sysparam", "delegantrelation", null);
        return param != null && param.getBoolean("delegantrelation");
    }

    public static IMalOrgService getMalOrgService() {
        return ORG_SERVICE;
    }

    /**
     * 按组织职能给出范围：默认为本组织（有该职能时），否则为范围中的第一个
     */
    private static class FunctionOrgService implements IMalOrgService {

        private static List<Long> orgsWith(String function) {
            List<Long> orgIds = new ArrayList<>();
            // Ordered by id, so the fallback default, the first org in a range, has the lowest id.
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter(function, "=", true).toArray(), "id")) {
                orgIds.add(org.getLong("id"));
            }
            return orgIds;
        }

        @Override
        public List<Long> getDemandOrgList(Long personId) {
            List<Long> orgIds = new ArrayList<>();
            // Each user entry row gives one department; zero ids and repeats are skipped, and
            // first-seen order is kept.
            for (DynamicObject row : QueryServiceHelper.query("bos_user", "entryentity.dpt dpt", new QFilter("id", "=", personId).toArray())) {
                if (row.getLong("dpt") != 0L && !orgIds.contains(row.getLong("dpt"))) {
                    orgIds.add(row.getLong("dpt"));
                }
            }
            return orgIds;
        }

        @Override
        public List<Long> getPurchaseOrgList(Long dptOrgId) {
            // Lists every org with the purchase function, in id order.
            return orgsWith("fispurchase");
        }

        @Override
        public List<Long> getInvOrgList(Long purOrgId) {
            return orgsWith("fisinventory");
        }

        @Override
        public List<Long> getSettleOrgList(Long purOrgId, Long orgId) {
            return orgsWith("fisaccounting");
        }

        @Override
        public Long getDefaultDemandOrgByUser(Long userId) {
            // The login org when it is one of the user's departments, else the first department,
            // else 0.
            return getSelectDefault(getDemandOrgList(userId), RequestContext.get().getOrgId());
        }

        @Override
        public Long getDefaultPurchaseOrg(Long dptOrgId) {
            // Example: department org 12 is kept if it has the purchase function; otherwise the
            // lowest-id purchase org is chosen.
            return getSelectDefault(getPurchaseOrgList(dptOrgId), dptOrgId);
        }

        @Override
        public Long getDefaultInvOrg(Long purOrgId) {
            return getSelectDefault(getInvOrgList(purOrgId), purOrgId);
        }

        @Override
        public Long getDefaultSettleOrg(Long purOrgId, Long orgId) {
            List<Long> settleOrgs = getSettleOrgList(purOrgId, orgId);
            // Prefers the given org, then the purchase org, then the first accounting org, then 0.
            return settleOrgs.contains(orgId) ? orgId : getSelectDefault(settleOrgs, purOrgId);
        }
    }
}
