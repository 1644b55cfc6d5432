package kd.bos.ksql.dom.expr;

/**
 * Platform stand-in (Kingdee Cosmic): a date/time literal {@code {ts'yyyy-MM-dd HH:mm:ss'}} or
 * {@code {d'yyyy-MM-dd'}}, kept as written.
 */
public class SqlDateTimeExpr extends SqlExpr {

    private final String kind;
    private final String text;

    public SqlDateTimeExpr(String kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public String toString() {
        return "{" + kind + "'" + text + "'}";
    }
}
