/*
 * Maps an order's source platform code to a new after-sale service object on every call. Codes
 * that EcPlatformEnum.fromVal cannot resolve give null, so callers must check the result.
 */
package kd.scm.mal.common.aftersale;

import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.mal.common.aftersale.impl.EcAfterSaleServiceImpl;
import kd.scm.mal.common.aftersale.impl.JdAfterSaleServiceImpl;
import kd.scm.mal.common.aftersale.impl.SelfAfterSaleServiceImpl;
import kd.scm.mal.common.aftersale.impl.SnAfterSaleServiceImpl;
import kd.scm.mal.common.aftersale.impl.XfsAfterSaleServiceImpl;
import kd.scm.mal.common.aftersale.impl.ZkhAfterSaleServiceImpl;

/**
 * 售后服务工厂：按商城订单的来源平台取售后服务
 */
public class AfterSaleFactory {

    private AfterSaleFactory() {
    }

    /**
     * 来源平台的售后服务
     *
     * @param platform 来源平台编码（EcPlatformEnum，自营为 1）
     * @return 售后服务；平台为空或未知时为 null
     */
    public static IAfterSaleService getAfterSaleServiceBySource(String platform) {
        EcPlatformEnum ecPlatform = EcPlatformEnum.fromVal(platform);
        if (ecPlatform == null) {
            return null;
        }
        switch (ecPlatform) {
            case ECPLATFORM_SELF:
                return new SelfAfterSaleServiceImpl();
            case ECPLATFORM_JD:
            // ECPLATFORM_JD and ECPLATFORM_JDPRO share one class; the code is passed on so its API
            // calls target the matching platform.
            case ECPLATFORM_JDPRO:
                return new JdAfterSaleServiceImpl(platform);
            case ECPLATFORM_SUNING:
                return new SnAfterSaleServiceImpl();
            case ECPLATFORM_XFS:
                return new XfsAfterSaleServiceImpl();
            case ECPLATFORM_ZKH:
                return new ZkhAfterSaleServiceImpl();
            // Any other resolved platform falls back to the generic service, which sends the given
            // code with each API call.
            default:
                // 得力、西域、晨光
                return new EcAfterSaleServiceImpl(platform);
        }
    }
}
