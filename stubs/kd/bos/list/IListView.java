package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/**
 * Platform stand-in (Kingdee Cosmic): the view of a list form.
 */
public interface IListView extends IFormView {

    /** The rows the user chose in the list. */
    ListSelectedRowCollection getSelectedRows();
}
