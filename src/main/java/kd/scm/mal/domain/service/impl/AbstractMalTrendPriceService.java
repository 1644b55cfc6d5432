/*
 * Implements the history lookup as a template. It works out the start date, lets the subclass
 * query rows with date and price fields, and splits those rows into parallel lists in the order
 * returned.
 */
package kd.scm.mal.domain.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.DateUtil;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.service.IGetMalTrendPriceService;
import kd.scm.mal.domain.service.MalPriceMonitorService;

/**
 * 历史价格：子类按价格类型查出起始日期以来的价格（字段 date、price，按日期先后）
 */
public abstract class AbstractMalTrendPriceService implements IGetMalTrendPriceService {

    @Override
    public Map<List<Date>, List<BigDecimal>> getMalHistoryPrice(MalGoods malGoods, int days) {
        // Days of 0 or less fall back to HISTORY_DAYS, 180. With days 30, the start is 30 days
        // before the server time.
        Date start = DateUtil.addDays(TimeServiceHelper.now(), -(days > 0 ? days : MalPriceMonitorService.HISTORY_DAYS));
        List<Date> dates = new ArrayList<>();
        List<BigDecimal> prices = new ArrayList<>();
        for (DynamicObject row : queryPrices(malGoods, start)) {
            dates.add(row.getDate("date"));
            prices.add(row.getBigDecimal("price"));
        }
        // No rows gives an empty map, which callers test with isEmpty. Rows keep the subclass's
        // order, so it must return them by date.
        return dates.isEmpty() ? Collections.emptyMap() : Collections.singletonMap(dates, prices);
    }

    /**
     * 起始日期以来商品的价格
     */
    protected abstract List<DynamicObject> queryPrices(MalGoods malGoods, Date start);
}
