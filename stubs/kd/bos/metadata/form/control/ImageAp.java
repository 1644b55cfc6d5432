package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/**
 * Platform stand-in (Kingdee Cosmic): the metadata of an image control added at run time.
 */
public class ImageAp extends ControlAp<ImageAp> {

    public void setImageKey(String imageKey) {
        props.put("imageKey", imageKey);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", "Image");
        return control;
    }
}
