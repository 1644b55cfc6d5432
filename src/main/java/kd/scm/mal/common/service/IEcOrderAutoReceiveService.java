package kd.scm.mal.common.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 电商订单自动收货服务：按电商订单对应的采购订单生成收货
 */
public interface IEcOrderAutoReceiveService {

    /**
     * 为采购订单的分录生成收货
     *
     * @param purOrders 采购订单（pur_order，含分录 materialentry）
     * @param entryIds  要收货的采购订单分录 ID；不在其中的分录不收货
     */
    void autoReceive(DynamicObject[] purOrders, Set<String> entryIds);
}
