package kd.bos.form;

import java.util.List;
import java.util.Map;

/**
 * Platform stand-in (Kingdee Cosmic): a view's page cache, string to string; put(k, null) removes.
 */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    /** Puts every entry of the map. */
    void put(Map<String, String> values);

    Map<String, String> getAll();

    void batchRemove(List<String> keys);
}
