package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

/**
 * Platform stand-in (Kingdee Cosmic): loads and creates whole data objects of the data store.
 */
public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** The stored object, null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    /** The first stored object that matches, whole; null when none does. */
    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** The stored object (the platform keeps a cache of basedata; the data store is the cache here). */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    /** The stored objects that match, by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : load(entityName, "id", filters)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    /** The stored objects that match, whole (the select list does not narrow them here). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (Map<String, Object> row : Query.rows(entityName, "id", filters, orderBy, -1)) {
            rows.computeIfAbsent(row.get("id"), id -> Store.load(entityName, id));
        }
        return rows.values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Store.type(entityName));
    }
}
