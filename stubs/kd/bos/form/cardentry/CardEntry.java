package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;

/**
 * Platform stand-in (Kingdee Cosmic): an entry shown as cards.
 */
public class CardEntry extends EntryGrid {

    /** Selecting cards moves the focus on the client, which then reports a click on the focus row. */
    @Override
    public void selectRows(int[] rows, int focusRow) {
        super.selectRows(rows, focusRow);
        if (rows.length > 0) {
            ((FormView) getView()).addClientEvent(() -> rowClicked(focusRow));
        }
    }

    /** Cards shown on one page. */
    public void setPageRow(int pageRow) {
        Host.print(getView(), "setPageRow " + getKey() + " " + pageRow);
    }

    /** Shows or hides controls inside one card (row -1: every card). */
    public void setChildVisible(boolean visible, int row, String... keys) {
        Host.print(getView(), "setChildVisible " + getKey() + "[" + row + "]." + String.join(",", keys) + " " + visible);
    }
}
