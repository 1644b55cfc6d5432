package kd.bos.db;

import java.util.List;

/**
 * Platform stand-in (Kingdee Cosmic): an index of a physical table (the primary key's
 * included) with its columns in index order, as {@link DB#getIndexInfo(DBRoute, String)}
 * reads it from the database metadata.
 */
public class IndexInfo {

    private final List<IndexFieldInfo> indexFieldInfo;

    IndexInfo(List<IndexFieldInfo> indexFieldInfo) {
        this.indexFieldInfo = indexFieldInfo;
    }

    public List<IndexFieldInfo> getIndexFieldInfo() {
        return indexFieldInfo;
    }

    /** A column of an index. */
    public static class IndexFieldInfo {

        private final String fieldName;

        IndexFieldInfo(String fieldName) {
            this.fieldName = fieldName;
        }

        /** The column name, in lower case. */
        public String getFieldName() {
            return fieldName;
        }
    }
}
