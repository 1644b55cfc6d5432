/*
 * Adds mall goods to the current user's cart by calling MalAddToCartHelper one item at a time and
 * turning a rejected add into a KDBizException. addToCart first tries the add. Only when nothing
 * was added does it re-run the shelf and organisation check to find a reason.
 * batchAddToCartHasResult collects these exceptions per item instead of stopping at the first one.
 */
package kd.scm.mal.business.shopcart.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.scm.mal.business.shopcart.service.MalShopCartService;
import kd.scm.mal.business.shopcart.vo.MalAddCartParam;
import kd.scm.mal.business.shopcart.vo.MalCarResultVO;
import kd.scm.mal.common.addcart.MalAddToCartHelper;
import kd.scm.mal.common.util.MalProductUtil;

/**
 * 购物车服务：商品经加入购物车的公共处理（校验上架、组织可售，累加数量）加入当前用户的购物车
 */
public class MalShopCartServiceImpl implements MalShopCartService {

    @Override
    public void addToCart(long goodsId, String source, BigDecimal qty) {
        // A null, zero or negative quantity adds one unit. For example, qty -2 adds 1.
        BigDecimal addQty = qty == null || qty.signum() <= 0 ? BigDecimal.ONE : qty;
        // A non-empty result means the goods was added, so no check is needed.
        if (!MalAddToCartHelper.batchAddMalProdToCart(Collections.singletonList(goodsId),
                Collections.singletonMap(goodsId, addQty)).isEmpty()) {
            return;
        }
        // On the failure path only, the check is repeated for the current organisation to obtain a
        // reason.
        Map<String, String> msgMap = MalProductUtil.checkProdStatusAndOrg(Collections.singletonList(goodsId), "addcart",
                RequestContext.get().getOrgId());
        if (!msgMap.isEmpty()) {
            // Only the first reason is reported. Its key starts the message, and its value follows
            // the goods-number label.
            Map.Entry<String, String> msg = msgMap.entrySet().iterator().next();
            throw new KDBizException(msg.getKey() + ResManager.loadKDString("商品编码：", "MalShopCartServiceImpl_0", "scm-mal-formplugin")
                    + msg.getValue());
        }
        // When the check finds no reason, a generic failure is raised.
        throw new KDBizException(ResManager.loadKDString("加入购物车失败。", "MalShopCartServiceImpl_1", "scm-mal-formplugin"));
    }

    @Override
    public void batchAddToCart(List<MalAddCartParam> params) {
        // The batch stops at the first failing item, and items saved before it stay in the cart.
        for (MalAddCartParam param : params) {
            addToCart(param.getGoodsId(), param.getPlatform(), param.getQty());
        }
    }

    /**
     * 批量加入购物车，逐个商品加入
     *
     * @return 加入失败的商品及原因，全部成功时为空
     */
    public List<MalCarResultVO> batchAddToCartHasResult(List<MalAddCartParam> params) {
        List<MalCarResultVO> results = new ArrayList<>();
        for (MalAddCartParam param : params) {
            try {
                addToCart(param.getGoodsId(), param.getPlatform(), param.getQty());
            } catch (KDBizException e) {
                // Only KDBizException is caught, so other exceptions still end the batch.
                results.add(new MalCarResultVO(param.getGoodsId(), e.getMessage()));
            }
        }
        return results;
    }
}
