/*
 * Variant for the ECPLATFORM_SUNING platform that keeps address-based service-type queries. It
 * replaces the empty repair-time result with a call to getSnRepairServiceTimes, which receives the
 * order, parent order, SKU, city and county.
 */
package kd.scm.mal.common.aftersale.impl;

import java.util.Map;

import kd.scm.common.ecapi.aftersale.EcAfterSaleApi;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 苏宁售后服务：服务类型按售后地址查询，维修可预约上门服务时间
 */
public class SnAfterSaleServiceImpl extends EcAfterSaleServiceImpl {

    public SnAfterSaleServiceImpl() {
        // The platform code is fixed here, so the factory passes no argument.
        super(EcPlatformEnum.ECPLATFORM_SUNING.getVal());
    }

    /**
     * 苏宁在售后地址可预约的维修服务时间
     */
    @Override
    public Map<String, String> queryRepaireServiceTime(String ecOrderId, String sku, String ecPOrderId, String cityCode, String countyCode) {
        return EcAfterSaleApi.getSnRepairServiceTimes(ecOrderId, ecPOrderId, sku, cityCode, countyCode);
    }
}
