/*
 * Searches goods in the self-operated mall and in JD, and opens the search list form. A self
 * search builds a QFilter from the keyword via MalNewSearchUtils, narrows it by source, signed
 * goods and caller filters, fetches ordered goods IDs and converts them to GoodsInfo through
 * MalGoodsConverter. A JD search calls JdApiUtil and relabels the source. Both paths finish in
 * MalNewSearchUtils.getSales.
 */
package kd.scm.mal.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.mal.domain.model.goods.MalGoodsConverter;
import kd.scm.mal.domain.model.goods.MalGoodsSelectStrategyParam;

/**
 * 商城搜索工具类
 */
public class MalSearchUtils {

    /** 自营商城 */
    public static final String SELF = ProductSourceEnum.PRODUCTSOURCE_SELF.getVal();
    /** 商品搜索列表 */
    public static final String MAL_SEARCHLIST = "mal_searchlist";

    private MalSearchUtils() {
    }

    /**
     * 以搜索框的内容打开商品搜索列表
     */
    public static void toSearch(String searchKey, SearchEnterEvent event, AbstractFormPlugin plugin, ShowType showType) {
        // The search text and field names are taken from the event and passed as custom params
        // that the mal_searchlist form receives.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(MAL_SEARCHLIST);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCustomParam("searchText", event.getText());
        showParameter.setCustomParam("searchFields", event.getFieldNames());
        plugin.getView().showForm(showParameter);
    }

    /**
     * 全部商城搜索：自营商城与京东商城
     */
    public static List<GoodsInfo> search(String searchText, List<String> searchFields) {
        // Self results come first, then JD results, with no sorting or merging of duplicates
        // across the two.
        List<GoodsInfo> goodsInfos = new ArrayList<>(searchFromSelfByKey(searchText, searchFields, null, false));
        goodsInfos.addAll(searchFromJDByKey(searchText, searchFields));
        return goodsInfos;
    }

    /**
     * 自营商城搜索
     *
     * @param orderBys 排序，如 shopprice desc
     * @param isOnlyShowQysp 只搜签约商品
     * @param filters 另加的商品过滤条件（如价格区间）
     */
    public static List<GoodsInfo> searchFromSelfByKey(String searchText, List<String> searchFields, String orderBys,
            boolean isOnlyShowQysp, QFilter... filters) {
        QFilter filter = MalNewSearchUtils.keywordFilter(searchText, searchFields)
                .and("source", "=", SELF);
        if (isOnlyShowQysp) {
            // Signed goods are those whose centralpurtype is "1".
            filter.and("centralpurtype", "=", "1");
        }
        if (filters != null) {
            for (QFilter extra : filters) {
                // Null extras are skipped, so callers can pass optional filters directly.
                if (extra != null) {
                    filter.and(extra);
                }
            }
        }
        return MalNewSearchUtils.getSales(MalGoodsConverter.convert2GoodsInfoByGoodsIds(
                MalNewSearchUtils.searchGoodsIds(filter, orderBys == null ? "number" : orderBys)));
    }

    /**
     * 按策略参数选商品：该平台（未指定时不限）、含搜索文本的已上架可购买商品；给出营销活动时只选活动（分录 entryentity）的商品
     */
    public static List<Long> searchGoodsIds(MalGoodsSelectStrategyParam param, String orderBy) {
        QFilter filter = MalNewSearchUtils.keywordFilter(param.getSearchText(), null);
        if (param.getPlatform() != null) {
            filter.and("source", "=", param.getPlatform());
        }
        // The promotion filter needs both the promotion ID and its entity; if either is missing,
        // no promotion filter applies.
        if (param.getPromotionId() != null && param.getPromotionEntity() != null) {
            List<Long> promotionGoods = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query(param.getPromotionEntity(), "entryentity.goods goods",
                    new QFilter("id", "=", param.getPromotionId()).toArray())) {
                promotionGoods.add(row.getLong("goods"));
            }
            // The goods IDs come from the promotion's entryentity rows.
            filter.and("id", "in", promotionGoods);
        }
        return MalNewSearchUtils.searchGoodsIds(filter, orderBy);
    }

    /**
     * 京东商城按关键字搜索
     */
    public static List<GoodsInfo> searchFromJDByKey(String searchText, List<String> searchFields) {
        // Page 1 with Integer.MAX_VALUE as the page size asks for all hits in a single page.
        return jdGoods(JdApiUtil.searchJdGoods(searchText, null, 1, Integer.MAX_VALUE));
    }

    /**
     * 京东商城按京东分类号搜索，分页（页码从 1 起）
     */
    public static List<GoodsInfo> searchFromJDByCategory(String categoryNumber, int pageNo, int pageSize) {
        return jdGoods(JdApiUtil.searchJdGoods(null, categoryNumber, pageNo, pageSize));
    }

    private static List<GoodsInfo> jdGoods(List<GoodsInfo> goodsInfos) {
        for (GoodsInfo goodsInfo : goodsInfos) {
            // The source is overwritten with the JD display name from ProductSourceEnum, not with
            // its value.
            goodsInfo.setProductSource(ProductSourceEnum.PRODUCTSOURCE_JD.getName());
        }
        return MalNewSearchUtils.getSales(goodsInfos);
    }
}
