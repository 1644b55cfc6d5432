package kd.bos.entity.datamodel;

/**
 * Platform stand-in (Kingdee Cosmic): the base of the form data models.
 */
public abstract class AbstractFormDataModel implements IDataModel {

    /** Appends the rows of the setter to the entry; the indexes of the new rows. */
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
