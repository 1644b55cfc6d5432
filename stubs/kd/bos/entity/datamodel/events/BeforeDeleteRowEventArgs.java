package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/**
 * Platform stand-in (Kingdee Cosmic): rows of an entry are about to be deleted; a plug-in may cancel.
 */
public class BeforeDeleteRowEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;
    private final String entryKey;
    private final int[] rowIndexs;
    private boolean cancel;

    public BeforeDeleteRowEventArgs(Object source, String entryKey, int[] rowIndexs) {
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

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
