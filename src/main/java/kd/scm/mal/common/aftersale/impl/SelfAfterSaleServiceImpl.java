/*
 * Handles self-operated goods without any platform call. Service types and pickup ways are fixed
 * two-item lists, and cancel, repair-time and available-number queries return empty maps or zero.
 * Track and schedule updates do nothing. The returnable quantity comes only from the mall order's
 * received and returned totals, so it is the only method here that reads data.
 */
package kd.scm.mal.common.aftersale.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.scm.common.ecapi.jd.enums.AfterSaleServiceTypeEnum;
import kd.scm.common.ecapi.jd.enums.ComponentExportEnum;
import kd.scm.mal.common.aftersale.IAfterSaleService;

/**
 * 自营售后服务：售后由商城与供应商处理，不经电商平台；可退数量按收货和退货计算
 */
public class SelfAfterSaleServiceImpl implements IAfterSaleService {

    /**
     * 可退数量：已收货数量（收货、入库中的较大者）减去已退数量（收货退货、入库退货中的较大者）
     */
    @Override
    public BigDecimal getCanReturnQty(String ecOrderId, DynamicObject malOrderDyn, BigDecimal sumrecretqty, BigDecimal suminstockretqty) {
        // The larger of the receipt and inbound totals on the entry row.
        BigDecimal received = malOrderDyn.getBigDecimal("entryentity.sumreceiptqty")
                .max(malOrderDyn.getBigDecimal("entryentity.suminstockqty"));
        // Null returned totals count as zero; as with received, the larger one is used rather than
        // the sum.
        BigDecimal returned = nullToZero(sumrecretqty).max(nullToZero(suminstockretqty));
        // Example: received max(8, 6) = 8 and returned max(2, 0) = 2, so 6 can be returned. The
        // result goes negative if returns exceed receipts.
        return received.subtract(returned);
    }

    /**
     * 自营可退货、换货
     */
    @Override
    public List<AfterSaleServiceTypeEnum> getCustomerExpectComp(String ecOrderId, String sku) {
        // A new mutable list is built on each call, so a caller that changes it does not affect
        // later calls.
        List<AfterSaleServiceTypeEnum> types = new ArrayList<>(2);
        types.add(AfterSaleServiceTypeEnum.RETURN);
        types.add(AfterSaleServiceTypeEnum.EXCHANGE);
        return types;
    }

    @Override
    public List<AfterSaleServiceTypeEnum> getCustomerExpectComp(String ecOrderId, String sku, String ecPOrderId, String cityCode, String countyCode) {
        // Address and parent order do not change the result for self-operated goods, so this
        // delegates to the short overload.
        return getCustomerExpectComp(ecOrderId, sku);
    }

    /**
     * 自营可客户发货、上门取件
     */
    @Override
    public List<ComponentExportEnum> getComponentExport(String ecOrderId, String sku) {
        List<ComponentExportEnum> exports = new ArrayList<>(2);
        exports.add(ComponentExportEnum.CUSTOMER_SEND);
        exports.add(ComponentExportEnum.DOOR_TO_TAKE);
        return exports;
    }

    /**
     * 自营不预约维修服务时间，为空
     */
    @Override
    public Map<String, String> queryRepaireServiceTime(String ecOrderId, String sku, String ecPOrderId, String cityCode, String countyCode) {
        return new HashMap<>();
    }

    /**
     * 自营没有电商订单，为 0（自营按 {@link #getCanReturnQty} 计算可退数量）
     */
    @Override
    public BigDecimal getAvailableNumberComp(String ecOrderId, String sku) {
        return BigDecimal.ZERO;
    }

    /**
     * 自营售后不在电商平台取消，为空
     */
    @Override
    public Map<String, Boolean> canCancelAfterSale(String ecOrderId) {
        return new HashMap<>();
    }

    /**
     * 自营没有电商平台的服务单跟踪，不更新
     */
    @Override
    public void updateAfterSaleTrack(AbstractFormDataModel model, String afsNo) {
        // 自营无平台跟踪记录
    }

    /**
     * 自营没有电商平台的售后进度，不更新
     */
    @Override
    public void updateAfterServiceSchedule(DynamicObject returnReq) {
        // 自营无平台售后进度
    }

    private static BigDecimal nullToZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
