package kd.bos.ksql.dom;

/**
 * Platform stand-in (Kingdee Cosmic): a table named in a statement.
 */
public class SqlTableSource {

    public final String name;

    public SqlTableSource(String name) {
        this.name = name;
    }
}
