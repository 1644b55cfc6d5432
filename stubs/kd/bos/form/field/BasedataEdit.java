package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

/**
 * Platform stand-in (Kingdee Cosmic): the editor of a base-data field with its F7 list. The host
 * prints the list's filters when the user opens it.
 */
public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setQFilter(kd.bos.orm.query.QFilter filter) {
        Host.print(getView(), "setQFilter " + getKey() + " " + filter);
    }

    public void setMustInput(boolean mustInput) {
        Host.print(getView(), "setMustInput " + getKey() + " " + mustInput);
    }

    /** The property the F7 list shows of a row. */
    public String getDisplayProp() {
        return "name";
    }

    /** The user clicks the field's button: its F7 list opens for the entry's current row. */
    public void click() {
        kd.bos.mvc.form.FormDataModel model = ((FormView) getView()).getFormDataModel();
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType owner = model.getProperty(getKey()).getParent();
        fireBeforeF7Select(getKey(), owner instanceof kd.bos.entity.EntryType ? model.getEntryCurrentRowIndex(owner.getName()) : -1);
    }

    /** The user opens the F7 list of the field in a row (-1: a header field). */
    public void fireBeforeF7Select(String fieldName, int row) {
        ListShowParameter parameter = new ListShowParameter();
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this,
                ((FormView) getView()).getFormDataModel().getProperty(fieldName), parameter, row);
        for (BeforeF7SelectListener listener : new ArrayList<>(listeners)) {
            listener.beforeF7Select(event);
        }
        Host.print(getView(), event.isCancel() ? "f7 " + fieldName + " cancelled"
                : "f7 " + fieldName + " filters " + parameter.getListFilterParameter().getQFilters());
    }
}
