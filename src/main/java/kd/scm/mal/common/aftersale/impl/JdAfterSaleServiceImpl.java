/*
 * Variant for the JD platforms that only stops the after-sale address from being sent with
 * service-type queries.
 */
package kd.scm.mal.common.aftersale.impl;

/**
 * 京东（含京东慧采）售后服务：电商订单号为京东子订单号，服务类型、取件方式为京东的编码；
 * 京东的售后接口不按售后地址查询服务类型
 */
public class JdAfterSaleServiceImpl extends EcAfterSaleServiceImpl {

    /**
     * @param platform 京东或京东慧采的平台编码
     */
    public JdAfterSaleServiceImpl(String platform) {
        super(platform);
    }

    @Override
    protected boolean isAddressNeeded() {
        return false;
    }
}
