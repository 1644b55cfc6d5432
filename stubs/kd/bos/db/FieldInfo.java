package kd.bos.db;

/**
 * Platform stand-in (Kingdee Cosmic): a column of a physical table, as
 * {@link DB#getFieldInfo(DBRoute, String)} reads it from the database metadata.
 */
public class FieldInfo {

    private final String fieldName;
    private final int jdbcDataType;

    FieldInfo(String fieldName, int jdbcDataType) {
        this.fieldName = fieldName;
        this.jdbcDataType = jdbcDataType;
    }

    /** The column name, in lower case. */
    public String getFieldName() {
        return fieldName;
    }

    /** The column type, a {@link java.sql.Types} code. */
    public int getJDBCDataType() {
        return jdbcDataType;
    }
}
