package kd.scm.mal.business.placeorder.service;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateResult;
import kd.scm.mal.domain.model.goods.MalGoods;

/**
 * 下单服务
 */
public class MalPlaceOrderService {

    /**
     * 校验商品能否下单：组织可售、已上架、（需要时）库存足够、数量不小于最小起订量
     *
     * @param goodsQty      商品 → 数量
     * @param malGoodsMap   商品 → 商城商品（含库存）
     * @param validateStock 是否校验库存（自营商品不限库存时不校验）
     * @param orgId         采购组织
     */
    public MalPlaceOrderValidateResult validateGoodsForPlaceOrder(Map<Long, BigDecimal> goodsQty, Map<Long, MalGoods> malGoodsMap,
            boolean validateStock, long orgId) {
        MalPlaceOrderValidateResult result = new MalPlaceOrderValidateResult();
        boolean selfUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();
        for (Map.Entry<Long, BigDecimal> entry : goodsQty.entrySet()) {
            MalGoods malGoods = malGoodsMap.get(entry.getKey());
            if (malGoods == null) {
                result.getErrorInfos().add(ResManager.loadKDString("商品{0}不存在。", "MalPlaceOrderService_0", "scm-mal-formplugin", entry.getKey()));
                continue;
            }
            String number = malGoods.getNumber();
            boolean self = EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform());
            if (!malGoods.validateOrgSaleable(orgId)) {
                result.getErrorInfos().add(ResManager.loadKDString("商品{0}对当前组织不可售。", "MalPlaceOrderService_1", "scm-mal-formplugin", number));
            } else if (!malGoods.validateMallStatus()) {
                result.getErrorInfos().add(ResManager.loadKDString("商品{0}已下架。", "MalPlaceOrderService_2", "scm-mal-formplugin", number));
            } else if (validateStock && !(self && selfUnlimited) && !malGoods.validateStock(entry.getValue())) {
                result.getErrorInfos().add(ResManager.loadKDString("商品{0}库存不足。", "MalPlaceOrderService_3", "scm-mal-formplugin", number));
            } else if (entry.getValue().compareTo(malGoods.getMinOrderQty()) < 0) {
                result.getErrorInfos().add(ResManager.loadKDString("商品{0}数量小于最小起订量{1}。", "MalPlaceOrderService_4", "scm-mal-formplugin",
                        number, malGoods.getMinOrderQty().stripTrailingZeros().toPlainString()));
            }
        }
        return result;
    }
}
