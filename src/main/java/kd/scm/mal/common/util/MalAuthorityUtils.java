/*
 * Builds the department filter for viewing mall orders. A numeric user id that exists in bos_user
 * is limited to the demand orgs the org service returns for that user. Any other user gets null,
 * which means no restriction.
 */
package kd.scm.mal.common.util;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.common.org.MalOrgServiceFactory;

/**
 * 商城数据权限工具类
 */
public class MalAuthorityUtils {

    private MalAuthorityUtils() {
    }

    /**
     * 商城订单的查看权限：用户只能查看其任职部门（bos_user 分录 dpt）的订单；
     * 不在用户资料（bos_user）中的用户（如系统用户、未登录）不受限制。
     *
     * @param userId   用户 ID
     * @param orgField 单据上需求部门的字段（如 deporg.id）
     * @param entity   过滤的单据标识
     * @return 按部门过滤的条件，不受限制时为 null
     */
    public static QFilter getMalOrderViewAuthorityFilter(String userId, String orgField, String entity) {
        long id;
        try {
            id = Long.parseLong(userId);
        } catch (NumberFormatException e) {
            // A null or non-numeric user id is treated as unrestricted, because parseLong throws
            // NumberFormatException for both.
            return null;
        }
        if (!QueryServiceHelper.exists("bos_user", new QFilter("id", "=", id).toArray())) {
            return null;
        }
        List<Long> orgIds = MalOrgServiceFactory.getMalOrgService().getDemandOrgList(id);
        // The org list is used as is in an in-condition.
        return new QFilter(orgField, "in", orgIds);
    }
}
