/*
 * Builds a default organization set for a demand department through a chain of lookups on the org
 * service the factory returns, each step feeding the next.
 */
package kd.scm.mal.business.org.service;

import kd.scm.mal.business.org.entity.MalOrgRelation;
import kd.scm.mal.common.org.IMalOrgService;
import kd.scm.mal.common.org.MalOrgServiceFactory;

/**
 * 下单组织服务
 */
public class MalOrgRelationService {

    /**
     * 需求部门的默认组织：成本中心为需求部门，采购、收货、结算组织取默认，收票与费用承担组织为结算组织
     */
    public MalOrgRelation getOrgRelationByDptOrgId(Long dptOrgId) {
        IMalOrgService orgService = MalOrgServiceFactory.getMalOrgService();
        MalOrgRelation relation = new MalOrgRelation();
        relation.setDepOrgId(dptOrgId);
        relation.setCostOrgId(dptOrgId);
        relation.setPurOrgId(orgService.getDefaultPurchaseOrg(dptOrgId));
        // Must run after the purchase organization is set, because the receiving organization is
        // looked up from it; a null lookup result is stored as 0.
        relation.setRcvOrgId(orgService.getDefaultInvOrg(relation.getPurOrgId()));
        // Needs both the purchase and receiving organizations, so it has to stay after the two
        // lines above.
        relation.setSettleOrgId(orgService.getDefaultSettleOrg(relation.getPurOrgId(), relation.getRcvOrgId()));
        relation.setInvoiceOrgId(relation.getSettleOrgId());
        relation.setExpenseOrgId(relation.getSettleOrgId());
        return relation;
    }
}
