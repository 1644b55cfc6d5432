package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

/**
 * Platform stand-in (Kingdee Cosmic): saves data objects into the data store.
 */
public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Runs the save operation: the objects are saved, their ids are the result's success ids. */
    public static OperationResult saveOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, dataEntities, option);
    }

    public static Object[] save(kd.bos.dataentity.metadata.IDataEntityType type, DynamicObject[] dataEntities) {
        return save(dataEntities);
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] ids = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            ids[i] = Store.save(dataEntities[i]);
        }
        return ids;
    }
}
