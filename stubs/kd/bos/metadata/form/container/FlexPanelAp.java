package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/**
 * Platform stand-in (Kingdee Cosmic): a flex panel built at run time, with the controls in it.
 */
public class FlexPanelAp extends ControlAp<FlexPanelAp> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setJustifyContent(String justifyContent) {
        props.put("justifyContent", justifyContent);
    }

    public void setOverflow(String overflow) {
        props.put("overflow", overflow);
    }

    public void setZIndex(int zIndex) {
        props.put("zIndex", zIndex);
    }

    public void setLazyLoad(boolean lazyLoad) {
        props.put("lazyLoad", lazyLoad);
    }

    public void setWrap(boolean wrap) {
        props.put("wrap", wrap);
    }

    public void setGrow(int grow) {
        props.put("grow", grow);
    }

    public void setDirection(String direction) {
        props.put("direction", direction);
    }

    public void setShrink(int shrink) {
        props.put("shrink", shrink);
    }

    public void setAlignItems(String alignItems) {
        props.put("alignItems", alignItems);
    }

    public void setAlignContent(String alignContent) {
        props.put("alignContent", alignContent);
    }

    /** The panel for the client with its items. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", "FlexPanel");
        List<Map<String, Object>> children = new ArrayList<>();
        items.forEach(item -> children.add(item.createControl()));
        control.put("items", children);
        return control;
    }
}
