package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Features;

/**
 * Platform stand-in (Kingdee Cosmic): a check box field of an entity built at run time.
 */
public class CheckBoxField extends TextField {

    private Features features;
    private int showStyle;
    private LocaleString name;

    public void setFeatures(Features features) {
        this.features = features;
    }

    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
