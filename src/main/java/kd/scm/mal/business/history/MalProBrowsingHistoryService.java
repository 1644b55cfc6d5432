/*
 * Keeps the current user's goods browsing history in mal_browsinghistory, keyed by the user id
 * from the request context. Adding a goods first deletes that user's rows for it, then saves a
 * fresh row with the current time. Each user therefore keeps one row per goods, holding the latest
 * view.
 */
package kd.scm.mal.business.history;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.mal.domain.model.goods.MalGoods;

/**
 * 商品浏览记录服务：当前用户浏览过的商品（mal_browsinghistory，每个用户每个商品一条，记最近浏览的时间）
 */
public class MalProBrowsingHistoryService {

    public static final String MAL_BROWSINGHISTORY = "mal_browsinghistory";

    /**
     * 清空当前用户的全部浏览记录
     */
    public void clearCurrUserAllBrowsingHistory() {
        DeleteServiceHelper.delete(MAL_BROWSINGHISTORY,
                new QFilter("user", "=", RequestContext.get().getCurrUserId()).toArray());
    }

    /**
     * 商品记入当前用户的浏览记录：已有该商品的记录时换为新的一条（浏览时间为现在）；未同步到商城的电商商品不记
     */
    public void addProductToBrowsingHistory(MalGoods malGoods) {
        // Goods without an id, or with id 0, are ignored.
        if (malGoods == null || malGoods.getId() == null || malGoods.getId() == 0L) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        // The delete runs before the save; without it, every view would leave its own row.
        DeleteServiceHelper.delete(MAL_BROWSINGHISTORY,
                new QFilter("user", "=", userId).and("goods", "=", malGoods.getId()).toArray());
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject(MAL_BROWSINGHISTORY);
        history.set("user", userId);
        history.set("goods", malGoods.getId());
        history.set("browsetime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{history});
    }
}
