package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Platform stand-in (Kingdee Cosmic): shows the list of a bill's entity, with its filters.
 */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter(null, null);

    private final ListUserOption listUserOption = new ListUserOption();
    private boolean lookUp;
    private boolean multiSelect = true;

    /** Opened to choose rows, which return to the opener. */
    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }


    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }
}
