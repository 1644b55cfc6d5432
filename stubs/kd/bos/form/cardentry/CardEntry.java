package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;
import kd.bos.stub.Host;

/**
 * Platform stand-in (Kingdee Cosmic): an entry shown as cards.
 */
public class CardEntry extends EntryGrid {

    /** Shows or hides controls inside one card (row -1: every card). */
    public void setChildVisible(boolean visible, int row, String... keys) {
        Host.print(getView(), "setChildVisible " + getKey() + "[" + row + "]." + String.join(",", keys) + " " + visible);
    }
}
