/*
 * Variant bound to the ECPLATFORM_XFS code that inherits every platform call except the schedule
 * update, which leaves the request unchanged and unsaved.
 */
package kd.scm.mal.common.aftersale.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 鑫方盛售后服务：鑫方盛不提供售后进度查询
 */
public class XfsAfterSaleServiceImpl extends EcAfterSaleServiceImpl {

    public XfsAfterSaleServiceImpl() {
        super(EcPlatformEnum.ECPLATFORM_XFS.getVal());
    }

    /**
     * 鑫方盛不提供售后进度，售后申请单不更新
     */
    @Override
    public void updateAfterServiceSchedule(DynamicObject returnReq) {
        // 鑫方盛不支持进度更新
    }
}
