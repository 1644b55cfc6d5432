/*
 * Holds an entry key and deleted row indexes, copied in and out.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/**
 * Platform stand-in (Kingdee Cosmic): rows of an entry were deleted.
 */
public class AfterDeleteRowEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;
    private final String entryKey;
    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(Object source, String entryKey, int[] rowIndexs) {
        super(source);
        this.entryKey = entryKey;
        this.rowIndexs = rowIndexs.clone();
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int[] getRowIndexs() {
        return rowIndexs.clone();
    }
}
