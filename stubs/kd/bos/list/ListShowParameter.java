package kd.bos.list;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;

/**
 * Platform stand-in (Kingdee Cosmic): shows the list of a bill's entity, with its filters.
 */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private OperationStatus status;
    private ListFilterParameter listFilterParameter = new ListFilterParameter(null, null);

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

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }
}
