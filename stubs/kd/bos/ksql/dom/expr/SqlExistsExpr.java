package kd.bos.ksql.dom.expr;

import kd.bos.ksql.dom.SqlSelectBase;

/**
 * Platform stand-in (Kingdee Cosmic): {@code [NOT] EXISTS (subquery)}, the condition of an IF statement.
 */
public class SqlExistsExpr extends SqlExpr {

    public final SqlSelectBase subQuery;
    private final boolean not;

    public SqlExistsExpr(SqlSelectBase subQuery, boolean not) {
        this.subQuery = subQuery;
        this.not = not;
    }

    @Override
    public String toString() {
        return (not ? "NOT EXISTS (" : "EXISTS (") + subQuery + ")";
    }
}
