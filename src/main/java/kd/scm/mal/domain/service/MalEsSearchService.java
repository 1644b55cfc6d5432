/*
 * Produces text suggestions for one goods field. It collects the ids of goods with status C and
 * enable 1, reads that field's trimmed, non-blank values in goods-number order, and removes
 * repeated values. Each value is then matched case-insensitively against the typed text as a
 * prefix match, a contained match, or a fuzzy match within an edit distance. The results are
 * sorted by match kind, then by length, then by the value itself, and cut to the requested size.
 * substringDistance supplies the fuzzy measure.
 */
package kd.scm.mal.domain.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.es.storage.EsFuzzinessEnum;
import kd.scm.common.es.storage.EsSuggestParam;
import kd.scm.mal.common.util.MalNewSearchUtils;
import kd.scm.mal.domain.model.search.MalGoodsSearchFields;

/**
 * 商城搜索建议：在当前组织可购买的上架商品上，按输入的文字给出某字段（如商品名称）的候选值
 */
public class MalEsSearchService {

    /**
     * 搜索建议：字段值以输入的文字开头的在前，其次包含它的，再次（允许模糊时）与它相差不超过允许的字数的；同一类中短的在前。
     * 不区分大小写，去掉重复值，至多 {@link EsSuggestParam#getSize()} 个。
     *
     * @param param 建议参数：字段（商品搜索字段，见 {@link MalGoodsSearchFields}）、输入的文字、模糊程度、个数
     * @param esConfigId 搜索配置 ID（商品的搜索配置，建议总在商品上给出）
     * @return 建议的文字
     */
    public List<String> suggest(EsSuggestParam param, long esConfigId) {
        List<String> result = new ArrayList<>();
        // A null parameter, or text that is blank after trimming, returns an empty list without
        // querying.
        String text = param == null || param.getText() == null ? "" : param.getText().trim();
        String path = param == null ? null : MalGoodsSearchFields.toGoodsPath(param.getField());
        // Unknown fields (null path) and the price field give no suggestions.
        if (text.isEmpty() || path == null || MalGoodsSearchFields.PRICE.equals(path)) {
            return result;
        }
        // Basedata fields point at another record, so its name property is read instead.
        if (MalGoodsSearchFields.isBasedata(path)) {
            path = path + ".name";
        }
        List<Long> goodsIds = MalNewSearchUtils.searchGoodsIds(new QFilter("status", "=", "C").and("enable", "=", "1"), "number");
        // The LinkedHashSet keeps first-seen order and drops repeated trimmed values. Blank values
        // were already skipped.
        Set<String> values = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(MalGoodsSearchFields.PBD_GOODS, path + " value",
                new QFilter("id", "in", goodsIds).toArray(), "number")) {
            if (StringUtils.isNotBlank(row.getString("value"))) {
                values.add(row.getString("value").trim());
            }
        }
        String lowerText = text.toLowerCase(Locale.ROOT);
        // With no fuzziness given, ZERO is used. Rank 2 is only possible when the derived distance
        // is above 0.
        EsFuzzinessEnum fuzziness = param.getFuzziness() == null ? EsFuzzinessEnum.ZERO : param.getFuzziness();
        int distance = fuzziness.getDistance(text);
        List<String[]> ranked = new ArrayList<>();
        for (String value : values) {
            String lowerValue = value.toLowerCase(Locale.ROOT);
            int rank;
            // For text "ab", "abc" is rank 0 and "xab" is rank 1. "axb" is rank 2 only if the
            // allowed distance is at least 1, because its closest part differs by one edit.
            if (lowerValue.startsWith(lowerText)) {
                rank = 0;
            } else if (lowerValue.contains(lowerText)) {
                rank = 1;
            } else if (distance > 0 && substringDistance(lowerText, lowerValue) <= distance) {
                rank = 2;
            } else {
                continue;
            }
            // The rank is kept as a one-digit string, so string comparison gives the same order as
            // 0, 1, 2.
            ranked.add(new String[]{String.valueOf(rank), value});
        }
        // For example "abc" sorts before "abcd" within the same rank. Values of equal length fall
        // back to String order.
        ranked.sort(Comparator.comparing((String[] r) -> r[0]).thenComparing(r -> r[1].length()).thenComparing(r -> r[1]));
        // A size of 0 or less falls back to DEFAULT_SIZE.
        int size = param.getSize() > 0 ? param.getSize() : EsSuggestParam.DEFAULT_SIZE;
        for (String[] r : ranked) {
            if (result.size() >= size) {
                break;
            }
            result.add(r[1]);
        }
        return result;
    }

    /**
     * 文字与值中最接近的一段之间的编辑距离
     */
    private static int substringDistance(String text, String value) {
        // previous starts as all zeros, so the match may begin at any position in value. Taking
        // the minimum of the last row lets it end anywhere. For example, "ab" against "xaby" gives
        // 0, and the result never exceeds the text length.
        int[] previous = new int[value.length() + 1];
        int[] current = new int[value.length() + 1];
        for (int i = 1; i <= text.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= value.length(); j++) {
                int cost = text.charAt(i - 1) == value.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            // The rows are swapped, so after the loop the last computed row is in previous.
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        int min = Integer.MAX_VALUE;
        for (int d : previous) {
            min = Math.min(min, d);
        }
        return min;
    }
}
