package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Meta;

/**
 * Platform stand-in (Kingdee Cosmic): the view of a bill form.
 */
public class BillView extends FormView {

    public BillView(Meta meta, FormShowParameter showParameter, FormView parent) {
        super(meta, showParameter, parent);
    }
}
