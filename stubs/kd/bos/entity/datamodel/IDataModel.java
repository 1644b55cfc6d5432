package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * Platform stand-in (Kingdee Cosmic): the data model of a form.
 */
public interface IDataModel {

    /** The value of a header field, or of an entry field in the entry's current row. */
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    /** Appends a new row to the entry; its index. */
    int createNewEntryRow(String entryKey);

    void deleteEntryData(String entryKey);

    DynamicObject getDataEntity(boolean includeEntry);
}
