package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.stub.Host;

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
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /** Adds controls built at run time (reachable through the plug-ins' onGetControl). */
    public void addControls(List<Map<String, Object>> controls) {
        List<Object> keys = new ArrayList<>();
        controls.forEach(c -> keys.add(c.get("items") instanceof List ? c.get("key") + " " + keysOf((List<?>) c.get("items")) : c.get("key")));
        Host.print(getView(), "addControls " + getKey() + " " + keys);
    }

    /** The keys of controls built at run time and of the controls inside them. */
    private static List<Object> keysOf(List<?> controls) {
        List<Object> keys = new ArrayList<>();
        for (Object control : controls) {
            Map<?, ?> map = (Map<?, ?>) control;
            keys.add(map.get("items") instanceof List ? map.get("key") + " " + keysOf((List<?>) map.get("items")) : map.get("key"));
        }
        return keys;
    }

    public void deleteControls(String... keys) {
        Host.print(getView(), "deleteControls " + getKey() + " " + java.util.Arrays.asList(keys));
    }

    public IDataModel getModel() {
        return getView().getModel();
    }
}
