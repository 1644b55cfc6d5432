/*
 * Holds one page of an e-commerce goods search: the total hit count plus the goods on the current
 * page.
 */
package kd.scm.common.ecapi.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 电商平台商品搜索的结果：命中总数及本页商品
 */
public class EcSearchResult {

    private long total;
    /**
     * The list starts empty and setGoods swaps null for a new empty list, so getGoods never
     * returns null and callers can iterate without a check.
     */
    private List<GoodsInfo> goods = new ArrayList<>();

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public List<GoodsInfo> getGoods() {
        return goods;
    }

    public void setGoods(List<GoodsInfo> goods) {
        this.goods = goods == null ? new ArrayList<>() : goods;
    }
}
