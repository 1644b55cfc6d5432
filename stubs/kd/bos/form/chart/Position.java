package kd.bos.form.chart;

/**
 * Platform stand-in (Kingdee Cosmic): a side of a chart.
 */
public enum Position {
    top, bottom, left, right
}
