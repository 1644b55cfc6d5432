package kd.bos.servicehelper.operation;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

/**
 * Platform stand-in (Kingdee Cosmic): runs a standard operation (save, submit, audit, unsubmit,
 * unaudit, delete) on data objects of the data store, or an operation's own server side (its plug-ins).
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
        if (runOpPlugins(operationKey, entityNumber, dataEntities, option)) {
            for (DynamicObject data : dataEntities) {
                result.getSuccessPkIds().add(data.getPkValue());
            }
            return result;
        }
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

    /**
     * An operation with a server side of the product's own (the entity metadata's "opplugins" for that key):
     * its plug-ins change the objects, which are then saved; false when the operation has none.
     */
    public static boolean runOpPlugins(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        Meta meta = Meta.of(entityNumber);
        JSONObject opPlugins = meta == null ? null : meta.getJson().getJSONObject("opplugins");
        if (opPlugins == null || opPlugins.getJSONArray(operationKey) == null) {
            return false;
        }
        for (String className : opPlugins.getJSONArray(operationKey).toJavaList(String.class)) {
            try {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
                plugIn.setOption(option);
                plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, dataEntities));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation plug-in " + className, e);
            }
        }
        for (DynamicObject data : dataEntities) {
            Store.save(data);
        }
        return true;
    }
}
