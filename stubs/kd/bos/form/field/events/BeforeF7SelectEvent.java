package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;

/**
 * Platform stand-in (Kingdee Cosmic): a base-data field's F7 list is about to open; listeners may add
 * filters to its show parameter or cancel it.
 */
public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final transient DynamicProperty property;
    private final transient FormShowParameter formShowParameter;
    private final int row;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, DynamicProperty property, FormShowParameter formShowParameter, int row) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
        this.row = row;
    }

    public DynamicProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public int getRow() {
        return row;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** The filters the F7 list adds to its own (those of its show parameter). */
    public java.util.List<kd.bos.orm.query.QFilter> getCustomQFilters() {
        return ((kd.bos.list.ListShowParameter) formShowParameter).getListFilterParameter().getQFilters();
    }
}
