package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.List;

/**
 * Platform stand-in (Kingdee Cosmic): listens to a search box.
 */
public interface SearchEnterListener {

    void search(SearchEnterEvent evt);

    /** The suggestions shown while the user types. */
    default List<String> getSearchList(SearchEnterEvent evt) {
        return new ArrayList<>();
    }
}
