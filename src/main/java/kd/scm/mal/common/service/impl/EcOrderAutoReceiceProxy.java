/*
 * Skips purchase-order entries that already have a receipt, then delegates the rest to the wrapped
 * service. It queries pur_receipt entries whose srcbillentryid is among the requested ids and
 * removes each one found from a copy of the id set. Only the remaining ids are passed on, together
 * with the unchanged order array.
 */
package kd.scm.mal.common.service.impl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.common.service.IEcOrderAutoReceiveService;

/**
 * 电商订单自动收货代理：去掉已生成收货单的采购订单分录（不重复收货），其余交给所代理的服务收货
 */
public class EcOrderAutoReceiceProxy implements IEcOrderAutoReceiveService {

    private final IEcOrderAutoReceiveService service;

    public EcOrderAutoReceiceProxy(IEcOrderAutoReceiveService service) {
        this.service = service;
    }

    @Override
    public void autoReceive(DynamicObject[] purOrders, Set<String> entryIds) {
        if (purOrders == null || purOrders.length == 0 || entryIds == null || entryIds.isEmpty()) {
            return;
        }
        // Works on a copy so that the caller's set is not changed when already-received ids are
        // removed.
        Set<String> toReceive = new HashSet<>(entryIds);
        for (DynamicObject received : QueryServiceHelper.query(EcOrderAutoReceiveServiceImpl.PUR_RECEIPT,
                "billentry.srcbillentryid srcbillentryid",
                new QFilter("billentry.srcbillentryid", "in", entryIds).toArray())) {
            toReceive.remove(received.getString("srcbillentryid"));
        }
        // When every requested entry already has a receipt, the wrapped service is not called at
        // all.
        if (!toReceive.isEmpty()) {
            service.autoReceive(purOrders, toReceive);
        }
    }
}
