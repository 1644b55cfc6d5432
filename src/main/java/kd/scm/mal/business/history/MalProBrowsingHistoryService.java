package kd.scm.mal.business.history;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 商品浏览记录服务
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
}
