package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Platform stand-in (Kingdee Cosmic): a grid row is packed for the client; a listener may take
 * the hyperlink off some of its fields.
 */
public class PackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final DynamicObject rowData;
    private final List<String> noLinkKey = new ArrayList<>();

    public PackageDataEvent(Object source, DynamicObject rowData) {
        super(source);
        this.rowData = rowData;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    /** The fields of the row shown without their hyperlink. */
    public List<String> getNoLinkKey() {
        return noLinkKey;
    }
}
