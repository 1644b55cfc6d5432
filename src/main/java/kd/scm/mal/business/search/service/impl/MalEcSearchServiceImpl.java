/*
 * Searches an e-commerce platform's own goods catalogue through EcApiUtil and reshapes the
 * returned goods into the mall's search result rows. search chooses the most specific category
 * code given and passes only positive price bounds and only a price sort to the platform. It also
 * adds one to pageNum(param) before passing it as the page number. toResultData then checks, in
 * one query, which returned SKUs already exist as mall goods from the same platform, so each row
 * can carry its mall goods ID. Columns the platform does not supply get fixed defaults.
 */
package kd.scm.mal.business.search.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.entity.EcSearchResult;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.mal.domain.model.search.MalGoodsSearchFields;
import kd.scm.mal.domain.model.search.MalSearchParam;
import kd.scm.mal.domain.model.search.MalSearchResult;

/**
 * 电商平台商品搜索（外部搜索）：通过电商平台接口在该平台的商品目录中搜索。
 * <p>
 * 条件：关键字（商品名称）、分类（分类编码，其次二级、一级分类编码，为平台的分类）、价格区间；排序：价格，其他按平台的默认次序；分页。
 * 来源、品牌、定制过滤条件和筛选项是商城商品上的条件，平台接口不支持，不起作用；没有筛选栏。
 * 结果中已同步到商城的 SKU 带商城商品 ID，未同步的为 "0"；供应商为平台名称。
 */
public class MalEcSearchServiceImpl extends AbstractMalSearchService {

    /**
     * Platform code fixed at construction. It selects the platform for the API call, restricts the
     * mall goods lookup by source, and fills each row's source and supplier.
     */
    private final String platform;

    /**
     * @param platform 电商平台编码（见 {@link EcPlatformEnum}）
     */
    public MalEcSearchServiceImpl(String platform) {
        this.platform = platform;
    }

    /** 电商平台编码 */
    public String getPlatform() {
        return platform;
    }

    @Override
    public MalSearchResult search(MalSearchParam param, DynamicObject formData) {
        // Category precedence is the leaf code, then the second-level code, then the first-level
        // code. For example, a blank leaf with second-level "A01" sends "A01". A blank result is
        // passed as null, so no category filter is applied.
        String categoryNumber = StringUtils.isNotBlank(param.getCategoryNumber()) ? param.getCategoryNumber()
                : (StringUtils.isNotBlank(param.getCategoryNumber2()) ? param.getCategoryNumber2() : param.getCategoryNumber1());
        String sortField = sortField(param.getSort());
        int pageSize = pageSize(param);
        // Zero or negative price bounds mean no bound and become null. Any sort other than price
        // becomes null so the platform keeps its own order, but the ascending flag is still
        // passed.
        EcSearchResult ecResult = EcApiUtil.searchGoods(platform, param.getSearchText(),
                StringUtils.isBlank(categoryNumber) ? null : categoryNumber,
                param.getStartPrice().signum() > 0 ? param.getStartPrice() : null,
                param.getEndPrice().signum() > 0 ? param.getEndPrice() : null,
                MalGoodsSearchFields.PRICE.equals(sortField) ? MalGoodsSearchFields.PRICE : null, sortAsc(param.getSort()),
                pageNum(param) + 1, pageSize);
        return buildResult(ecResult.getTotal(), toResultData(ecResult.getGoods()), pageSize, formData);
    }

    private List<Map<String, Object>> toResultData(List<GoodsInfo> goodsInfos) {
        List<String> skus = new ArrayList<>(goodsInfos.size());
        goodsInfos.forEach(goodsInfo -> skus.add(goodsInfo.getProductNumber()));
        Map<String, String> mallGoodsIds = new HashMap<>();
        if (!skus.isEmpty()) {
            // One query covers all SKUs on the page and is limited to mall goods whose source is
            // this platform. It is skipped for an empty page so no empty IN list is built.
            for (DynamicObject row : QueryServiceHelper.query(MalGoodsSearchFields.PBD_GOODS, "id,number",
                    new QFilter("source", "=", platform).and("number", "in", skus).toArray())) {
                // putIfAbsent keeps the first ID when several mall goods share one number.
                mallGoodsIds.putIfAbsent(row.getString("number"), row.getString("id"));
            }
        }
        EcPlatformEnum platformEnum = EcPlatformEnum.fromVal(platform);
        List<Map<String, Object>> resultData = new ArrayList<>(goodsInfos.size());
        for (GoodsInfo goodsInfo : goodsInfos) {
            // A missing shop price counts as zero, and a missing tax price falls back to this
            // price below.
            BigDecimal price = goodsInfo.getShopPrice() == null ? BigDecimal.ZERO : goodsInfo.getShopPrice();
            Map<String, Object> data = new LinkedHashMap<>();
            // "0" marks a SKU that has no mall goods record from this platform.
            data.put("goodsid", mallGoodsIds.getOrDefault(goodsInfo.getProductNumber(), "0"));
            data.put("number", goodsInfo.getProductNumber());
            data.put("name", goodsInfo.getProductName());
            data.put("model", goodsInfo.getProductModel());
            data.put("thumbnail", goodsInfo.getProductImgPath());
            data.put("source", platform);
            data.put("price", price);
            data.put("taxprice", goodsInfo.getTaxPrice() == null ? price : goodsInfo.getTaxPrice());
            // The platform provides no minimum order quantity, sales, purchase type or brand, so
            // neutral values are filled in.
            data.put("minorderqty", BigDecimal.ZERO);
            // For an unknown platform code, the raw code is shown as the supplier.
            data.put("supplier", platformEnum == null ? platform : platformEnum.getName());
            data.put("centralpurtype", "");
            data.put("sales", BigDecimal.ZERO);
            data.put("category", goodsInfo.getCategoryNumber());
            data.put("brand", null);
            resultData.add(data);
        }
        return resultData;
    }
}
