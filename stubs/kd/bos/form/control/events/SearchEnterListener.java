package kd.bos.form.control.events;

/**
 * Platform stand-in (Kingdee Cosmic): listens to a search box.
 */
public interface SearchEnterListener {

    void search(SearchEnterEvent evt);
}
