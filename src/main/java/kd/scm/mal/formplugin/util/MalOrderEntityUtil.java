/*
 * Checks the selected mal_order entries before an after-sale request. Entry IDs are parsed, and
 * each entry row is loaded with its order header in one query. Each ID is then checked, in
 * selection order, for an audited order, a received logistics status and a goods reference.
 * Entries that pass are grouped by order ID in the result; the others add messages to its error
 * list.
 */
package kd.scm.mal.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.mal.common.aftersale.bean.AfterSaleValidateInfo;

/**
 * 商城订单（mal_order）工具类
 */
public class MalOrderEntityUtil {

    /** 已收货的物流状态：部分收货、全部收货、部分入库、全部入库 */
    private static final Set<String> RECEIVED_STATUS = new HashSet<>(Arrays.asList(
            LogisticsStatusEnum.PARTRECIPT.getVal(), LogisticsStatusEnum.ALLRECIPT.getVal(),
            LogisticsStatusEnum.PARTINSTOCK.getVal(), LogisticsStatusEnum.ALLINSTOCK.getVal()));

    private MalOrderEntityUtil() {
    }

    /**
     * 申请售后前校验所选分录：订单已审核、分录已收货、分录有商品。
     * 可申请的分录按订单分组（次序同所选分录），不能申请的分录记下原因。
     *
     * @param entryIds 商城订单分录 ID
     * @return 校验结果
     */
    public static AfterSaleValidateInfo afterSaleCheck(List<String> entryIds) {
        AfterSaleValidateInfo info = new AfterSaleValidateInfo();
        // IDs that fail StringUtils.isNumeric are dropped here; they are caught by the size check
        // at the end.
        List<Long> ids = new ArrayList<>(entryIds.size());
        for (String entryId : entryIds) {
            if (StringUtils.isNumeric(entryId)) {
                ids.add(Long.valueOf(entryId));
            }
        }
        Map<Long, DynamicObject> entryRowMap = new HashMap<>(ids.size());
        // Each result row is one entry together with its order's id, billno and billstatus, keyed
        // below by entry ID.
        for (DynamicObject row : QueryServiceHelper.query("mal_order",
                "id,billno,billstatus,entryentity.id entryid,entryentity.seq seq,entryentity.goods goods,entryentity.erplogstatus erplogstatus",
                new QFilter("entryentity.id", "in", ids).toArray())) {
            entryRowMap.put(row.getLong("entryid"), row);
        }
        // 未审核的订单只提示一次
        Set<String> unauditedOrderIds = new HashSet<>();
        // Set when a parsed ID has no row, such as an entry deleted since the page was loaded.
        boolean missing = false;
        for (Long entryId : ids) {
            DynamicObject row = entryRowMap.get(entryId);
            if (row == null) {
                missing = true;
                continue;
            }
            String orderId = row.getString("id");
            String billno = row.getString("billno");
            if (!BillStatusEnum.AUDIT.getVal().equals(row.getString("billstatus"))) {
                // add returns false for an order already reported, so three entries of one
                // unaudited order give a single message.
                if (unauditedOrderIds.add(orderId)) {
                    info.getErrorInfos().add(ResManager.loadKDString("订单{0}未审核，不能申请售后。", "MalOrderEntityUtil_0",
                            "scm-mal-formplugin", billno));
                }
                continue;
            }
            // A null status or any status outside the four received states fails this check.
            if (!RECEIVED_STATUS.contains(row.getString("erplogstatus"))) {
                info.getErrorInfos().add(ResManager.loadKDString("订单{0}第{1}行未收货，不能申请售后。", "MalOrderEntityUtil_1",
                        "scm-mal-formplugin", billno, row.getString("seq")));
                continue;
            }
            // An entry whose goods value reads as 0 has no goods to return, so it is rejected with
            // its line number.
            if (row.getLong("goods") == 0L) {
                info.getErrorInfos().add(ResManager.loadKDString("订单{0}第{1}行没有商品信息，请联系管理员。", "MalOrderEntityUtil_2",
                        "scm-mal-formplugin", billno, row.getString("seq")));
                continue;
            }
            // An order's list is created at its first passing entry, so orders with no passing
            // entries never appear in the map.
            info.getMalOrderIdEntryIdsMap().computeIfAbsent(orderId, key -> new ArrayList<>()).add(String.valueOf(entryId));
        }
        // One message covers both unparsable and unfound IDs, added after the per-entry messages.
        // Example: ["12","x"] parses to one ID, 1 < 2, so the message is added.
        if (missing || ids.size() < entryIds.size()) {
            info.getErrorInfos().add(ResManager.loadKDString("所选订单分录不存在，请刷新后重试。", "MalOrderEntityUtil_3",
                    "scm-mal-formplugin"));
        }
        return info;
    }
}
