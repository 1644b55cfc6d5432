/*
 * Builds chart data for one price type. The constructor picks the implementation registered under
 * the given strategy key, so an unknown key leaves it null and every trend is null. createMalTrend
 * asks for the history, adds three period tabs, turns each date and price pair into a point, and
 * folds the lowest point through setShowMalPoint.
 */
package kd.scm.mal.domain.service;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.trend.MalPoint;
import kd.scm.mal.domain.model.trend.MalTrend;

/**
 * 价格走势：按价格类型（malQuotePriceTrend 报价、malDealPriceTrend 成交价）的历史价格生成走势图的数据
 */
public class MalPriceTrendService {

    private final IGetMalTrendPriceService iGetMalTrendPriceService;

    public MalPriceTrendService(String instance) {
        // Each MalPriceTrendService gets its own new implementation instance.
        this.iGetMalTrendPriceService = DomainServiceFactory.serviceOf(IGetMalTrendPriceService.class, instance);
    }

    /**
     * 商品半年内的价格走势，标出最低点；没有历史价格时为 null
     */
    public MalTrend createMalTrend(MalGoods malGoods) {
        if (malGoods == null || iGetMalTrendPriceService == null) {
            return null;
        }
        Map<List<Date>, List<BigDecimal>> history = iGetMalTrendPriceService.getMalHistoryPrice(malGoods, 0);
        if (history.isEmpty()) {
            return null;
        }
        // The map holds a single entry: the dates as key and the prices at the same positions as
        // value. Only that first entry is read.
        List<Date> dates = history.keySet().iterator().next();
        List<BigDecimal> prices = history.get(dates);
        MalTrend malTrend = new MalTrend();
        // Half a year is put in first, so it becomes the default tab, followed by 90 and 30 days.
        malTrend.getFilterTabMap().put(ResManager.loadKDString("近半年", "MalPriceTrendService_0", "scm-mal-formplugin"), MalPriceMonitorService.HISTORY_DAYS);
        malTrend.getFilterTabMap().put(ResManager.loadKDString("近三个月", "MalPriceTrendService_1", "scm-mal-formplugin"), 90);
        malTrend.getFilterTabMap().put(ResManager.loadKDString("近一个月", "MalPriceTrendService_2", "scm-mal-formplugin"), 30);
        // SimpleDateFormat is not thread-safe, which is why a new one is made per call.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        MalPoint showPoint = null;
        for (int i = 0; i < dates.size(); i++) {
            // Assumes the price list is at least as long as the date list.
            MalPoint malPoint = new MalPoint(format.format(dates.get(i)), prices.get(i));
            malTrend.getPointList().add(malPoint);
            // With the interface default, prices 5, 3, 3, 4 mark the first 3, because only a
            // strictly lower price replaces the current point.
            showPoint = iGetMalTrendPriceService.setShowMalPoint(showPoint, malPoint, i);
        }
        malTrend.setShowPoint(showPoint);
        return malTrend;
    }

    public IGetMalTrendPriceService getIGetMalTrendPriceService() {
        return iGetMalTrendPriceService;
    }
}
