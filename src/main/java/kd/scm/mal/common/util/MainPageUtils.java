/*
 * Helpers for the mall home page: reading the default-mall parameter, filling the home-page card
 * grids, working out how forms open, opening product detail, cart and order pages, and flagging
 * price drops. Card filling queries listed goods and builds MalGoods for them in one batch. It
 * keeps goods that pass the mall-status and current-org saleable checks and groups them by
 * category into at most CARD_COUNT entry grids. Both getShowType overloads go through toShowType,
 * and the page-opening methods share the private showParameter builder.
 */
package kd.scm.mal.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.domain.model.productdetail.MalProductDetail;

/**
 * 商城首页工具类：首页卡片、打开方式、商品详情、购物车和订单的跳转
 */
public class MainPageUtils {

    /** 首页卡片数 */
    private static final int CARD_COUNT = 8;
    /**
     * The same key is read from both the page cache and the form's custom parameters.
     */
    private static final String OPENTYPE = "opentype";

    /**
     * 默认商城
     */
    public enum DefaultMal {
        /**
         * Each constant carries the value stored in the defaultmal system parameter.
         */
        ALL("mal_all"), SELF("mal_self"), JD("mal_jd");

        private final String val;

        DefaultMal(String val) {
            this.val = val;
        }

        public String getVal() {
            return val;
        }
    }

    private MainPageUtils() {
    }

    /**
     * 默认商城（商城系统参数 defaultmal），未设置为全部商城
     */
    public static DefaultMal getDefaultMal() {
        // Reads one mall system-parameter row with no filter; a missing row and an unrecognised
        // value both end in ALL.
        DynamicObject param = QueryServiceHelper.queryOne(MalOrderUtil.MAL_SYSPARAM, "defaultmal", null);
        for (DefaultMal mal : DefaultMal.values()) {
            if (param != null && mal.getVal().equals(param.getString("defaultmal"))) {
                return mal;
            }
        }
        return DefaultMal.ALL;
    }

    /**
     * 首页卡片：商城中当前组织可购买的上架商品，按商品分类每类一张卡片
     */
    public static void showMainPage(String mal, IFormView view, IDataModel model, IPageCache pageCache) {
        // Only goods with status "C" and enable "1" are candidates; mal_all adds no source
        // condition, so goods of every source are shown.
        QFilter filter = new QFilter("status", "=", "C").and("enable", "=", "1");
        if (DefaultMal.SELF.getVal().equals(mal)) {
            filter.and("source", "=", ProductSourceEnum.PRODUCTSOURCE_SELF.getVal());
        } else if (DefaultMal.JD.getVal().equals(mal)) {
            filter.and("source", "=", ProductSourceEnum.PRODUCTSOURCE_JD.getVal());
        }
        // Sorting by category number and then goods number fixes both the order of the cards and
        // the order of goods within a card.
        DynamicObjectCollection goodsRows = QueryServiceHelper.query("pbd_goods", "id,number,name,source,category",
                filter.toArray(), "category.number,number");
        List<MalMatGoodsInitParam> params = new ArrayList<>(goodsRows.size());
        for (DynamicObject row : goodsRows) {
            params.add(MalMatGoodsInitParam.buildGeneralParamWithSku(row.getLong("id"), row.getString("number"),
                    row.getString("source"), BigDecimal.ONE, null, RequestContext.get().getOrgId()));
        }
        // Builds MalGoods for all rows in one batch, keyed by goods id; a goods missing from this
        // map is skipped below.
        Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(params, false, false);
        // A LinkedHashMap keeps categories in query order, so card i holds the i-th category met.
        Map<Long, List<MalGoods>> cards = new LinkedHashMap<>();
        for (DynamicObject row : goodsRows) {
            MalGoods malGoods = malGoodsMap.get(row.getLong("id"));
            if (malGoods != null && malGoods.validateMallStatus() && malGoods.validateOrgSaleable(RequestContext.get().getOrgId())) {
                cards.computeIfAbsent(row.getLong("category"), k -> new ArrayList<>()).add(malGoods);
            }
        }
        List<List<MalGoods>> cardGoods = new ArrayList<>(cards.values());
        // Walks all CARD_COUNT grids so that stale rows are cleared even when there are fewer
        // categories; with 3 categories, grids 3 to 7 are emptied and left blank, and categories
        // beyond the eighth are not shown.
        for (int i = 0; i < CARD_COUNT; i++) {
            String entryKey = "search_entryentity" + i;
            model.deleteEntryData(entryKey);
            for (MalGoods malGoods : i < cardGoods.size() ? cardGoods.get(i) : new ArrayList<MalGoods>()) {
                boolean self = ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(malGoods.getPlatform());
                int row = model.createNewEntryRow(entryKey);
                // Self-operated goods are keyed by id, and all other goods by their number.
                model.setValue("searchgoods_pk" + i, self ? String.valueOf(malGoods.getId()) : malGoods.getNumber(), row);
                // Non-self goods are labelled with the JD source name whatever their actual
                // platform is.
                model.setValue("productgoods_source" + i, self ? malGoods.getPlatform() : ProductSourceEnum.PRODUCTSOURCE_JD.getName(), row);
                model.setValue("searchgoods_name" + i, malGoods.getName(), row);
            }
        }
    }

    /**
     * 打开方式：页面缓存 opentype
     */
    public static ShowType getShowType(IPageCache pageCache) {
        return toShowType(pageCache.get(OPENTYPE));
    }

    /**
     * 打开方式：自定义参数 opentype
     */
    public static ShowType getShowType(FormShowParameter showParameter) {
        return toShowType(showParameter.getCustomParam(OPENTYPE));
    }

    private static ShowType toShowType(Object openType) {
        // A ShowType instance is returned as it is; any other value is matched by its string form
        // against enum names, ignoring case, so "mainnewtabpage" gives MainNewTabPage.
        if (openType instanceof ShowType) {
            return (ShowType) openType;
        }
        for (ShowType showType : ShowType.values()) {
            if (openType != null && showType.name().equalsIgnoreCase(openType.toString())) {
                return showType;
            }
        }
        // Null and unmatched values open in a new main tab.
        return ShowType.MainNewTabPage;
    }

    /**
     * 商品详情（旧版）：自营商品按商品 ID，电商商品按 SKU
     */
    public static void showDetailPage(IFormView view, String productId, String source, String caption, ShowType showType) {
        FormShowParameter showParameter = showParameter("mal_productdetail", showType);
        showParameter.setCaption(caption);
        // Self-operated goods pass the id as productSelfId; every other source passes it as
        // productJdSku.
        showParameter.setCustomParam(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(source) ? "productSelfId" : "productJdSku", productId);
        view.showForm(showParameter);
    }

    /**
     * 标出降价商品：自营商品的商城价低于原价
     */
    public static void isPriceDown(List<GoodsInfo> goodsInfos) {
        // Keys are goods ids as strings, so the lookup below matches GoodsInfo product ids written
        // the same way.
        Map<String, Boolean> priceDown = new HashMap<>();
        List<Long> goodsIds = new ArrayList<>();
        for (GoodsInfo goodsInfo : goodsInfos) {
            // Only self-operated goods with numeric ids are queried; all others end with false.
            if (ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(goodsInfo.getProductSource())
                    && StringUtils.isNumeric(goodsInfo.getProductId())) {
                goodsIds.add(Long.valueOf(goodsInfo.getProductId()));
            }
        }
        for (DynamicObject row : QueryServiceHelper.query("pbd_goods", "id,price,shopprice", new QFilter("id", "in", goodsIds).toArray())) {
            // A price drop means shopprice is positive and below price: price 100 with shopprice
            // 80 gives true, and shopprice 0 gives false.
            priceDown.put(row.getString("id"), row.getBigDecimal("shopprice").signum() > 0
                    && row.getBigDecimal("price").compareTo(row.getBigDecimal("shopprice")) > 0);
        }
        for (GoodsInfo goodsInfo : goodsInfos) {
            // Goods that were not queried or not found are set to false, not left unchanged.
            goodsInfo.setPriceDown(priceDown.getOrDefault(goodsInfo.getProductId(), false));
        }
    }

    /**
     * 商品是否降价：商城价低于原价
     */
    public static boolean isPriceDown(String productId) {
        // Wraps the id in a single self-operated GoodsInfo so the batch method does the check; a
        // non-numeric id gives false.
        GoodsInfo goodsInfo = new GoodsInfo();
        goodsInfo.setProductId(productId);
        goodsInfo.setProductSource(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal());
        isPriceDown(java.util.Collections.singletonList(goodsInfo));
        return goodsInfo.isPriceDown();
    }

    /**
     * 商品详情（新版）：自营商品按商品 ID，电商商品按 SKU
     */
    public static void showNewDetailPage(IFormView view, String productId, String source, String caption, ShowType showType) {
        view.showForm(MalProductDetail.getDetailPageFormShowParam(productId, productId, source, caption, null, showType, null, null));
    }

    /**
     * 跳转购物车
     */
    public static void jumpToCart(IFormView view, ShowType showType) {
        view.showForm(showParameter(MalOrderUtil.getDefaultMalVersion() ? "mal_newshopcart" : "mal_shopcart", showType));
    }

    /**
     * 跳转我的订单（个人中心的订单页）
     */
    public static void jumpToOrder(IFormView view, ShowType showType) {
        FormShowParameter showParameter = showParameter("mal_newshopcenter", showType);
        // Opens the personal-centre form and uses showFormId to tell it to show the order page.
        showParameter.setCustomParam("showFormId", "mal_order");
        view.showForm(showParameter);
    }

    /**
     * Shared builder that sets only the form id and show type; callers add the caption and custom
     * parameters.
     */
    private static FormShowParameter showParameter(String formId, ShowType showType) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(showType);
        return showParameter;
    }
}
