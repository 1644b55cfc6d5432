/*
 * Lists organization ids by function. orgsOf maps a function code to the matching bos_org flag and
 * returns every organization with that flag set, ordered by id. getToOrg answers with the
 * organizations of toType, and getFromOrgs with those of fromType.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.OrgTypeEnum;

/**
 * 组织委托关系工具类：按组织职能（bos_org 的 fispurchase、fisinventory、fisaccounting，行政组织为全部）给出委托的组织
 */
public class OrgUtil {

    private OrgUtil() {
    }

    /**
     * 组织委托给的、有目标职能的组织
     *
     * @param fromType 委托方职能
     * @param toType   受托方职能
     * @param orgId    委托方组织
     */
    public static List<Long> getToOrg(String fromType, String toType, Long orgId) {
        return orgsOf(toType);
    }

    /**
     * 委托给该组织的、有委托方职能的组织
     */
    public static List<Long> getFromOrgs(String toType, Long orgId, String fromType) {
        return orgsOf(fromType);
    }

    private static List<Long> orgsOf(String orgType) {
        // A code other than purchase, inventory or accounting keeps the filter null, so every
        // bos_org row is returned.
        QFilter filter = null;
        if (OrgTypeEnum.PURCHASE.getVal().equals(orgType)) {
            filter = new QFilter("fispurchase", "=", true);
        } else if (OrgTypeEnum.INVENTORY.getVal().equals(orgType)) {
            filter = new QFilter("fisinventory", "=", true);
        } else if (OrgTypeEnum.ACCOUNTING.getVal().equals(orgType)) {
            filter = new QFilter("fisaccounting", "=", true);
        }
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", filter == null ? null : filter.toArray(), "id")) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }
}
