package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Platform stand-in (Kingdee Cosmic): the entry operations of a data model.
 */
public interface IEntryOperate {

    DynamicObject getEntryRowEntity(String entryKey, int row);

    /** The entry's current row (the row last clicked). */
    int getEntryCurrentRowIndex(String entryKey);
}
