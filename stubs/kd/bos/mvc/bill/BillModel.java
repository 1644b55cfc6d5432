package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

/**
 * Platform stand-in (Kingdee Cosmic): the data model of a bill.
 */
public class BillModel extends FormDataModel {

    public BillModel(FormView view, MainEntityType type) {
        super(view, type);
    }

    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }
}
