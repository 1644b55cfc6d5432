package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/**
 * Platform stand-in (Kingdee Cosmic): a button built at run time.
 */
public class ButtonAp extends ControlAp<ButtonAp> {

    public void setButtonStyle(int buttonStyle) {
        props.put("buttonStyle", buttonStyle);
    }

    public void setfontClass(String fontClass) {
        props.put("fontClass", fontClass);
    }

    public void setShrink(int shrink) {
        props.put("shrink", shrink);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", "Button");
        return control;
    }
}
