package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

/**
 * Platform stand-in (Kingdee Cosmic): runs a standard operation (save, submit, audit, unsubmit,
 * unaudit, delete) on data objects of the data store.
 */
public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /** The operation on the stored objects of those ids. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        java.util.List<DynamicObject> objects = new java.util.ArrayList<>();
        for (Object pk : pks) {
            objects.add(Store.load(entityNumber, pk));
        }
        return executeOperate(operationKey, entityNumber, objects.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject data : dataEntities) {
            if ("delete".equals(operationKey)) {
                Store.delete(entityNumber, data.getPkValue());
                result.getSuccessPkIds().add(data.getPkValue());
                continue;
            }
            String status = "submit".equals(operationKey) || "unaudit".equals(operationKey) ? "B"
                    : "audit".equals(operationKey) ? "C" : "unsubmit".equals(operationKey) ? "A" : null;
            if (status != null && data.containsProperty("billstatus")) {
                data.set("billstatus", status);
            }
            result.getSuccessPkIds().add(Store.save(data));
        }
        return result;
    }
}
