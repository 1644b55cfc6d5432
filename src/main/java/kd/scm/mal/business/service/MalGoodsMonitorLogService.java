/*
 * Reads goods monitoring log entries for goods or goods pools and turns them into user-facing
 * messages. getGoodsMonitorLogs loads entries with status "A" that match either the goods IDs or
 * the pool IDs. The message methods filter that collection by control type, either into one flat
 * message or grouped per mall order. Each message line is "goods number：detail", lines are joined
 * with a semicolon and a line separator, and an empty string means nothing matched.
 */
package kd.scm.mal.business.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.domain.GoodsMonitorLog;

/**
 * 商品监控日志服务：商品（或其所在商品池）未解除的监控日志（pmm_goodsmonitorlog）
 */
public class MalGoodsMonitorLogService {

    /**
     * 商品或商品池的监控日志
     *
     * @param goodsIds 商品 ID（文本）
     * @param poolIds  商品池 ID
     */
    public Collection<GoodsMonitorLog> getGoodsMonitorLogs(List<String> goodsIds, List<Long> poolIds) {
        // Non-numeric IDs are dropped instead of failing in Long.valueOf. For example, ["12",
        // "abc"] gives [12].
        List<Long> ids = goodsIds.stream().filter(StringUtils::isNumeric).map(Long::valueOf).collect(Collectors.toList());
        // A log matches by goods or by pool. The status condition is a separate array element, so
        // it applies to both branches of this OR.
        QFilter filter = new QFilter("goods", "in", ids).or(new QFilter("prodpool", "in", poolIds));
        List<GoodsMonitorLog> logs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("pmm_goodsmonitorlog", "goods.number number,controltype,detail",
                new QFilter[]{filter, new QFilter("status", "=", "A")})) {
            // Only the goods number is kept, not the pool, so order messages can only be matched
            // by goods number.
            logs.add(new GoodsMonitorLog(row.getString("number"), row.getString("controltype"), row.getString("detail")));
        }
        return logs;
    }

    /** 禁止下单的日志说明，没有时为空串 */
    public String getDisableDetailMsg(Collection<GoodsMonitorLog> logs) {
        return detailMsg(logs, GoodsMonitorLog.CONTROL_DISABLE);
    }

    /** 提醒的日志说明，没有时为空串 */
    public String getNotifyDetailMsg(Collection<GoodsMonitorLog> logs) {
        return detailMsg(logs, GoodsMonitorLog.CONTROL_NOTIFY);
    }

    /**
     * 订单中禁止下单的日志说明（每张订单一段，带订单编号），没有时为空串
     *
     * @param logs 监控日志
     * @param billnoPoolIdMap 商城订单编号 → 订单商品所在的商品池 ID
     */
    public String getDisableDetailOrderMsg(Collection<GoodsMonitorLog> logs, Map<String, String> billnoPoolIdMap) {
        return detailOrderMsg(logs, billnoPoolIdMap, GoodsMonitorLog.CONTROL_DISABLE);
    }

    /**
     * 订单中提醒的日志说明（每张订单一段，带订单编号），没有时为空串
     *
     * @param logs 监控日志
     * @param billnoPoolIdMap 商城订单编号 → 订单商品所在的商品池 ID
     */
    public String getNotifyDetailOrderMsg(Collection<GoodsMonitorLog> logs, Map<String, String> billnoPoolIdMap) {
        return detailOrderMsg(logs, billnoPoolIdMap, GoodsMonitorLog.CONTROL_NOTIFY);
    }

    /**
     * 按订单归集日志说明：监控日志只带商品编码（不带商品池），故只用映射的订单编号，订单的商品从商城订单（mal_order）取
     */
    private static String detailOrderMsg(Collection<GoodsMonitorLog> logs, Map<String, String> billnoPoolIdMap, String controlType) {
        // Empty or null inputs return "" without querying.
        if (logs == null || logs.isEmpty() || billnoPoolIdMap == null || billnoPoolIdMap.isEmpty()) {
            return "";
        }
        Map<String, Set<String>> billnoGoodsNumbersMap = new LinkedHashMap<>();
        // Only the order numbers (map keys) are used, and pool IDs in the values are not read. The
        // query returns one row per order entry, so the rows are grouped into each order's goods
        // numbers.
        for (DynamicObject row : QueryServiceHelper.query("mal_order", "billno,entryentity.goods.number goodsnumber",
                new QFilter[]{new QFilter("billno", "in", new ArrayList<>(billnoPoolIdMap.keySet()))})) {
            // Insertion-ordered collections keep the query order and drop repeated goods numbers
            // within an order.
            billnoGoodsNumbersMap.computeIfAbsent(row.getString("billno"), key -> new LinkedHashSet<>()).add(row.getString("goodsnumber"));
        }
        List<String> orderMsgs = new ArrayList<>();
        for (Map.Entry<String, Set<String>> order : billnoGoodsNumbersMap.entrySet()) {
            // A log is attached to every order that contains its goods number, so one log can
            // appear under several orders.
            List<GoodsMonitorLog> orderLogs = logs.stream().filter(log -> order.getValue().contains(log.getGoodsNumber()))
                    .collect(Collectors.toList());
            String msg = detailMsg(orderLogs, controlType);
            // Orders with no matching log of this control type are left out of the message.
            if (!msg.isEmpty()) {
                orderMsgs.add(ResManager.loadKDString("订单{0}：", "MalGoodsMonitorLogService_0", "scm-mal-formplugin", order.getKey()) + msg);
            }
        }
        return String.join(";" + System.lineSeparator(), orderMsgs);
    }

    private static String detailMsg(Collection<GoodsMonitorLog> logs, String controlType) {
        // The comparison is made on controlType, so a log with a null type never matches.
        return logs.stream().filter(log -> controlType.equals(log.getControlType()))
                .map(log -> log.getGoodsNumber() + "：" + log.getDetail()).collect(Collectors.joining(";" + System.lineSeparator()));
    }
}
