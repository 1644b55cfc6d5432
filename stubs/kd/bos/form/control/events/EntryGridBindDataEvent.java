package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Platform stand-in (Kingdee Cosmic): a grid's rows were sent to the client (one page of them,
 * from startIndex).
 */
public class EntryGridBindDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final transient List<DynamicObject> rows;
    private final int startIndex;

    public EntryGridBindDataEvent(Object source, List<DynamicObject> rows, int startIndex) {
        super(source);
        this.rows = rows;
        this.startIndex = startIndex;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public int getStartIndex() {
        return startIndex;
    }
}
