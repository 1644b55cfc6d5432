package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Platform stand-in (Kingdee Cosmic): the design-time description of a control, built by
 * plug-ins at run time; its settings go to the client as they are.
 */
public class ControlAp<T> {

    private String id;
    private String key;
    private LocaleString name;
    private Style style;
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setParentId(String parentId) {
        props.put("parentId", parentId);
    }

    public void setClickable(boolean clickable) {
        props.put("clickable", clickable);
    }

    public void setWidth(LocaleString width) {
        props.put("width", String.valueOf(width));
    }

    public void setHeight(LocaleString height) {
        props.put("height", String.valueOf(height));
    }

    public void setFontSize(int fontSize) {
        props.put("fontSize", fontSize);
    }

    public void setForeColor(String foreColor) {
        props.put("foreColor", foreColor);
    }

    public void setBackColor(String backColor) {
        props.put("backColor", backColor);
    }

    public void setRadius(String radius) {
        props.put("radius", radius);
    }

    public void setIndex(int index) {
        props.put("index", index);
    }

    public void setCustomeStyles(String customeStyles) {
        props.put("customeStyles", customeStyles);
    }

    /** The control as the client gets it: id, key, name and its settings. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", id);
        control.put("key", key);
        control.put("name", name == null ? null : name.toString());
        control.putAll(props);
        return control;
    }
}
