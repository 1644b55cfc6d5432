/*
 * Returns the tax-inclusive unit prices of one goods from approved mall orders since a start date,
 * ordered by bill date, for the base class to chart.
 */
package kd.scm.mal.domain.service.impl;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.domain.model.goods.MalGoods;

/**
 * 成交价走势：商品的采购组织（未指定时为当前组织）已审核的商城订单（mal_order）中该商品的含税单价
 */
public class MalDealPriceTrendServiceImpl extends AbstractMalTrendPriceService {

    @Override
    protected List<DynamicObject> queryPrices(MalGoods malGoods, Date start) {
        // A missing or zero organisation falls back to the organisation of the current request.
        long orgId = malGoods.getOrgId() == null || malGoods.getOrgId() == 0L ? RequestContext.get().getOrgId() : malGoods.getOrgId();
        QFilter filter = new QFilter("billstatus", "=", "C").and("deporg", "=", orgId)
                .and("billdate", ">=", start).and("entryentity.goods", "=", malGoods.getId());
        // Rows are checked again so that only entries for this goods remain. They are sorted by
        // bill date, as the base class expects.
        return QueryServiceHelper.query("mal_order", "billdate date,entryentity.goods goods,entryentity.taxprice price",
                filter.toArray(), "billdate").stream()
                .filter(row -> row.getLong("goods") == malGoods.getId()).collect(Collectors.toList());
    }
}
