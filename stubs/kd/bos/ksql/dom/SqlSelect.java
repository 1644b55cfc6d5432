package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * Platform stand-in (Kingdee Cosmic): {@code SELECT ... FROM t [WHERE condition]}; only the WHERE condition
 * (null when absent) is kept, as the script check reads nothing else.
 */
public class SqlSelect extends SqlSelectBase {

    public final SqlExpr condition;

    public SqlSelect(SqlExpr condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        return condition == null ? "SELECT ..." : "SELECT ... WHERE " + condition;
    }
}
