package kd.bos.form.field.events;

/**
 * Platform stand-in (Kingdee Cosmic): hears that a base-data field is about to show its F7 list.
 */
public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
