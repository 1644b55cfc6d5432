/*
 * Batch front end for MalAdd2OftenbuyUtil.addGoods, with no form notifications. Each ID's goods is
 * loaded and added, and goods already present are skipped silently. Processing stops at the first
 * goods that cannot be loaded and returns false; goods handled before it stay saved, so false can
 * mean a partial add.
 */
package kd.scm.mal.formplugin.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 商品加入我的常买
 */
public class MalAddToOftenBuyUtil {

    private MalAddToOftenBuyUtil() {
    }

    /**
     * 商品（按 ID）加入我的常买，已在常买中的不重复加入
     *
     * @return 商品都在常买中时为真，有商品不存在时为假
     */
    public static boolean add(List<String> goodsIds) {
        // An empty list returns true without touching any scheme.
        for (String goodsId : goodsIds) {
            DynamicObject goods = BusinessDataServiceHelper.loadSingle(goodsId, "pbd_goods");
            if (goods == null) {
                return false;
            }
            MalAdd2OftenbuyUtil.addGoods(goods);
        }
        return true;
    }

    /**
     * 商品按数量加入我的常买，已在常买中的不重复加入
     *
     * @param goodsQtyMap 商品 ID → 数量（为空或不大于 0 时为 1）
     * @return 商品都在常买中时为真，有商品不存在时为假
     */
    public static boolean add(Map<Long, BigDecimal> goodsQtyMap) {
        for (Map.Entry<Long, BigDecimal> goodsQty : goodsQtyMap.entrySet()) {
            // A null key is treated as a goods that does not exist and ends the loop.
            DynamicObject goods = goodsQty.getKey() == null ? null : BusinessDataServiceHelper.loadSingle(goodsQty.getKey(), "pbd_goods");
            if (goods == null) {
                return false;
            }
            // The quantity is passed on unchanged; addGoods turns null or non-positive values into
            // 1.
            MalAdd2OftenbuyUtil.addGoods(goods, goodsQty.getValue());
        }
        return true;
    }
}
