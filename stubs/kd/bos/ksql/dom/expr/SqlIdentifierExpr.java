package kd.bos.ksql.dom.expr;

/**
 * Platform stand-in (Kingdee Cosmic): a column reference ({@code fid}, {@code t.fid}), kept as written.
 */
public class SqlIdentifierExpr extends SqlExpr {

    private final String name;

    public SqlIdentifierExpr(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
