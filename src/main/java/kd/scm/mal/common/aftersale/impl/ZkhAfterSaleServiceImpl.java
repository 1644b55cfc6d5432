/*
 * Variant bound to the ECPLATFORM_ZKH code that only stops the after-sale address from being sent
 * with service-type queries.
 */
package kd.scm.mal.common.aftersale.impl;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 震坤行售后服务：震坤行的售后接口不按售后地址查询服务类型
 */
public class ZkhAfterSaleServiceImpl extends EcAfterSaleServiceImpl {

    public ZkhAfterSaleServiceImpl() {
        super(EcPlatformEnum.ECPLATFORM_ZKH.getVal());
    }

    @Override
    protected boolean isAddressNeeded() {
        return false;
    }
}
