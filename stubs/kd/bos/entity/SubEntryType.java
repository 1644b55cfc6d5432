package kd.bos.entity;

/**
 * Platform stand-in (Kingdee Cosmic): the row type of an entry of an entry.
 */
public class SubEntryType extends EntryType {

    public SubEntryType(String name) {
        super(name);
    }
}
