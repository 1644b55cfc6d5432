package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/**
 * Platform stand-in (Kingdee Cosmic): a vector icon built at run time.
 */
public class VectorAp extends ControlAp<VectorAp> {

    public void setNeedHoverClass(boolean needHoverClass) {
        props.put("needHoverClass", needHoverClass);
    }

    public void setfontClass(String fontClass) {
        props.put("fontClass", fontClass);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", "Vector");
        return control;
    }
}
