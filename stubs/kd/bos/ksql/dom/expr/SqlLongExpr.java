package kd.bos.ksql.dom.expr;

/**
 * Platform stand-in (Kingdee Cosmic): an integer literal that needs a long.
 */
public class SqlLongExpr extends SqlExpr {

    private final long value;

    public SqlLongExpr(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
