package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.stub.Host;

/**
 * Platform stand-in (Kingdee Cosmic): a point-line chart control. {@code refresh} sends the chart to
 * the client, which the host prints as its x categories and the data of each line.
 */
public class PointLineChart extends Control {

    private final List<Axis> xAxes = new ArrayList<>();
    private final List<LineSeries> series = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        return new Axis(name, type);
    }

    public LineSeries createSeries(String name) {
        LineSeries line = new LineSeries(name);
        series.add(line);
        return line;
    }

    public void setMargin(Position position, String margin) {
        props.put("margin." + position, margin);
    }

    public void setLegendPropValue(String prop, Object value) {
        props.put("legend." + prop, value);
    }

    public void setShowTooltip(boolean showTooltip) {
        props.put("tooltip", showTooltip);
    }

    /** Sends the chart as built since the last refresh; the next one starts empty. */
    public void refresh() {
        StringBuilder text = new StringBuilder("chart ").append(getKey());
        for (Axis axis : xAxes) {
            text.append(" x=").append(axis.getCategorys());
        }
        for (LineSeries line : series) {
            text.append(' ').append(line.getName()).append('=').append(Host.fmt(line.getData()));
        }
        Host.print(getView(), text.toString());
        xAxes.clear();
        series.clear();
    }
}
