package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.control.Control;
import kd.bos.stub.Store;

/**
 * Platform stand-in (Kingdee Cosmic): the grid of a list form.
 */
public class BillList extends Control {

    private ListSelectedRow currentSelectedRowInfo;

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    /** The list entity's bills of those rows, each once. */
    public QueryResult queryDataBySelectedRows(ListSelectedRowCollection rows) {
        DynamicObjectCollection bills = new DynamicObjectCollection();
        for (Object pk : rows.getPrimaryKeyValues()) {
            bills.add(Store.load(getView().getEntityId(), pk));
        }
        return new QueryResult(bills);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow row) {
        this.currentSelectedRowInfo = row;
    }
}
