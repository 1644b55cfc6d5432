package kd.scm.mal.domain.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.trend.MalPoint;

/**
 * 取商品的历史价格（走势图的数据），按价格类型登记实现：malQuotePriceTrend 报价、malDealPriceTrend 成交价
 */
public interface IGetMalTrendPriceService {

    /**
     * 商品的历史价格
     *
     * @param malGoods 商品
     * @param days     看多少天内的，0 为半年内
     * @return 一条：键为按先后的日期，值为对应的价格；没有时为空
     */
    Map<List<Date>, List<BigDecimal>> getMalHistoryPrice(MalGoods malGoods, int days);

    /**
     * 走势图上要标出的点：价格最低的点，价格相同时取较早的
     *
     * @param showPoint 到目前为止的最低点，第一个点时为 null
     * @param malPoint  下一个点
     * @param index     下一个点的序号
     */
    default MalPoint setShowMalPoint(MalPoint showPoint, MalPoint malPoint, int index) {
        if (index == 0 || showPoint == null || malPoint.getPointY().compareTo(showPoint.getPointY()) < 0) {
            return malPoint;
        }
        return showPoint;
    }
}
