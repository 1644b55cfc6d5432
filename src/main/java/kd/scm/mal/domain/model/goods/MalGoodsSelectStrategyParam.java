/*
 * Immutable inputs for picking goods by a strategy: platform, how many, search text and the
 * promotion to look in; all fields are final and set only by the constructor.
 */
package kd.scm.mal.domain.model.goods;

/**
 * 按策略选商品的参数：电商平台、数量（-1 不限）、搜索文本、所在的营销活动
 */
public class MalGoodsSelectStrategyParam {

    private final String platform;
    private final int count;
    private final String searchText;
    private final Long promotionId;
    private final String promotionEntity;

    /**
     * No argument is checked here, so nulls and any count pass through unchanged for the caller to
     * interpret.
     */
    public MalGoodsSelectStrategyParam(String platform, int count, String searchText, Long promotionId, String promotionEntity) {
        this.platform = platform;
        this.count = count;
        this.searchText = searchText;
        this.promotionId = promotionId;
        this.promotionEntity = promotionEntity;
    }

    public String getPlatform() {
        return platform;
    }

    public int getCount() {
        return count;
    }

    public String getSearchText() {
        return searchText;
    }

    public Long getPromotionId() {
        return promotionId;
    }

    public String getPromotionEntity() {
        return promotionEntity;
    }
}
