package kd.bos.ksql.dom;

/**
 * Platform stand-in (Kingdee Cosmic): {@code DELETE FROM tableName [WHERE ...]}; the WHERE is checked for
 * syntax but not kept.
 */
public class SqlDelete {

    public final String tableName;

    public SqlDelete(String tableName) {
        this.tableName = tableName;
    }
}
