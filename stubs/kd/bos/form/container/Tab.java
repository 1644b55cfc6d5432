package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

/**
 * Platform stand-in (Kingdee Cosmic): a tab of pages. Activating a page makes the client report it
 * selected after the command.
 */
public class Tab extends Container {

    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        if (!tabSelectListeners.contains(listener)) {
            tabSelectListeners.add(listener);
        }
    }

    public void activeTab(String pageKey) {
        Host.print(getView(), "activeTab " + getKey() + " " + pageKey);
        if (pageKey != null && !pageKey.isEmpty()) {
            ((FormView) getView()).addClientEvent(() -> fireTabSelected(pageKey));
        }
    }

    /** The user chooses a page. */
    public void fireTabSelected(String pageKey) {
        for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
            listener.tabSelected(new TabSelectEvent(this, pageKey));
        }
    }
}
