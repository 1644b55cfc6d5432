package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

/**
 * Platform stand-in (Kingdee Cosmic): deletes the rows of an entity that match.
 */
public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Deletes the rows of those ids. */
    public static int delete(DynamicObjectType type, Object[] pks) {
        int deleted = 0;
        for (Object pk : pks) {
            deleted += Store.delete(type.getName(), pk) ? 1 : 0;
        }
        return deleted;
    }

    public static int delete(String entityName, QFilter[] filters) {
        int deleted = 0;
        for (Map<String, Object> row : Query.rows(entityName, "id", filters, null, -1)) {
            deleted += Store.delete(entityName, row.get("id")) ? 1 : 0;
        }
        return deleted;
    }
}
