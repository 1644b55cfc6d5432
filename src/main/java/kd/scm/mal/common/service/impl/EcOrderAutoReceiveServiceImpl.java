/*
 * Builds one draft receipt for each audited purchase order and saves them all in one operation.
 * For each order, it copies the selected material entries into receipt entries: goods, full
 * quantity, and the source order and entry references. Receipts that end up with no entries are
 * dropped before the single save.
 */
package kd.scm.mal.common.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.mal.common.service.IEcOrderAutoReceiveService;

/**
 * 电商订单自动收货服务（采购订单在本系统）：每张已审核的采购订单（同一张只算一次）生成一张收货单（pur_receipt），
 * 收所选分录的全部数量，分录记下源单（采购订单及其分录）
 */
public class EcOrderAutoReceiveServiceImpl implements IEcOrderAutoReceiveService {

    /** 收货单 */
    static final String PUR_RECEIPT = "pur_receipt";

    private static final String PUR_ORDER = "pur_order";

    /** 已审核 */
    private static final String AUDIT = "C";

    /** 暂存 */
    private static final String SAVE = "A";

    @Override
    public void autoReceive(DynamicObject[] purOrders, Set<String> entryIds) {
        List<DynamicObject> receipts = new ArrayList<>(purOrders.length);
        Set<Object> purOrderIds = new HashSet<>();
        for (DynamicObject purOrder : purOrders) {
            // A repeated order is skipped because the set add returns false for a primary key seen
            // before, and any order whose billstatus is not "C" is skipped too; orders [A, A, B in
            // draft] give at most one receipt, for A.
            if (!purOrderIds.add(purOrder.getPkValue()) || !AUDIT.equals(purOrder.getString("billstatus"))) {
                continue;
            }
            DynamicObject receipt = BusinessDataServiceHelper.newDynamicObject(PUR_RECEIPT);
            receipt.set("billstatus", SAVE);
            receipt.set("biztime", new Date());
            receipt.set("creator", RequestContext.get().getCurrUserId());
            for (DynamicObject purEntry : purOrder.getDynamicObjectCollection("materialentry")) {
                // Entry ids are compared as strings, so entryIds must hold the string form of the
                // materialentry ids.
                if (!entryIds.contains(purEntry.getString("id"))) {
                    continue;
                }
                DynamicObject receiptEntry = receipt.getDynamicObjectCollection("billentry").addNew();
                receiptEntry.set("goods", purEntry.get("goods"));
                // Receives the whole ordered quantity of the entry; partial quantities are not
                // considered.
                receiptEntry.set("qty", purEntry.getBigDecimal("qty"));
                receiptEntry.set("srcbillentity", PUR_ORDER);
                receiptEntry.set("srcbillid", purOrder.getPkValue());
                receiptEntry.set("srcbillnumber", purOrder.getString("billno"));
                // The proxy queries this srcbillentryid value to recognise entries that already
                // have a receipt.
                receiptEntry.set("srcbillentryid", purEntry.getPkValue());
            }
            if (!receipt.getDynamicObjectCollection("billentry").isEmpty()) {
                receipts.add(receipt);
            }
        }
        if (!receipts.isEmpty()) {
            // One save call covers every receipt, and it is not reached when no order produced an
            // entry.
            OperationServiceHelper.executeOperate("save", PUR_RECEIPT, receipts.toArray(new DynamicObject[0]),
                    OperateOption.create());
        }
    }
}
