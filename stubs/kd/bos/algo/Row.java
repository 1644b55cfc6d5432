package kd.bos.algo;

/**
 * Platform stand-in (Kingdee Cosmic): a row of a {@link DataSet}, keyed by field name or alias.
 */
public interface Row {

    Object get(String field);

    String getString(String field);

    Long getLong(String field);
}
