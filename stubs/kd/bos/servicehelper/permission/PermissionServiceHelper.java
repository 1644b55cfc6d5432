package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Platform stand-in (Kingdee Cosmic): the functional permission service. The permissions granted
 * are the rows of the entity {@code perm_userperm}: user, org, app, entitytype (the form) and
 * permitem (the permission item, e.g. 47150e89000000ac "view").
 */
public class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /**
     * Whether the user has the permission item on the form of the app in the org: 1 when a
     * granted row matches, else 0. The org view type (e.g. "15") is not told apart.
     */
    public static int checkPermission(long userId, long orgId, String orgViewType, String appId, String entityNum,
            String permItemId) {
        QFilter filter = new QFilter("user.id", "=", userId)
                .and("org.id", "=", orgId)
                .and("entitytype", "=", entityNum == null ? "" : entityNum)
                .and("permitem", "=", permItemId == null ? "" : permItemId);
        for (DynamicObject row : QueryServiceHelper.query("perm_userperm", "app", filter.toArray())) {
            String app = row.getString("app");
            if ((app == null ? "" : app).equals(appId == null ? "" : appId)) {
                return 1;
            }
        }
        return 0;
    }
}
