package kd.bos.form.field;

import java.util.List;

import kd.bos.stub.Host;

/**
 * Platform stand-in (Kingdee Cosmic): the editor of a combo field; the items a plug-in gives it
 * at run time are printed.
 */
public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        Host.print(getView(), "comboItems " + getKey() + " " + items);
    }

    /** The item shown as chosen before the user picks one. */
    public void selectedStore(ComboItem item) {
        Host.print(getView(), "selected " + getKey() + " " + item);
    }
}
