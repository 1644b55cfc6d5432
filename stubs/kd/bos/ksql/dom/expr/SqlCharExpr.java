package kd.bos.ksql.dom.expr;

/**
 * Platform stand-in (Kingdee Cosmic): a character literal {@code 'text'} ({@code ''} read as one quote).
 * {@code toString()} gives the text itself (the script check uses it as a table name).
 */
public class SqlCharExpr extends SqlExpr {

    public final String text;

    public SqlCharExpr(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
