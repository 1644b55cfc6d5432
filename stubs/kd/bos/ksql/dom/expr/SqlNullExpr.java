package kd.bos.ksql.dom.expr;

/**
 * Platform stand-in (Kingdee Cosmic): the literal {@code NULL}.
 */
public class SqlNullExpr extends SqlExpr {

    @Override
    public String toString() {
        return "NULL";
    }
}
