package kd.bos.metadata.form.container;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/**
 * Platform stand-in (Kingdee Cosmic): a page of a tab built at run time.
 */
public class TabPageAp extends ControlAp<TabPageAp> {

    /** The page for the client: type TabPage. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", "TabPage");
        return control;
    }
}
