package kd.bos.dataentity;

import java.sql.Types;

/**
 * Platform stand-in (Kingdee Cosmic): a SQL statement parameter: a value and, when given,
 * its {@link java.sql.Types} code ({@link Types#OTHER} when not given). {@code kd.bos.db.DB}
 * binds it.
 */
public class SqlParameter {

    private int dbType = Types.OTHER;
    private Object value;

    public SqlParameter() {
    }

    public SqlParameter(String name, int dbType, Object value) {
        this.dbType = dbType;
        this.value = value;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
