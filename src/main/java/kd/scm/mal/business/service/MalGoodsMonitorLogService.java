package kd.scm.mal.business.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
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
        List<Long> ids = goodsIds.stream().filter(StringUtils::isNumeric).map(Long::valueOf).collect(Collectors.toList());
        QFilter filter = new QFilter("goods", "in", ids).or(new QFilter("prodpool", "in", poolIds));
        List<GoodsMonitorLog> logs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("pmm_goodsmonitorlog", "goods.number number,controltype,detail",
                new QFilter[]{filter, new QFilter("status", "=", "A")})) {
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

    private static String detailMsg(Collection<GoodsMonitorLog> logs, String controlType) {
        return logs.stream().filter(log -> controlType.equals(log.getControlType()))
                .map(log -> log.getGoodsNumber() + "：" + log.getDetail()).collect(Collectors.joining(";" + System.lineSeparator()));
    }
}
