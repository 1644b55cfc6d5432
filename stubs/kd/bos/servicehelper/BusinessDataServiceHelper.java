package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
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

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Store.type(entityName));
    }
}
