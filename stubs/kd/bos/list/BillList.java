package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;

/**
 * Platform stand-in (Kingdee Cosmic): the grid of a list form.
 */
public class BillList extends Control {

    private ListSelectedRow currentSelectedRowInfo;

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow row) {
        this.currentSelectedRowInfo = row;
    }
}
