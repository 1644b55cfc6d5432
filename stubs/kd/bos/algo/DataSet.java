package kd.bos.algo;

import java.util.Iterator;

/**
 * Platform stand-in (Kingdee Cosmic): the rows of a query, read once.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    /** Number of rows (distinct values of the field when {@code distinct}). */
    int count(String field, boolean distinct);

    /** The first {@code n} rows. */
    DataSet top(int n);

    @Override
    void close();
}
