/*
 * Opens the goods review list (mal_order_comment) through the default menu-tab handling.
 */
package kd.scm.mal.business.shopcenter;

/**
 * 商品评价（待评价的订单商品 mal_order_comment）：按菜单的页签打开其列表
 */
public class MalMyOrderCommentService extends MalDefaultService {

    public MalMyOrderCommentService() {
        super("mal_order_comment", null);
    }
}
