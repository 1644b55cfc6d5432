package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Platform stand-in (Kingdee Cosmic): the rows a list query gives.
 */
public class QueryResult {

    private final DynamicObjectCollection collection;

    public QueryResult(DynamicObjectCollection collection) {
        this.collection = collection;
    }

    public DynamicObjectCollection getCollection() {
        return collection;
    }
}
