package kd.scm.mal.common.util;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商城商品工具类
 */
public class MalProductUtil {

    private MalProductUtil() {
    }

    /**
     * 当前用户购物车中的商品行数
     */
    public static int getCartNumber() {
        return QueryServiceHelper.query("mal_shopcartbill", "id",
                new QFilter("person", "=", RequestContext.get().getCurrUserId()).toArray()).size();
    }
}
