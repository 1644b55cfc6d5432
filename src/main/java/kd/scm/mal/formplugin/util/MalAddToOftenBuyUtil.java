package kd.scm.mal.formplugin.util;

import java.util.List;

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
        for (String goodsId : goodsIds) {
            DynamicObject goods = BusinessDataServiceHelper.loadSingle(goodsId, "pbd_goods");
            if (goods == null) {
                return false;
            }
            MalAdd2OftenbuyUtil.addGoods(goods);
        }
        return true;
    }
}
