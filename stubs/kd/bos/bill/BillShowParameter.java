package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * Platform stand-in (Kingdee Cosmic): shows a bill, a stored one when it has a pk.
 */
public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private OperationStatus status = OperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
