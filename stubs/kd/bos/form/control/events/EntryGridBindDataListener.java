package kd.bos.form.control.events;

/**
 * Platform stand-in (Kingdee Cosmic): listens to a grid's data binding.
 */
public interface EntryGridBindDataListener {

    default void entryGridBindData(EntryGridBindDataEvent e) {
    }
}
