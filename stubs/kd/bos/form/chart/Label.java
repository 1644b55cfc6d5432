package kd.bos.form.chart;

/**
 * Platform stand-in (Kingdee Cosmic): the label style of a chart series' points.
 */
public class Label {

    private String color;
    private String shadowColor;

    public void setColor(String color) {
        this.color = color;
    }

    public void setShadowColor(String shadowColor) {
        this.shadowColor = shadowColor;
    }
}
