/*
 * Turns goods into GoodsInfo in two ways: a batch read from pbd_goods by ID for search results,
 * and a single MalGoods for the detail view. The batch path queries once, maps rows by ID,
 * restores the caller's order and passes the list to MainPageUtils.isPriceDown before returning
 * it.
 */
package kd.scm.mal.domain.model.goods;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.mal.common.util.MainPageUtils;

/**
 * 商城商品转换：商品（pbd_goods）转为搜索结果的商品信息，商城商品转为商品信息
 */
public class MalGoodsConverter {

    /**
     * Dotted fields read supplier, category and brand data in the same query; category, brand and
     * unit on their own supply the IDs.
     */
    private static final String SELECT = "id,number,name,model,thumbnail,source,shopprice,taxprice,taxrate,centralpurtype,"
            + "supplier.name,category,category.name,category.number,brand,brand.name,brand.number,unit";

    private MalGoodsConverter() {
    }

    /**
     * 按商品 ID 转为商品信息，次序与 ID 一致；商城价未维护时取含税价；标出降价的商品
     */
    public static List<GoodsInfo> convert2GoodsInfoByGoodsIds(List<Long> goodsIds) {
        // The query's row order is not relied on; the map lets the loop below restore the caller's
        // order.
        Map<Long, GoodsInfo> infos = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("pbd_goods", SELECT, new QFilter("id", "in", goodsIds).toArray())) {
            GoodsInfo info = new GoodsInfo();
            info.setProductId(row.getString("id"));
            info.setProductNumber(row.getString("number"));
            info.setProductName(row.getString("name"));
            info.setProductModel(row.getString("model"));
            info.setProductImgPath(row.getString("thumbnail"));
            info.setProductSource(row.getString("source"));
            BigDecimal shopPrice = row.getBigDecimal("shopprice");
            // A shop price that is not positive falls back to the tax price: 0 and 8.00 give 8.00.
            info.setShopPrice(shopPrice.signum() > 0 ? shopPrice : row.getBigDecimal("taxprice"));
            info.setTaxPrice(row.getBigDecimal("taxprice"));
            info.setTaxRate(row.getBigDecimal("taxrate"));
            info.setCentralpurtype(row.getString("centralpurtype"));
            info.setSupplier(row.getString("supplier.name"));
            info.setCategoryId(row.getString("category"));
            info.setCategoryName(row.getString("category.name"));
            info.setCategoryNumber(row.getString("category.number"));
            info.setBrandId(row.getString("brand"));
            info.setBrandName(row.getString("brand.name"));
            info.setBrandNumber(row.getString("brand.number"));
            info.setProductUnitID(row.getString("unit"));
            infos.put(row.getLong("id"), info);
        }
        List<GoodsInfo> result = new ArrayList<>(goodsIds.size());
        // IDs with no goods row are dropped, and an ID given twice adds the same GoodsInfo object
        // twice.
        for (Long goodsId : goodsIds) {
            if (infos.containsKey(goodsId)) {
                result.add(infos.get(goodsId));
            }
        }
        MainPageUtils.isPriceDown(result);
        return result;
    }

    /**
     * 商城商品转为商品信息：商品的信息，并填上库存描述、收货地址、配送承诺、无理由退货说明；就是商品的那一份（见 {@link MalGoods#getGoodsInfo()}）
     */
    public static GoodsInfo convert2GoodsInfo(MalGoods malGoods) {
        // The GoodsInfo is the one held by malGoods and is changed in place, so the MalGoods sees
        // these fields too.
        GoodsInfo info = malGoods.getGoodsInfo();
        info.setProductDesc(malGoods.getStockDesc());
        info.setPromiseTips(malGoods.getPromiseTips());
        info.setNoReasonToReturnText(malGoods.getNoReasonToReturnText());
        // The supplier already in the goods info wins; the MalGoods supplier name fills it only
        // when it is null or empty.
        if (info.getSupplier() == null || info.getSupplier().isEmpty()) {
            info.setSupplier(malGoods.getSupplierName());
        }
        return info;
    }
}
