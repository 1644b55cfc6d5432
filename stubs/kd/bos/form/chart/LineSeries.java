package kd.bos.form.chart;

import java.util.Arrays;
import java.util.List;

/**
 * Platform stand-in (Kingdee Cosmic): one line of a point-line chart.
 */
public class LineSeries {

    private final String name;
    private Label label;
    private String itemColor;
    private int animationDuration;
    private Number[] data = new Number[0];

    public LineSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    public void setItemColor(String itemColor) {
        this.itemColor = itemColor;
    }

    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }

    public void setData(Number[] data) {
        this.data = data.clone();
    }

    public List<Number> getData() {
        return Arrays.asList(data);
    }
}
