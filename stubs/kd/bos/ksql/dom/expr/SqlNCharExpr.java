package kd.bos.ksql.dom.expr;

/**
 * Platform stand-in (Kingdee Cosmic): a national character literal {@code N'text'}.
 * {@code toString()} gives the text itself.
 */
public class SqlNCharExpr extends SqlExpr {

    public final String text;

    public SqlNCharExpr(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
