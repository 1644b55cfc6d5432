package kd.bos.mvc.list;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

/**
 * Platform stand-in (Kingdee Cosmic): gives a list its rows: whole objects of the listed entity
 * that pass the list's filters, newest first.
 */
public class ListDataProvider {

    private String entityName;
    private QFilter[] filters;

    /** What the list queries (set by the list before it asks for data). */
    public void setQuery(String entityName, QFilter[] filters) {
        this.entityName = entityName;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<Map<String, Object>> ids = Query.rows(entityName, "id", filters, "id desc", -1);
        DynamicObjectCollection rows = new DynamicObjectCollection(Store.type(entityName), null);
        for (int i = start; i < ids.size() && (limit < 0 || i < start + limit); i++) {
            rows.add(Store.load(entityName, ids.get(i).get("id")));
        }
        return rows;
    }
}
