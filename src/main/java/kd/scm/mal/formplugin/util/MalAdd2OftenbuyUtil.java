/*
 * Adds goods to the current user's often-buy list, a mal_purscheme record whose number is the user
 * ID. The public entry points resolve a pbd_goods object (a self-run item by ID, or a JD item by
 * SKU, creating and saving a goods record when none exists) and pass it to add2Oftenbuy, which
 * reports success or "already present" on the form. addGoods holds the shared logic: it loads or
 * creates the scheme, skips goods already in its goodsentry, adds one entry and saves the whole
 * scheme. MalAddToOftenBuyUtil calls addGoods directly, without the notifications.
 */
package kd.scm.mal.formplugin.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.ProductSourceEnum;

/**
 * 加入我的常买：常买方案为编码等于当前用户 ID 的采购方案
 */
public class MalAdd2OftenbuyUtil {

    private static final String MAL_PURSCHEME = "mal_purscheme";

    private MalAdd2OftenbuyUtil() {
    }

    /**
     * 自营商品加入我的常买
     */
    public static void add2OftenbuyFromSelf(String goodsId, IFormView view) {
        // The string ID is loaded as a full goods object; when it is not found, the user sees an
        // error and nothing is saved.
        DynamicObject goods = BusinessDataServiceHelper.loadSingle(goodsId, "pbd_goods");
        if (goods == null) {
            view.showErrorNotification(ResManager.loadKDString("商品不存在。", "MalAdd2OftenbuyUtil_0", "scm-mal-formplugin"));
            return;
        }
        add2Oftenbuy(goods, view);
    }

    /**
     * 京东商品加入我的常买：商品未保存到平台时按京东编码、名称、图片保存
     *
     * @param oftenbuyMap often_goods 京东 SKU，often_name 名称，often_pic 图片
     */
    public static void add2OftenbuyFromJD(Map<String, String> oftenbuyMap, IFormView view) {
        String sku = oftenbuyMap.get("often_goods");
        String jdSource = ProductSourceEnum.PRODUCTSOURCE_JD.getVal();
        // The lookup matches the number and the JD source together, so a self-run goods with the
        // same number as the SKU is never reused here.
        DynamicObject goodsRow = QueryServiceHelper.queryOne("pbd_goods", "id",
                new QFilter("number", "=", sku).and("source", "=", jdSource).toArray());
        DynamicObject goods;
        if (goodsRow != null) {
            goods = BusinessDataServiceHelper.loadSingle(goodsRow.getLong("id"), "pbd_goods");
        } else {
            // A goods record seen for the first time is saved before it is added, so the scheme
            // entry points to a stored record that has an ID.
            goods = BusinessDataServiceHelper.newDynamicObject("pbd_goods");
            goods.set("number", sku);
            goods.set("name", oftenbuyMap.get("often_name"));
            goods.set("thumbnail", oftenbuyMap.get("often_pic"));
            goods.set("source", jdSource);
            goods.set("status", "C");
            goods.set("enable", "1");
            SaveServiceHelper.save(new DynamicObject[]{goods});
        }
        add2Oftenbuy(goods, view);
    }

    private static void add2Oftenbuy(DynamicObject goods, IFormView view) {
        // Adds with quantity 1; false means the goods was already in the list, which is shown as a
        // tip rather than an error.
        if (addGoods(goods)) {
            view.showSuccessNotification(ResManager.loadKDString("商品添加我的常买成功。", "MalAdd2OftenbuyUtil_3", "scm-mal-formplugin"));
        } else {
            view.showTipNotification(ResManager.loadKDString("该商品已在我的常买中。", "MalAdd2OftenbuyUtil_2", "scm-mal-formplugin"));
        }
    }

    /**
     * 商品加入当前用户的常买方案（没有时新建）
     *
     * @return 加入了为真，已在常买中为假
     */
    static boolean addGoods(DynamicObject goods) {
        return addGoods(goods, BigDecimal.ONE);
    }

    /**
     * 商品按数量加入当前用户的常买方案（没有时新建）
     *
     * @param qty 数量，为空或不大于 0 时为 1
     * @return 加入了为真，已在常买中为假
     */
    static boolean addGoods(DynamicObject goods, BigDecimal qty) {
        String userId = RequestContext.get().getUserId();
        // The scheme is found by number equal to the user ID; when several rows match, queryOne
        // gives just one of them.
        DynamicObject schemeRow = QueryServiceHelper.queryOne(MAL_PURSCHEME, "id", new QFilter("number", "=", userId).toArray());
        DynamicObject scheme;
        if (schemeRow != null) {
            scheme = BusinessDataServiceHelper.loadSingle(schemeRow.getLong("id"), MAL_PURSCHEME);
        } else {
            // A new scheme exists only in memory until the save at the end, where it is stored
            // together with its first entry.
            scheme = BusinessDataServiceHelper.newDynamicObject(MAL_PURSCHEME);
            scheme.set("number", userId);
            scheme.set("name", ResManager.loadKDString("我的常买", "MalAdd2OftenbuyUtil_1", "scm-mal-formplugin"));
            scheme.set("creator", userId);
            scheme.set("createtime", new Date());
            scheme.set("status", "A");
            scheme.set("enable", "1");
        }
        DynamicObjectCollection entries = scheme.getDynamicObjectCollection("goodsentry");
        // Duplicates are matched by goods ID; returning false here skips the save, so the modifier
        // and modify time stay unchanged.
        for (DynamicObject entry : entries) {
            if (entry.getLong("goods_id") == goods.getLong("id")) {
                return false;
            }
        }
        DynamicObject entry = entries.addNew();
        entry.set("goods", goods);
        entry.set("unit", goods.get("unit"));
        // A null, zero or negative quantity becomes 1: -2 gives 1, and 3 stays 3.
        entry.set("qty", qty == null || qty.signum() <= 0 ? BigDecimal.ONE : qty);
        scheme.set("modifier", userId);
        scheme.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        return true;
    }
}
