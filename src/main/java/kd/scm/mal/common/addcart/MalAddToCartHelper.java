/*
 * Adds mall goods to the current user's cart lines (mal_shopcartbill). Three entry points build
 * MalMatGoodsInitParam objects differently: by SKU number or goods ID, single or batch, with or
 * without a quantity. All of them end in addToCart. It loads the goods in one batch and skips
 * goods that are off shelf or not saleable for the line's organisation. It then merges into an
 * existing line or creates one, prices the line and saves it on its own. Callers learn the outcome
 * only through the returned IDs, and an empty result means nothing was added.
 */
package kd.scm.mal.common.addcart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.util.ParamUtil;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;

/**
 * 加入购物车
 */
public class MalAddToCartHelper {

    public static final String MAL_SHOPCARTBILL = "mal_shopcartbill";

    private MalAddToCartHelper() {
    }

    /**
     * 商品加入当前用户的购物车：已在购物车中则数量加一。商品不存在、未上架或当前组织不可购买时不加入。
     *
     * @param goodsId 自营商品为商品 ID，电商商品为 SKU
     * @param source 商品来源（编码或名称）
     * @return 是否加入成功
     */
    public static boolean addCart(String goodsId, String source) {
        // Self-operated goods are matched by ID, other sources by number. The source condition
        // stops a self-operated goods with the same number from being matched.
        QFilter goodsFilter = ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(source)
                ? new QFilter("id", "=", goodsId)
                : new QFilter("number", "=", goodsId).and("source", "!=", ProductSourceEnum.PRODUCTSOURCE_SELF.getVal());
        DynamicObject goodsRow = QueryServiceHelper.queryOne("pbd_goods", "id,number,source", goodsFilter.toArray());
        if (goodsRow == null) {
            return false;
        }
        long orgId = RequestContext.get().getOrgId();
        // The found goods is passed on with its stored source and number and a quantity of one.
        return !addToCart(Collections.singletonList(MalMatGoodsInitParam.buildGeneralParamWithSku(goodsRow.getLong("id"),
                goodsRow.getString("number"), goodsRow.getString("source"), BigDecimal.ONE, null, orgId))).isEmpty();
    }

    /**
     * 商品加入当前用户的购物车：已在购物车中则数量加一。商品不存在、未上架或当前组织不可购买时不加入。
     *
     * @param goodsId 商品 ID（自营与电商商品均为商品 ID）
     * @param source 商品来源
     * @return 是否加入成功
     */
    public static boolean addCartNew(long goodsId, String source) {
        // Unlike addCart, goodsId here is always the mall goods ID, whatever the source.
        return !addToCart(Collections.singletonList(MalMatGoodsInitParam.buildGeneralParam(goodsId, source, BigDecimal.ONE,
                null, RequestContext.get().getOrgId()))).isEmpty();
    }

    /**
     * 商品按数量批量加入当前用户的购物车：已在购物车中则累加数量。商品不存在、未上架或当前组织不可购买时不加入。
     *
     * @param goodsIds 商品 ID
     * @param qtyMap 商品 ID → 数量，没有数量的商品按 1 加入
     * @return 加入成功的商品 ID
     */
    public static List<Long> batchAddMalProdToCart(List<Long> goodsIds, Map<Long, BigDecimal> qtyMap) {
        long orgId = RequestContext.get().getOrgId();
        List<MalMatGoodsInitParam> params = new ArrayList<>(goodsIds.size());
        // Duplicates are removed in order. For example, [7, 7] builds one param for goods 7 with
        // the quantity from qtyMap.
        for (Long goodsId : new LinkedHashSet<>(goodsIds)) {
            // A missing map or a missing entry gives a quantity of one.
            BigDecimal qty = qtyMap == null ? null : qtyMap.get(goodsId);
            params.add(MalMatGoodsInitParam.buildGeneralParam(goodsId, null, qty == null ? BigDecimal.ONE : qty, null, orgId));
        }
        return addToCart(params);
    }

    /**
     * 按参数（商品、数量、组织）加入购物车，返回加入成功的商品 ID。
     * 商品已在购物车中时改该组织的那一行（没有该组织的行而只有一行时改那一行），按行的组织判断可售；
     * 新行的单价按数量取商品的现价（含阶梯价、电商价），并记下电商商品的 SKU（备注）；已有的行保留加入时的单价，
     * 金额为该单价乘新数量（启用阶梯价时为新数量的价格乘新数量）；均记下库存
     */
    private static List<Long> addToCart(List<MalMatGoodsInitParam> params) {
        // Goods absent from the map are skipped in the loop below.
        Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(params, false, false);
        long userId = RequestContext.get().getCurrUserId();
        // Read once per call. It decides whether merged lines are re-priced at the new quantity.
        boolean ladderPrice = ParamUtil.getBooleanParam("latestladderprice");
        List<Long> added = new ArrayList<>(params.size());
        for (MalMatGoodsInitParam param : params) {
            MalGoods malGoods = malGoodsMap.get(param.getGoodsId());
            if (malGoods == null || !malGoods.validateMallStatus()) {
                continue;
            }
            // The line is loaded fresh for each param, and each param is saved before the next, so
            // a repeated goods sees the earlier save.
            DynamicObject cart = findCartLine(userId, malGoods.getId(), param.getOrgId());
            // An existing line keeps its own organisation, and saleability is checked against it.
            // A new line, or a line with no organisation, uses the requested one.
            long orgId = cart == null || cart.getLong("org.id") == 0L ? param.getOrgId() : cart.getLong("org.id");
            if (!malGoods.validateOrgSaleable(orgId)) {
                continue;
            }
            boolean inCart = cart != null;
            if (inCart) {
                // A merge adds the requested quantity to the stored one, so 3 in the cart plus 2
                // gives 5.
                cart.set("qty", cart.getBigDecimal("qty").add(param.getQty()));
            } else {
                // A new line copies its display fields from the full goods record.
                DynamicObject goods = BusinessDataServiceHelper.loadSingle(malGoods.getId(), "pbd_goods");
                cart = BusinessDataServiceHelper.newDynamicObject(MAL_SHOPCARTBILL);
                cart.set("person", userId);
                cart.set("org", orgId);
                cart.set("billdate", new Date());
                cart.set("goods", goods);
                cart.set("goodsource", goods.getString("source"));
                cart.set("goodsname", goods.getString("name"));
                cart.set("goodsimg", goods.getString("thumbnail"));
                cart.set("supplier", goods.get("supplier"));
                cart.set("unit", goods.get("unit"));
                cart.set("qty", param.getQty());
                // Goods that are not self-operated store their number in the remark, so the SKU
                // stays on the line.
                if (!ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(goods.getString("source"))) {
                    cart.set("remark", goods.getString("number"));
                }
            }
            // 数量须为正数
            BigDecimal qty = cart.getBigDecimal("qty");
            // The line is skipped without saving when the merged or requested quantity is zero or
            // negative.
            if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            BigDecimal price;
            if (!inCart) {
                // A new line takes the loaded goods' tax price and stores it as the line's unit
                // price.
                price = malGoods.getTaxPrice();
                cart.set("taxprice", price);
            } else if (ladderPrice) {
                // With ladder pricing, the goods is loaded again at the merged quantity so its
                // tier price applies. This price sets the amount only and is not stored as the
                // unit price.
                price = MalGoods.of(MalMatGoodsInitParam.buildGeneralParamWithSku(malGoods.getId(), malGoods.getNumber(),
                        malGoods.getPlatform(), qty, null, orgId), false, false).getTaxPrice();
            } else {
                // Otherwise the unit price stored when the line was created is kept.
                price = cart.getBigDecimal("taxprice");
            }
            // The amount is unit price times quantity, for example 12.50 × 4 = 50.00.
            cart.set("taxamount", price.multiply(qty));
            if (malGoods.getStockQty() != null) {
                // Stock is written as plain text without trailing zeros, so 100.00 becomes "100".
                // Null stock leaves the stored value as it is.
                cart.set("stockqty", malGoods.getStockQty().stripTrailingZeros().toPlainString());
            }
            // Each line is saved separately, so lines saved earlier stay saved if a later one
            // fails.
            SaveServiceHelper.save(new DynamicObject[]{cart});
            added.add(malGoods.getId());
        }
        return added;
    }

    /**
     * 当前用户购物车中该商品的行：该组织的行，没有时只有一行则为那一行，否则为 null
     */
    private static DynamicObject findCartLine(long userId, long goodsId, long orgId) {
        // Loads this user's lines for this goods across all organisations.
        DynamicObject[] lines = BusinessDataServiceHelper.load(MAL_SHOPCARTBILL, "id,org,qty,taxprice,taxamount,stockqty",
                new QFilter("person", "=", userId).and("goods", "=", goodsId).toArray());
        for (DynamicObject line : lines) {
            if (line.getLong("org.id") == orgId) {
                return line;
            }
        }
        // A single line from another organisation is reused. With several lines and none for this
        // organisation, null leads to a new line.
        return lines.length == 1 ? lines[0] : null;
    }
}
