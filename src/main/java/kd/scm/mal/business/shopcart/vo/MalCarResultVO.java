/*
 * Immutable record of one goods item that failed to enter the cart, with the message explaining
 * why.
 */
package kd.scm.mal.business.shopcart.vo;

/**
 * 商品加入购物车失败的结果：商品与原因
 */
public class MalCarResultVO {

    private final Long goodsId;
    /**
     * Message text of the KDBizException caught during the batch add.
     */
    private final String errorMessage;

    public MalCarResultVO(Long goodsId, String errorMessage) {
        this.goodsId = goodsId;
        this.errorMessage = errorMessage;
    }

    public Long getGoodsId() {
        return goodsId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
