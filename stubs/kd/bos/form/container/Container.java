package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

/**
 * Platform stand-in (Kingdee Cosmic): a panel holding other controls; it may be clicked.
 */
public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    /** The controls it holds (those added at run time). */
    public List<Control> getItems() {
        return items;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public IDataModel getModel() {
        return getView().getModel();
    }
}
