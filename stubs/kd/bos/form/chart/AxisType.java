package kd.bos.form.chart;

/**
 * Platform stand-in (Kingdee Cosmic): what a chart axis shows.
 */
public enum AxisType {
    category, value
}
