package kd.scm.mal.business.service;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.common.es.storage.EsSortField;
import kd.scm.mal.business.model.comment.MalCommentAggResult;
import kd.scm.mal.business.model.comment.MalCommentAggValue;
import kd.scm.mal.business.model.comment.MalCommentEsSearchParam;
import kd.scm.mal.business.model.comment.MalCommentEsSearchResult;
import kd.scm.malcore.enums.ProdCommentTypeEnum;

/**
 * 商品评价搜索：在商品评价（pmm_commentmanage）中按过滤条件、排序、分页搜索，并在全部命中的评价上聚合。
 * <p>
 * 评价的字段（见 {@link MalCommentEsSearchResult}）：表头 id、goodsid、supplierid、orderid、creatorid、billstatus、commenttype、
 * privacyprotectway、pictureurl、createtime；分录（嵌套路径 entryentity）entryentity.entrymoduletypenumber（内容类型编码，
 * 见 {@link ProdCommentTypeEnum}）、entryentity.entrycommenttitle、entryentity.entrycontent。
 * 嵌套的条件（及其“且”“或”的嵌套条件）须在同一分录行上满足。
 * <p>
 * 聚合：晒图（有图片的评价数，一个取值）、评价等级（各等级的评价数）、特色标签（各标签的评价数）、评价类型 commenttype（首评 0、追评 1）。
 */
public class MalCommentEsSearchService {

    /** 商品评价 */
    public static final String PMM_COMMENTMANAGE = "pmm_commentmanage";
    /** 评价模块类型：编码即内容类型编码（见 {@link ProdCommentTypeEnum}），没有时按其 ID */
    public static final String PMM_COMMENTMODULETYPE = "pmm_commentmoduletype";
    /** 嵌套路径：评价内容分录 */
    public static final String ENTRYENTITY = "entryentity";
    /** 聚合：评价类型 */
    public static final String AGG_COMMENTTYPE = "commenttype";

    private static final String CREATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm";
    private static final String ENTRY_PREFIX = ENTRYENTITY + ".";
    private static final String DATE_KEY = "\u0000createtime";

    /** 过滤条件中的字段名对应的评价字段 */
    private static final Map<String, String> FIELD_ALIASES = new HashMap<>();

    static {
        FIELD_ALIASES.put("goods", "goodsid");
        FIELD_ALIASES.put("supplier", "supplierid");
        FIELD_ALIASES.put("order", "orderid");
        FIELD_ALIASES.put("creator", "creatorid");
        FIELD_ALIASES.put("moduletypenumber", "entrymoduletypenumber");
        FIELD_ALIASES.put("moduletype", "entrymoduletypenumber");
        FIELD_ALIASES.put("commenttitle", "entrycommenttitle");
        FIELD_ALIASES.put("content", "entrycontent");
    }

    /**
     * 搜索评价
     *
     * @param param 搜索参数：过滤条件都须满足；排序字段按次序（没有时按 ID）；页码从 0 起，每页条数不大于 0 时取全部
     * @return 命中总数、本页评价、聚合
     */
    public MalCommentEsSearchResult search(MalCommentEsSearchParam param) {
        EsSearchParam esParam = param == null ? new EsSearchParam() : param.getEsSearchParam();
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> doc : loadComments()) {
            boolean match = true;
            for (EsFilterField filter : esParam.getEsFilterFields()) {
                if (filter != null && !matches(filter, doc, null)) {
                    match = false;
                    break;
                }
            }
            if (match) {
                hits.add(doc);
            }
        }
        sort(hits, esParam.getEsSortFields());
        List<Map<String, Object>> page = hits;
        if (esParam.getPageSize() > 0) {
            int from = Math.min(Math.max(esParam.getPageNum(), 0) * esParam.getPageSize(), hits.size());
            page = hits.subList(from, Math.min(from + esParam.getPageSize(), hits.size()));
        }
        List<Map<String, Object>> pageData = new ArrayList<>(page.size());
        for (Map<String, Object> doc : page) {
            Map<String, Object> data = new LinkedHashMap<>(doc);
            data.remove(DATE_KEY);
            pageData.add(data);
        }
        MalCommentEsSearchResult result = new MalCommentEsSearchResult();
        result.setTotals(hits.size());
        result.setCommentSearchResultList(pageData);
        result.setMalCommentAggResultList(aggregate(hits));
        return result;
    }

    /**
     * 全部评价，按 ID
     */
    private static List<Map<String, Object>> loadComments() {
        Map<Long, Map<String, Object>> docs = new LinkedHashMap<>();
        SimpleDateFormat format = new SimpleDateFormat(CREATETIME_FORMAT);
        for (DynamicObject row : QueryServiceHelper.query(PMM_COMMENTMANAGE, "id,goods,supplier,order,creator,billstatus,commenttype,"
                + "privacyprotectway,pictureurl,pictureurl_tag,createtime", null, "id")) {
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("id", row.getLong("id"));
            doc.put("goodsid", row.getLong("goods"));
            doc.put("supplierid", row.getLong("supplier"));
            doc.put("orderid", row.getLong("order"));
            doc.put("creatorid", row.getLong("creator"));
            doc.put("billstatus", row.getString("billstatus"));
            doc.put("commenttype", row.getString("commenttype"));
            doc.put("privacyprotectway", row.getString("privacyprotectway"));
            String pictureUrl = StringUtils.isNotBlank(row.getString("pictureurl_tag")) ? row.getString("pictureurl_tag")
                    : row.getString("pictureurl");
            doc.put("pictureurl", pictureUrl == null ? "" : pictureUrl);
            Date createTime = row.getDate("createtime");
            doc.put("createtime", createTime == null ? null : format.format(createTime));
            doc.put(DATE_KEY, createTime);
            doc.put(ENTRYENTITY, new ArrayList<Map<String, Object>>());
            docs.put(row.getLong("id"), doc);
        }
        if (docs.isEmpty()) {
            return new ArrayList<>();
        }
        Map<Long, String> typeNumbers = new HashMap<>();
        for (DynamicObject type : QueryServiceHelper.query(PMM_COMMENTMODULETYPE, "id,number", null)) {
            typeNumbers.put(type.getLong("id"), type.getString("number"));
        }
        for (DynamicObject row : QueryServiceHelper.query(PMM_COMMENTMANAGE, "id,entryentity.moduletype moduletype,"
                + "entryentity.commenttitle commenttitle,entryentity.content content", null, "id")) {
            Map<String, Object> doc = docs.get(row.getLong("id"));
            if (doc == null || row.getLong("moduletype") == 0L && StringUtils.isBlank(row.getString("content"))) {
                continue;
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            long typeId = row.getLong("moduletype");
            String typeNumber = typeNumbers.get(typeId);
            entry.put("entrymoduletypenumber", StringUtils.isNotBlank(typeNumber) ? typeNumber
                    : (typeId == 0L ? null : String.valueOf(typeId)));
            entry.put("entrycommenttitle", row.getString("commenttitle"));
            entry.put("entrycontent", row.getString("content"));
            entries(doc).add(entry);
        }
        return new ArrayList<>(docs.values());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> entries(Map<String, Object> doc) {
        return (List<Map<String, Object>>) doc.get(ENTRYENTITY);
    }

    // ---------------------------------------------------------------- 过滤

    /**
     * 评价（在某分录行上，row 为 null 时在表头）是否满足条件：本条件且所有“且”条件，再或任一“或”条件；
     * 在表头上的嵌套条件为有一分录行满足
     */
    private static boolean matches(EsFilterField filter, Map<String, Object> doc, Map<String, Object> row) {
        if (isNested(filter) && row == null) {
            for (Map<String, Object> entry : entries(doc)) {
                if (matches(filter, doc, entry)) {
                    return true;
                }
            }
            return false;
        }
        boolean result = condition(value(filter, doc, row), filter.getOp(), filter.getValues());
        for (EsFilterField andFilter : filter.getAndFilters()) {
            if (!result) {
                break;
            }
            result = andFilter != null && matches(andFilter, doc, isNested(andFilter) ? row : null);
        }
        if (!result) {
            for (EsFilterField orFilter : filter.getOrFilters()) {
                if (orFilter != null && matches(orFilter, doc, isNested(orFilter) ? row : null)) {
                    return true;
                }
            }
        }
        return result;
    }

    private static boolean isNested(EsFilterField filter) {
        return StringUtils.isNotBlank(filter.getNestedPath())
                || filter.getField() != null && filter.getField().trim().toLowerCase(Locale.ROOT).startsWith(ENTRY_PREFIX);
    }

    private static Object value(EsFilterField filter, Map<String, Object> doc, Map<String, Object> row) {
        String field = filter.getField() == null ? "" : filter.getField().trim().toLowerCase(Locale.ROOT);
        if (field.startsWith(ENTRY_PREFIX)) {
            field = field.substring(ENTRY_PREFIX.length());
        }
        field = FIELD_ALIASES.getOrDefault(field, field);
        if (row != null && row.containsKey(field)) {
            return row.get(field);
        }
        return doc.get(field);
    }

    private static boolean condition(Object left, String op, Object[] values) {
        String cp = op == null || op.trim().isEmpty() ? "=" : op.trim().toLowerCase(Locale.ROOT);
        List<Object> rights = values == null ? Collections.emptyList() : Arrays.asList(values);
        switch (cp) {
            case "=": case "==": case "term": case "in": case "terms":
                return rights.stream().anyMatch(right -> equal(left, right));
            case "!=": case "<>": case "not in":
                return rights.stream().noneMatch(right -> equal(left, right));
            case "like": case "match": case "wildcard":
                return rights.stream().anyMatch(right -> like(left, right));
            case "not like":
                return rights.stream().noneMatch(right -> like(left, right));
            case ">":
                return !rights.isEmpty() && !blank(left) && compare(left, rights.get(0)) > 0;
            case ">=":
                return !rights.isEmpty() && !blank(left) && compare(left, rights.get(0)) >= 0;
            case "<":
                return !rights.isEmpty() && !blank(left) && compare(left, rights.get(0)) < 0;
            case "<=":
                return !rights.isEmpty() && !blank(left) && compare(left, rights.get(0)) <= 0;
            case "is null":
                return blank(left);
            case "is not null":
                return !blank(left);
            default:
                return rights.stream().anyMatch(right -> equal(left, right));
        }
    }

    private static boolean blank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    /** 相等：空值与空串相等，数字按数值，其他按文本 */
    private static boolean equal(Object left, Object right) {
        if (blank(left) || blank(right)) {
            return blank(left) && blank(right);
        }
        BigDecimal x = decimal(left);
        BigDecimal y = decimal(right);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return left.toString().trim().equals(right.toString().trim());
    }

    private static int compare(Object left, Object right) {
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        BigDecimal x = decimal(left);
        BigDecimal y = decimal(right);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    private static boolean like(Object left, Object right) {
        if (left == null) {
            return false;
        }
        String pattern = right == null ? "" : right.toString();
        if (!pattern.contains("%")) {
            return left.toString().contains(pattern);
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(left.toString()).matches();
    }

    private static BigDecimal decimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value == null ? "" : value.toString().trim();
        if (text.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(text);
        }
        return null;
    }

    // ---------------------------------------------------------------- 排序、聚合

    private static void sort(List<Map<String, Object>> hits, EsSortField[] sortFields) {
        Comparator<Map<String, Object>> comparator = null;
        for (EsSortField sortField : sortFields) {
            if (sortField == null || StringUtils.isBlank(sortField.getField())) {
                continue;
            }
            String field = sortField.getField().trim().toLowerCase(Locale.ROOT);
            String key = "createtime".equals(field) ? DATE_KEY : FIELD_ALIASES.getOrDefault(field, field);
            Comparator<Map<String, Object>> byField = (a, b) -> {
                Object x = a.get(key);
                Object y = b.get(key);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return compare(x, y);
            };
            if (!sortField.isAsc()) {
                byField = byField.reversed();
            }
            comparator = comparator == null ? byField : comparator.thenComparing(byField);
        }
        if (comparator != null) {
            hits.sort(comparator.thenComparing(doc -> (Long) doc.get("id")));
        }
    }

    private static List<MalCommentAggResult> aggregate(List<Map<String, Object>> hits) {
        int pictureQty = 0;
        Map<String, Integer> levels = new LinkedHashMap<>();
        Map<String, Integer> labels = new LinkedHashMap<>();
        Map<String, Integer> commentTypes = new LinkedHashMap<>();
        for (Map<String, Object> doc : hits) {
            if (!blank(doc.get("pictureurl"))) {
                pictureQty++;
            }
            Set<String> docLevels = new LinkedHashSet<>();
            Set<String> docLabels = new LinkedHashSet<>();
            for (Map<String, Object> entry : entries(doc)) {
                String type = (String) entry.get("entrymoduletypenumber");
                String content = (String) entry.get("entrycontent");
                if (blank(content)) {
                    continue;
                }
                if (ProdCommentTypeEnum.LEVEL.getVal().equals(type)) {
                    docLevels.add(content.trim());
                } else if (ProdCommentTypeEnum.LABEL.getVal().equals(type)) {
                    docLabels.add(content.trim());
                }
            }
            docLevels.forEach(level -> levels.merge(level, 1, Integer::sum));
            docLabels.forEach(label -> labels.merge(label, 1, Integer::sum));
            if (!blank(doc.get("commenttype"))) {
                commentTypes.merge(doc.get("commenttype").toString().trim(), 1, Integer::sum);
            }
        }
        List<MalCommentAggResult> result = new ArrayList<>();
        MalCommentAggResult picture = new MalCommentAggResult(ProdCommentTypeEnum.PICTURE.getVal());
        picture.getMalCommentAggValueList().add(new MalCommentAggValue(ProdCommentTypeEnum.PICTURE.getVal(), pictureQty));
        result.add(picture);
        result.add(aggResult(ProdCommentTypeEnum.LEVEL.getVal(), levels));
        result.add(aggResult(ProdCommentTypeEnum.LABEL.getVal(), labels));
        result.add(aggResult(AGG_COMMENTTYPE, commentTypes));
        return result;
    }

    private static MalCommentAggResult aggResult(String type, Map<String, Integer> counts) {
        MalCommentAggResult result = new MalCommentAggResult(type);
        counts.forEach((key, qty) -> result.getMalCommentAggValueList().add(new MalCommentAggValue(key, qty)));
        return result;
    }
}
