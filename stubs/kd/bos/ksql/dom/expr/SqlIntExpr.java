package kd.bos.ksql.dom.expr;

/**
 * Platform stand-in (Kingdee Cosmic): an integer literal that fits an int.
 */
public class SqlIntExpr extends SqlExpr {

    private final int value;

    public SqlIntExpr(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
