/*
 * Hands out the auto-receive service for e-commerce orders; each call builds a fresh
 * EcOrderAutoReceiveServiceImpl, so callers share no instance.
 */
package kd.scm.mal.common.service;

import kd.scm.mal.common.service.impl.EcOrderAutoReceiveServiceImpl;

/**
 * 电商订单自动收货服务工厂
 */
public class EcOrderAutoReceiveFactory {

    private EcOrderAutoReceiveFactory() {
    }

    /**
     * 按对接的 ERP 取电商订单自动收货服务：采购订单在本系统（pur_order），收货生成本系统的收货单（pur_receipt）
     */
    public static IEcOrderAutoReceiveService getEcOrderAutoReceiveServiceByConnectErp() {
        return new EcOrderAutoReceiveServiceImpl();
    }
}
