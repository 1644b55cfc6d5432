/*
 * Finds the users who share a business partner with the current user, using two queries on
 * bos_bizpartneruser. The first gets the partners the user belongs to; the second gets every user
 * row linked to any of them.
 */
package kd.scm.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商务伙伴人员工具类
 */
public class PurBizPersonUtil {

    private PurBizPersonUtil() {
    }

    /**
     * 当前用户所属商务伙伴的全部用户（账号及其子账号）
     *
     * @param alias 用户列的别名
     */
    public static DynamicObjectCollection getBizPartners(String alias) {
        QFilter mine = new QFilter("user", "=", Long.valueOf(RequestContext.get().getCurrUserId()));
        Set<Object> bizPartners = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_bizpartneruser", "bizpartner", mine.toArray())) {
            bizPartners.add(row.get("bizpartner"));
        }
        // The select is "user" followed by the alias, so each row exposes the user id under that
        // alias. The current user is among the results.
        return QueryServiceHelper.query("bos_bizpartneruser", "user " + alias,
                new QFilter("bizpartner", "in", bizPartners).toArray());
    }
}
