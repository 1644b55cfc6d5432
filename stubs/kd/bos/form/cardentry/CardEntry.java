package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;
import kd.bos.stub.Host;

/**
 * Platform stand-in (Kingdee Cosmic): an entry shown as cards.
 */
public class CardEntry extends EntryGrid {

    /** Shows or hides a control inside one card. */
    public void setChildVisible(boolean visible, int row, String key) {
        Host.print(getView(), "setChildVisible " + getKey() + "[" + row + "]." + key + " " + visible);
    }
}
