/*
 * Gives search implementations shared helpers: page size and page number with fallbacks, parsing
 * of sort strings, and buildResult. buildResult wraps the hits and, when given the page's data
 * package, writes the page into it row by row through fillRow. Every write goes through
 * setIfPresent, which skips fields the target object lacks, so the same code serves forms with
 * different field sets.
 */
package kd.scm.mal.business.search.service.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.mal.business.search.service.MalSearchService;
import kd.scm.mal.domain.model.search.MalSearchParam;
import kd.scm.mal.domain.model.search.MalSearchResult;

/**
 * 商城搜索服务的公共部分：分页、排序的解析，及把本页结果填入搜索页面的数据包。
 * <p>
 * 每条结果是一个 Map：goodsid（商城商品 ID 文本，电商商品未同步到商城时为 "0"）、number（编码/SKU）、name、model、
 * thumbnail、source（来源编码）、price（商城价）、taxprice（按数量的含税单价）、minorderqty、supplier（供应商名称）、
 * centralpurtype、sales（销量）、category（分类 ID）、brand（品牌 ID）。
 * 数据包的表头 pagesize 为实际的每页条数，total 为命中总数，分录 search_entryentity 换为本页结果，每行按页面有的字段填
 * searchgoods_pk、searchgoods_sku、searchgoods_name、searchgoods_img、searchgoods_model、searchgoods_price、searchgoods_price1、
 * searchgoods_sales、qty1、minorderqty1、productgoods_source、supplier、centralpurtype、isinventorylimited、cb_compare。
 */
public abstract class AbstractMalSearchService implements MalSearchService {

    /** 默认每页条数 */
    public static final int DEFAULT_PAGE_SIZE = 20;
    /** 搜索结果分录 */
    public static final String SEARCH_ENTRYENTITY = "search_entryentity";

    /**
     * 每页条数：参数不大于 0 时取默认条数
     */
    protected static int pageSize(MalSearchParam param) {
        // Zero or negative sizes fall back to the default: 0 gives 20, while 50 stays 50.
        return param.getPageSize() > 0 ? param.getPageSize() : DEFAULT_PAGE_SIZE;
    }

    /**
     * 页码（从 0 起），负数按 0
     */
    protected static int pageNum(MalSearchParam param) {
        // For example, -3 becomes 0 and 2 stays 2; no upper bound is applied.
        return Math.max(param.getPageNum(), 0);
    }

    /**
     * 排序的字段：排序为“字段_true/false”（如 price_true），没有排序时为 null
     */
    protected static String sortField(String sort) {
        if (sort == null || sort.trim().isEmpty()) {
            return null;
        }
        String text = sort.trim();
        // Splitting at the last underscore keeps any underscores inside the field name:
        // sale_count_false gives the field sale_count.
        int split = text.lastIndexOf('_');
        // split > 0 rules out a leading underscore; a suffix other than true or false makes the
        // whole text the field, so price_x gives price_x.
        if (split > 0 && isBoolean(text.substring(split + 1))) {
            return text.substring(0, split).toLowerCase();
        }
        return text.toLowerCase();
    }

    /**
     * 是否升序：排序为“字段_true”时升序，“字段_false”时降序，只有字段时升序
     */
    protected static boolean sortAsc(String sort) {
        if (sort == null) {
            return true;
        }
        String text = sort.trim();
        int split = text.lastIndexOf('_');
        // Parses the text the same way as sortField. With no suffix, or a suffix that is not
        // boolean, the result is ascending; otherwise the suffix decides, so price_FALSE is
        // descending. An empty string has split -1 and counts as ascending.
        return split <= 0 || !isBoolean(text.substring(split + 1)) || Boolean.parseBoolean(text.substring(split + 1).toLowerCase());
    }

    private static boolean isBoolean(String text) {
        return "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text);
    }

    /**
     * 结果：命中总数、本页结果数据，及（传入页面数据包时）填好本页结果的页面数据包
     */
    protected static MalSearchResult buildResult(long totals, List<Map<String, Object>> pageData, int pageSize, DynamicObject formData) {
        MalSearchResult result = new MalSearchResult();
        result.setTotals(totals);
        result.setResultData(pageData);
        if (formData != null) {
            setIfPresent(formData, "pagesize", pageSize);
            setIfPresent(formData, "total", totals);
            if (formData.containsProperty(SEARCH_ENTRYENTITY)) {
                DynamicObjectCollection rows = formData.getDynamicObjectCollection(SEARCH_ENTRYENTITY);
                // Clearing first replaces the previous page's rows instead of adding to them.
                rows.clear();
                // pageData must be non-null whenever formData has this entry, because it is
                // iterated here.
                for (Map<String, Object> data : pageData) {
                    fillRow(rows.addNew(), data);
                }
            }
            result.setMalNewSearchDyn(formData);
        }
        return result;
    }

    private static void fillRow(DynamicObject row, Map<String, Object> data) {
        String source = (String) data.get("source");
        // Cast without a null check and then compared below, so every result map needs a
        // BigDecimal minorderqty.
        BigDecimal minOrderQty = (BigDecimal) data.get("minorderqty");
        setIfPresent(row, "searchgoods_pk", data.get("goodsid"));
        setIfPresent(row, "searchgoods_sku", data.get("number"));
        setIfPresent(row, "searchgoods_name", data.get("name"));
        setIfPresent(row, "searchgoods_img", data.get("thumbnail"));
        setIfPresent(row, "searchgoods_model", data.get("model"));
        setIfPresent(row, "searchgoods_price", data.get("price"));
        setIfPresent(row, "searchgoods_price1", data.get("taxprice"));
        setIfPresent(row, "searchgoods_sales", data.get("sales"));
        // The starting quantity is at least 1: minorderqty 5 gives 5, while 0.5 or 1 gives 1.
        setIfPresent(row, "qty1", minOrderQty.compareTo(BigDecimal.ONE) > 0 ? minOrderQty : BigDecimal.ONE);
        setIfPresent(row, "minorderqty1", minOrderQty);
        setIfPresent(row, "productgoods_source", source);
        setIfPresent(row, "supplier", data.get("supplier"));
        setIfPresent(row, "centralpurtype", data.get("centralpurtype"));
        // equals is called on the enum's value, not on source, so a null source gives false
        // instead of throwing.
        setIfPresent(row, "isinventorylimited", EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source));
        // The compare checkbox starts unticked on every freshly filled row.
        setIfPresent(row, "cb_compare", Boolean.FALSE);
    }

    private static void setIfPresent(DynamicObject dynamicObject, String field, Object value) {
        // Checking first means fields the object's type lacks are skipped rather than written.
        if (dynamicObject.containsProperty(field)) {
            dynamicObject.set(field, value);
        }
    }
}
