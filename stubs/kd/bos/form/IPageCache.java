package kd.bos.form;

/**
 * Platform stand-in (Kingdee Cosmic): a view's page cache, string to string; put(k, null) removes.
 */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
