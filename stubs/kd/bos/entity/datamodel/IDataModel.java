package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * Platform stand-in (Kingdee Cosmic): the data model of a form.
 */
public interface IDataModel extends IEntryOperate {

    /** The value of a header field, or of an entry field in the entry's current row. */
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    int getEntryRowCount(String entryKey);

    /** Appends a new row to the entry; its index. */
    int createNewEntryRow(String entryKey);

    void deleteEntryData(String entryKey);

    /** Removes those rows of the entry (afterDeleteRow). */
    void deleteEntryRows(String entryKey, int[] rows);

    DynamicObjectCollection getEntryEntity(String entryKey);

    /** From here to endInit, setValue fires no propertyChanged. */
    void beginInit();

    void endInit();

    void setDataChanged(boolean dataChanged);

    /** Values a plug-in keeps on the model for its requests. */
    Object getContextVariable(String name);

    void putContextVariable(String name, Object value);

    DynamicObject getDataEntity(boolean includeEntry);
}
