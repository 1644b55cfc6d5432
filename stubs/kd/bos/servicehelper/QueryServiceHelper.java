package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

/**
 * Platform stand-in (Kingdee Cosmic): queries of the data store; rows are flat, keyed by the
 * select text or its alias.
 */
public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Query.collection(entityName, Query.rows(entityName, selectFields, filters, orderBys, -1));
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.rows(entityName, "id", filters, null, 1).isEmpty();
    }

    /** The first matching row, null when nothing matches. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<Map<String, Object>> rows = Query.rows(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : Query.collection(entityName, rows).get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /** At most {@code top} rows (-1: all). */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        // algoKey is ignored in this stub, while the platform passes it on to the data set it
        // builds.
        return Query.dataSet(Query.rows(entityName, selectFields, filters, orderBys, top));
    }
}
