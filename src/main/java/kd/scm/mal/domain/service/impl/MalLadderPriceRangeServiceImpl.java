/*
 * Builds a two-row HTML table from one goods item's ladder prices: the first row holds each
 * quantity range with the unit name, the second the unit price with the currency sign, and the
 * column whose range contains the ordered quantity is highlighted. Ladders come from
 * MalGoods.batchGetLadderPrice for the goods' own org, or for the request's current org when the
 * goods has none. A goods with no ID or with no ladders gives an empty string instead of a table.
 * Columns follow the list order returned by the lookup.
 */
package kd.scm.mal.domain.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.service.MalLadderPriceRangeService;
import kd.scm.malcore.domain.LadderPriceInfo;

/**
 * 阶梯价区间服务：按商品池的阶梯价（见 {@link MalGoods#batchGetLadderPrice(List, long)}）给出数量区间与单价的表格
 */
public class MalLadderPriceRangeServiceImpl implements MalLadderPriceRangeService {

    /**
     * Appended after CELL only for the highlighted column, so that cell keeps the shared padding
     * and centering.
     */
    private static final String HIGHLIGHT = "color:#ff5f1f;font-weight:bold;";
    private static final String CELL = "padding:4px 12px;text-align:center;";

    @Override
    public String getLadderPriceContent(MalGoods malGoods, BigDecimal qty, String unitName, String currencySign) {
        // A null or zero ID means there is no stored goods to price, so the caller gets "" and
        // shows nothing.
        if (malGoods == null || malGoods.getId() == null || malGoods.getId() == 0L) {
            return "";
        }
        // A null or 0 org on the goods falls back to RequestContext's org, so prices come from the
        // org the user is currently working in.
        long orgId = malGoods.getOrgId() == null || malGoods.getOrgId() == 0L ? RequestContext.get().getOrgId() : malGoods.getOrgId();
        // The batch lookup is called with a single ID; the map may still lack that key, which
        // gives null and is handled just below.
        List<LadderPriceInfo> ladders = MalGoods.batchGetLadderPrice(Collections.singletonList(malGoods.getId()), orgId)
                .get(malGoods.getId());
        if (ladders == null || ladders.isEmpty()) {
            return "";
        }
        // Only used as a gate for highlighting: when getLadderPrice returns null, no column is
        // marked.
        BigDecimal currentPrice = MalGoods.getLadderPrice(ladders, qty);
        // Null unit or sign becomes "" so the cells never show the text "null".
        String unit = unitName == null ? "" : unitName;
        String sign = currencySign == null ? "" : currencySign;
        StringBuilder qtyRow = new StringBuilder("<tr><td style=\"" + CELL + "\">")
                .append(ResManager.loadKDString("数量", "MalLadderPriceRangeServiceImpl_0", "scm-mal-formplugin")).append("</td>");
        StringBuilder priceRow = new StringBuilder("<tr><td style=\"" + CELL + "\">")
                .append(ResManager.loadKDString("单价", "MalLadderPriceRangeServiceImpl_1", "scm-mal-formplugin")).append("</td>");
        LadderPriceInfo current = null;
        // Ranges include both ends and a qtyto of 0 or less means no upper bound; the last
        // matching ladder wins. Example: qty 15 with ladders 1-10 and 11-0 matches only the
        // second, since 15 ≥ 11 and its qtyto is 0. A null qty highlights nothing.
        for (LadderPriceInfo ladder : ladders) {
            if (currentPrice != null && qty != null && qty.compareTo(ladder.getQtyfrom()) >= 0
                    && (ladder.getQtyto().signum() <= 0 || qty.compareTo(ladder.getQtyto()) <= 0)) {
                current = ladder;
            }
        }
        for (LadderPriceInfo ladder : ladders) {
            // Matched by object identity with the ladder chosen above, so at most one column is
            // highlighted.
            String style = CELL + (ladder == current ? HIGHLIGHT : "");
            // An open range prints as "≥11" plus the unit and a closed one as "1-10" plus the
            // unit; plain drops trailing zeros, so 10.00 shows as 10.
            String range = ladder.getQtyto().signum() <= 0 ? "≥" + plain(ladder.getQtyfrom()) + unit
                    : plain(ladder.getQtyfrom()) + "-" + plain(ladder.getQtyto()) + unit;
            qtyRow.append("<td style=\"").append(style).append("\">").append(range).append("</td>");
            // Prices always show two decimals, rounded half up: 12.345 becomes 12.35 and 8 becomes
            // 8.00.
            priceRow.append("<td style=\"").append(style).append("\">").append(sign)
                    .append(ladder.getPrice().setScale(2, RoundingMode.HALF_UP).toPlainString()).append("</td>");
        }
        qtyRow.append("</tr>");
        priceRow.append("</tr>");
        return "<table class=\"ladderprice\">" + qtyRow + priceRow + "</table>";
    }

    /**
     * stripTrailingZeros can leave an exponent (100.00 becomes 1E+2); toPlainString turns that
     * back into "100".
     */
    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }
}
