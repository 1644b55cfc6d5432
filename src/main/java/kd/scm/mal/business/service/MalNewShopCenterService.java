/*
 * Classifies orders into the personal-center status groups and returns the IDs of orders in one
 * requested group. queryTarEntityID runs one flattened query over orders and their entries,
 * rebuilds each order's bill status and entry list, and asks getStatusKey for its group. The group
 * constants double as tab IDs in the order tab list, which passes them back as statusKey.
 * getStatusKey tests the groups in a fixed order (cancelled, saved or submitted, finished,
 * receiving, waiting for shipment), so each order lands in at most one group.
 */
package kd.scm.mal.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.LogisticsStatusEnum;

/**
 * 新版商城个人中心服务：我的订单按状态分组（待提交、待发货、待收货、已完成、已取消）
 */
public class MalNewShopCenterService {

    /** 待提交：暂存、已提交 */
    public static final String SAVESUBMIT = "savesubmit";
    /** 待发货：已审核，尚无分录发货 */
    public static final String SALOUTCOUNT = "saloutcount";
    /** 待收货：已审核，有分录已发货而未收完 */
    public static final String RECEIVECOUNT = "receivecount";
    /** 已完成：已审核，分录全部收货或入库 */
    public static final String FINISHCOUNT = "finishcount";
    /** 已取消：订单已取消，或分录都已作废 */
    public static final String CANCELCOUNT = "cancelcount";

    /** 商城订单 */
    private static final String MAL_ORDER = "mal_order";
    /** 订单分录状态：已作废 */
    private static final String ENTRY_CANCELED = "F";

    /** 已发货、待收货的物流状态（可实收处理的状态） */
    private static final Set<String> RECEIVING_STATUS = new HashSet<>(Arrays.asList(
            LogisticsStatusEnum.PARTOUTSTOCK.getVal(), LogisticsStatusEnum.ALLOUTSTOCK.getVal(),
            LogisticsStatusEnum.PARTRECIPT.getVal(), LogisticsStatusEnum.PARTINSTOCK.getVal()));
    /** 已收完的物流状态 */
    private static final Set<String> FINISHED_STATUS = new HashSet<>(Arrays.asList(
            LogisticsStatusEnum.ALLRECIPT.getVal(), LogisticsStatusEnum.ALLINSTOCK.getVal()));

    /**
     * 满足过滤条件、处于该状态分组的订单 ID。
     * 分组按订单的单据状态与未作废分录的物流状态（erplogstatus）划分，每张订单只落在一个分组：
     * 已取消：单据状态为已取消，或分录都已作废；
     * 待提交：暂存或已提交；
     * 已审核的订单：未作废分录都已全部收货或全部入库为已完成，否则有分录已发货（部分发货、全部发货、部分收货、部分入库）为待收货，其余为待发货。
     *
     * @param filters   订单的过滤条件（列表已有的条件）
     * @param statusKey 分组：savesubmit、saloutcount、receivecount、finishcount、cancelcount
     * @param formId    订单实体，为空时为商城订单
     * @return 订单 ID，不认识的分组为空
     */
    public Set<Long> queryTarEntityID(QFilter[] filters, String statusKey, String formId) {
        String entity = StringUtils.isBlank(formId) ? MAL_ORDER : formId;
        // 订单 ID → 单据状态，订单 ID → 分录（分录状态、物流状态）
        Map<Long, String> billStatusMap = new LinkedHashMap<>();
        // Insertion-ordered maps keep the query's row order in the returned set.
        Map<Long, List<String[]>> entriesMap = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity,
                "id,billstatus,entryentity.id entryid,entryentity.entrystatus entrystatus,entryentity.erplogstatus erplogstatus",
                filters)) {
            // The query yields one row per entry, so an order ID repeats and its status is written
            // again with the same value.
            long id = row.getLong("id");
            billStatusMap.put(id, row.getString("billstatus"));
            List<String[]> entries = entriesMap.computeIfAbsent(id, key -> new ArrayList<>());
            // An order with no entries still yields a row with entry ID 0. It gets an empty entry
            // list instead of a blank entry.
            if (row.getLong("entryid") != 0L) {
                entries.add(new String[]{row.getString("entrystatus"), row.getString("erplogstatus")});
            }
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (Map.Entry<Long, String> order : billStatusMap.entrySet()) {
            // A non-null statusKey that is not a group name matches nothing and returns an empty
            // set.
            if (StringUtils.equals(statusKey, getStatusKey(order.getValue(), entriesMap.get(order.getKey())))) {
                ids.add(order.getKey());
            }
        }
        return ids;
    }

    /**
     * 订单所在的分组
     *
     * @param billStatus 单据状态
     * @param entries    分录的分录状态与物流状态
     */
    private static String getStatusKey(String billStatus, List<String[]> entries) {
        // Voided entries ("F") are ignored. A null logistics status becomes "", which is neither a
        // receiving nor a finished status.
        List<String> logStatusList = new ArrayList<>(entries.size());
        for (String[] entry : entries) {
            if (!ENTRY_CANCELED.equals(entry[0])) {
                logStatusList.add(entry[1] == null ? "" : entry[1]);
            }
        }
        // Cancelled means the bill is cancelled, or the order has entries and all of them are
        // voided. An order with no entries at all is not cancelled by the second rule.
        if (BillStatusEnum.CANCELED.getVal().equals(billStatus) || (!entries.isEmpty() && logStatusList.isEmpty())) {
            return CANCELCOUNT;
        }
        if (BillStatusEnum.SAVE.getVal().equals(billStatus) || BillStatusEnum.SUBMIT.getVal().equals(billStatus)) {
            return SAVESUBMIT;
        }
        // Any other bill status belongs to no group.
        if (!BillStatusEnum.AUDIT.getVal().equals(billStatus)) {
            return null;
        }
        // Finished needs at least one live entry, and every live entry must be fully received or
        // fully stocked in. For example, ALLRECIPT with ALLINSTOCK is finished, while ALLRECIPT
        // with PARTRECIPT falls through to receiving.
        if (!logStatusList.isEmpty() && FINISHED_STATUS.containsAll(logStatusList)) {
            return FINISHCOUNT;
        }
        // One shipped or partly received live entry is enough for the receiving group.
        for (String logStatus : logStatusList) {
            if (RECEIVING_STATUS.contains(logStatus)) {
                return RECEIVECOUNT;
            }
        }
        // What remains is audited orders with no shipped entry, including audited orders without
        // entries.
        return SALOUTCOUNT;
    }
}
