package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

/**
 * Platform stand-in (Kingdee Cosmic): the user's options of a list (ismergerows: the list shows
 * one line for each entry row).
 */
public class ListUserOption {

    private final Map<String, Object> listUserOptions = new HashMap<>();

    public Map<String, Object> getListUserOptions() {
        return listUserOptions;
    }
}
