package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * Platform stand-in (Kingdee Cosmic): one {@code name = expr} of an UPDATE's SET list.
 */
public class SqlUpdateItem {

    public final String name;
    public final SqlExpr expr;

    public SqlUpdateItem(String name, SqlExpr expr) {
        this.name = name;
        this.expr = expr;
    }
}
