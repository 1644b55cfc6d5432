/*
 * Decides whether the price monitor page has anything to show. It checks the tabs in a fixed
 * order: compare records, same goods, quote history, then deal history. It returns true at the
 * first tab that is not hidden and has data, so later checks are skipped. The two history checks
 * each build a full price trend through MalPriceTrendService just to test it for null.
 */
package kd.scm.mal.domain.service;

import java.util.List;

import kd.scm.mal.domain.model.goods.MalGoods;

/**
 * 价格监控服务：商品的价格监控页（比价记录、同款商品、历史报价、本组织交易价）有没有可看的数据。
 * <p>
 * 比价记录为商品的比价（pmm_compareprice）；同款商品为按同款规则找到的其他商品；
 * 历史报价为半年内的调价记录（pmm_goodspricehistory）；本组织交易价为半年内该组织已审核的商城订单（mal_order）中该商品的价格。
 */
public class MalPriceMonitorService {

    /** 页签：比价记录 */
    public static final String TAB_COMPAREDETAIL = "comparedetail";
    /** 页签：同款商品 */
    public static final String TAB_SAMEGOODS = "samegoods";
    /** 页签：历史报价 */
    public static final String TAB_HISTORYPRICE = "historyprice";
    /** 页签：本组织交易价 */
    public static final String TAB_ORGPRICE = "orgprice";
    /** 历史价格看多少天内的 */
    public static final int HISTORY_DAYS = 180;

    /**
     * 是否打开价格监控页：不隐藏的页签中有一个有数据
     *
     * @param malGoods 商品，为 null 时不打开
     * @param invisibleTabs 隐藏的页签
     */
    public boolean checkIsShowPriceMonitorForm(MalGoods malGoods, List<String> invisibleTabs) {
        // A missing id, or id 0, means there is no stored goods record, so the page is not opened.
        if (malGoods == null || malGoods.getId() == null || malGoods.getId() == 0L) {
            return false;
        }
        if (isVisible(TAB_COMPAREDETAIL, invisibleTabs) && !malGoods.getComparePrices().isEmpty()) {
            return true;
        }
        if (isVisible(TAB_SAMEGOODS, invisibleTabs) && isSamegoods(malGoods)) {
            return true;
        }
        if (isVisible(TAB_HISTORYPRICE, invisibleTabs) && hasQuoteHistory(malGoods)) {
            return true;
        }
        return isVisible(TAB_ORGPRICE, invisibleTabs) && hasDealHistory(malGoods);
    }

    /**
     * 是否有同款商品：商品分类设了同款规则，且按规则找到其他商品
     */
    public boolean isSamegoods(MalGoods malGoods) {
        return malGoods != null && malGoods.isSamekind() && !malGoods.getMalSameKindGoods().isEmpty();
    }

    /**
     * 半年内是否有调价记录
     */
    public boolean hasQuoteHistory(MalGoods malGoods) {
        // With days 0 the trend service uses its default span of HISTORY_DAYS. Any non-null trend
        // means at least one price was found.
        return new MalPriceTrendService("malQuotePriceTrend").createMalTrend(malGoods) != null;
    }

    /**
     * 半年内商品的采购组织（未指定时为当前组织）是否有已审核的商城订单买过该商品
     */
    public boolean hasDealHistory(MalGoods malGoods) {
        return new MalPriceTrendService("malDealPriceTrend").createMalTrend(malGoods) != null;
    }

    /**
     * A null list hides nothing.
     */
    private static boolean isVisible(String tab, List<String> invisibleTabs) {
        return invisibleTabs == null || !invisibleTabs.contains(tab);
    }
}
