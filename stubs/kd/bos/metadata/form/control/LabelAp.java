package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/**
 * Platform stand-in (Kingdee Cosmic): a label built at run time.
 */
public class LabelAp extends ControlAp<LabelAp> {

    public void setShrink(int shrink) {
        props.put("shrink", shrink);
    }

    public void setAlignSelf(String alignSelf) {
        props.put("alignSelf", alignSelf);
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
        props.put("autoTextWrap", autoTextWrap);
    }

    public void setLock(String lock) {
        props.put("lock", lock);
    }

    public void setTextAlign(String textAlign) {
        props.put("textAlign", textAlign);
    }

    public void setLabelStyle(String labelStyle) {
        props.put("labelStyle", labelStyle);
    }

    public void setFontWeight(String fontWeight) {
        props.put("fontWeight", fontWeight);
    }

    public void setLineHeight(String lineHeight) {
        props.put("lineHeight", lineHeight);
    }

    /** The label for the client: type Label. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", "Label");
        return control;
    }
}
