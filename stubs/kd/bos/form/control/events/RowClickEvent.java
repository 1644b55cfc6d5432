package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Platform stand-in (Kingdee Cosmic): a row of a grid was clicked.
 */
public class RowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
