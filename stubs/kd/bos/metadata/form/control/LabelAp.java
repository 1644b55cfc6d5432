package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

/**
 * Platform stand-in (Kingdee Cosmic): a label built at run time.
 */
public class LabelAp extends ControlAp<LabelAp> {

    private boolean clickable;
    private int fontSize;
    private String radius;
    private Style style;

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public Style getStyle() {
        return style;
    }

    /** The label for the client: type Label, its text, whether it can be clicked. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", "Label");
        control.put("clickable", clickable);
        return control;
    }
}
