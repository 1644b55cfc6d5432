package kd.bos.entity;

/**
 * Platform stand-in (Kingdee Cosmic): the row type of a bill's link (source tracking) entry.
 */
public class LinkEntryType extends EntryType {

    public LinkEntryType(String name) {
        super(name);
    }
}
