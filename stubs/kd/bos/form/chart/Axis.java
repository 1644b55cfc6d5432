package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Platform stand-in (Kingdee Cosmic): an axis of a chart, with its categories and display settings.
 */
public class Axis {

    private final String name;
    private final AxisType type;
    private final Map<String, Object> props = new LinkedHashMap<>();
    private List<String> categorys = new ArrayList<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = new ArrayList<>(categorys);
    }

    public List<String> getCategorys() {
        return categorys;
    }
}
