/*
 * Contract for org ranges and defaults. Each default method is expected to choose from the
 * matching range method, using getSelectDefault as the shared rule.
 */
package kd.scm.mal.common.org;

import java.util.List;

/**
 * 商城组织服务：需求部门、采购组织、收货组织、结算组织的可选范围与默认值（没有时为 0）
 */
public interface IMalOrgService {

    List<Long> getDemandOrgList(Long personId);

    List<Long> getPurchaseOrgList(Long dptOrgId);

    List<Long> getInvOrgList(Long purOrgId);

    List<Long> getSettleOrgList(Long purOrgId, Long orgId);

    Long getDefaultDemandOrgByUser(Long userId);

    Long getDefaultPurchaseOrg(Long dptOrgId);

    Long getDefaultInvOrg(Long purOrgId);

    Long getDefaultSettleOrg(Long purOrgId, Long orgId);

    /**
     * 范围中的默认组织：默认组织在范围中时为它，否则为范围中的第一个，范围为空时为 0
     */
    default Long getSelectDefault(List<Long> orgIds, Long defaultOrgId) {
        // Example: range [5, 7] with default 7 gives 7; with default 9 it gives 5; an empty range
        // gives 0.
        if (orgIds.contains(defaultOrgId)) {
            return defaultOrgId;
        }
        return orgIds.isEmpty() ? 0L : orgIds.get(0);
    }
}
