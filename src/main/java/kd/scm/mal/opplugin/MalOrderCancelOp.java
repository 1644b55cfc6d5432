/*
 * During the operation's transaction, marks mal_order entries as canceled, and marks the order
 * canceled once all its entries are. The entryIds option, a JSON array of entry ID strings,
 * chooses which entries to cancel. With no option or an empty array every entry is canceled, and
 * the same happens for any order whose status is not audited.
 */
package kd.scm.mal.opplugin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 商城订单取消（操作 cancelorder）：选项 entryIds 给出的分录作废（分录状态为已取消），
 * 没有给出分录、订单未审核或分录都已取消时整单取消
 */
public class MalOrderCancelOp extends AbstractOperationServicePlugIn {

    private static final String ENTRY_IDS = "entryIds";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // A missing option gives an empty list, which means whole-order cancellation for every
        // order in the operation.
        List<String> entryIds = getOption().containsVariable(ENTRY_IDS)
                ? JSON.parseArray(getOption().getVariableValue(ENTRY_IDS), String.class) : new ArrayList<>();
        String canceled = BillStatusEnum.CANCELED.getVal();
        for (DynamicObject order : e.getDataEntities()) {
            boolean whole = entryIds.isEmpty() || !BillStatusEnum.AUDIT.getVal().equals(order.getString("billstatus"));
            boolean allCanceled = true;
            for (DynamicObject row : order.getDynamicObjectCollection("entryentity")) {
                // IDs are compared as strings, using row.getString("id") against the parsed option
                // values.
                if (whole || entryIds.contains(row.getString("id"))) {
                    row.set("entrystatus", canceled);
                }
                // Entries canceled earlier also count. Example: with one entry already canceled
                // and the other listed in entryIds, the order is canceled. An order with no
                // entries stays allCanceled and is canceled too.
                allCanceled &= canceled.equals(row.getString("entrystatus"));
            }
            if (allCanceled) {
                order.set("billstatus", canceled);
            }
        }
    }
}
