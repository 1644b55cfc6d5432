/*
 * Sends the goods a user picks on this list back to the form that opened it. After the
 * add_purchase operation it reads the first selected row of search_entryentity and parses that
 * row's searchgoods_pk to a Long. It then returns the id to the parent view and closes itself.
 */
package kd.scm.mal.formplugin;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 同款商品选购（mal_samepickgoods，选品时价格监控的同款页签）：加入选购时把选中的商品交回价格监控
 */
public class MalSamePickGoodsPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only add_purchase is handled here; every other operation gets just the base handling.
        if (StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "add_purchase")) {
            EntryGrid searchEntry = (EntryGrid) this.getView().getControl("search_entryentity");
            int[] selectedRows = searchEntry.getEntryState().getSelectedRows();
            // If no row is selected, nothing is returned and the form stays open.
            if (selectedRows == null || selectedRows.length == 0) {
                return;
            }
            // Only the first selected row counts, even when several are selected. The key is read
            // as a String, so it is parsed, and a non-numeric value throws NumberFormatException.
            this.getView().returnDataToParent(Long.parseLong((String) getModel().getValue("searchgoods_pk", selectedRows[0])));
            this.getView().close();
        }
    }
}
