package kd.bos.ksql.dom.expr;

import java.math.BigDecimal;

/**
 * Platform stand-in (Kingdee Cosmic): a decimal literal ({@code 12.50}, {@code 1E-10}), or an integer too
 * large for a long.
 */
public class SqlDecimalExpr extends SqlExpr {

    private final BigDecimal value;

    public SqlDecimalExpr(BigDecimal value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
