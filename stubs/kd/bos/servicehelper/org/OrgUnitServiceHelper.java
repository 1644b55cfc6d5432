package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Platform stand-in (Kingdee Cosmic): the administrative structure of the organizations ({@code bos_org.parent}).
 */
public class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The organizations below those (all levels), with them when {@code includeSelf}. */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSelf) {
        List<Long> result = new ArrayList<>(includeSelf ? orgIds : new ArrayList<>());
        List<Long> level = orgIds;
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter("parent", "in", level).toArray())) {
                if (!result.contains(org.getLong("id"))) {
                    next.add(org.getLong("id"));
                }
            }
            result.addAll(next);
            level = next;
        }
        return result;
    }
}
