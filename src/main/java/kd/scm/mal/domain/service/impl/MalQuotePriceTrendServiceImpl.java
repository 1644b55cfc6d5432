/*
 * Supplies the quote-price trend for AbstractMalTrendPriceService from the goods' price-history
 * rows created at or after the start date.
 */
package kd.scm.mal.domain.service.impl;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.domain.model.goods.MalGoods;

/**
 * 报价走势：商品的调价记录（pmm_goodspricehistory）中的含税单价
 */
public class MalQuotePriceTrendServiceImpl extends AbstractMalTrendPriceService {

    @Override
    protected List<DynamicObject> queryPrices(MalGoods malGoods, Date start) {
        QFilter filter = new QFilter("goods", "=", malGoods.getId()).and("createtime", ">=", start);
        // Columns are aliased to date and price, and rows are ordered by createtime, earliest
        // first.
        return QueryServiceHelper.query("pmm_goodspricehistory", "createtime date,taxprice price", filter.toArray(), "createtime");
    }
}
