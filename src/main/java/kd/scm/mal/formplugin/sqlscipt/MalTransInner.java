/*
 * Checks KSQL data-migration scripts and builds insert scripts from entity data. checkKsql parses
 * a script and runs one anonymous visitor per statement, which fills a SqlObjectInfo with type,
 * table, column/value lists and naming errors. The infos are grouped by table, and checkInsertSql
 * loads that table's column metadata so that validateValue can test each literal against the
 * column's JDBC type. generateSQL builds an InsertTableInfo tree from entity metadata, covering
 * the main, entry, table-group, multilingual and multi-basedata tables, each with a select list
 * and a where filter. MalPreInsDataScriptBuilder then renders every table's insert SQL, and the
 * results are concatenated.
 */
package kd.scm.mal.formplugin.sqlscipt;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ksql.TransInner;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectBase;
import kd.bos.ksql.dom.SqlUpdateItem;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlExistsExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlLongExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.visitor.ASTVisitorBase;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据迁移脚本解析生成类
 */
public final class MalTransInner extends TransInner {


    /**
     * Returns all problems found as one text, or an empty string when the script is blank or
     * nothing is reported. Any Exception, including a parse failure or a cast failure inside the
     * visitor, is caught, and its message is appended instead of being thrown.
     */
    public static String checkKsql(String dbRouteKey, String sql) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(sql)) {
            try {
                List<SqlStmt> sqlStmts = parseStatement(sql);
                // Statements are keyed by table name so each table's columns are fetched once. A
                // HashMap accepts a null key, so statements whose visitor sets no table name are
                // grouped together under null.
                Map<String, List<SqlObjectInfo>> sqlObjectMap = new HashMap<>();
                for (int i = 0; i < sqlStmts.size(); i++) {
                    SqlStmt sqlStmt = sqlStmts.get(i);
                    // A fresh visitor is made for each statement, so each SqlObjectInfo starts
                    // empty. Within one visitor the info field is shared, so index names collected
                    // in an IF condition are visible to a CREATE INDEX visited later by the same
                    // visitor.
                    SqlObjectInfo info = sqlStmt.accept(new ASTVisitorBase<MalTransInner.SqlObjectInfo>() {
                        SqlObjectInfo info = new SqlObjectInfo();

                        @Override
                        public SqlObjectInfo visitSqlExecStmt(final SqlExecStmt stmt) {
                            String processName = stmt.processName;
                            /**
                             * 校验主键名称前缀和长度
                             */
                            if ("P_ALTERPK".equals(processName)) {
                                List paramList = stmt.paramList;
                                // Only calls with exactly four parameters are checked, and only
                                // when the first one is a character literal.
                                if (paramList != null && paramList.size() == 4) {
                                    Object o = paramList.get(0);
                                    if (o instanceof SqlCharExpr) {
                                        String text = ((SqlCharExpr) o).text;
                                        // The key name must start with PK_ and be at most 27
                                        // characters long. For example, PK_T_ABC passes, while
                                        // T_ABC_PK fails because of its prefix.
                                        if (!text.startsWith("PK_")
                                            || text.length() > 27) {
                                            // The table name is set only when the name is invalid.
                                            // A valid P_ALTERPK therefore leaves tableName null
                                            // and is grouped under the null key.
                                            this.info.tableName = paramList.get(1).toString();
                                            this.info.errors.append("table:").append(paramList.get(1)).append(
                                                "PK name ")
                                                .append(text).append("invalid!!!");
                                        }
                                    }
                                }
                            }
                            return this.info;
                        }

                        @Override
                        public SqlObjectInfo visitSqlCreateIndexStmt(final SqlCreateIndexStmt stmt) {
                            String indexName = stmt.indexName;
                            this.info.type = stmt.type;
                            /**
                             * 校验索引名称前缀和长度
                             */
                            if (!indexName.startsWith("IDX_")
                                || indexName.length() > 30) {
                                this.info.errors.append("table:").append(stmt.tableName).append("index ").append(
                                    indexName)
                                    .append(" invalid!!!").
                                    append(System.lineSeparator());
                            }
                            /**
                             * 校验索引名是否与存在性判断条件中的名称一致
                             */
                            if (!this.info.conditionIndexNames.contains(indexName)) {
                                // This fails unless an earlier IF EXISTS condition in the same
                                // statement compared against this exact index name. The table name
                                // is not recorded here, so index statements group under the null
                                // key.
                                this.info.errors.append("table:").append(stmt.tableName).append("index ").append(
                                    indexName)
                                    .append(" un match condition name!!!").append(System.lineSeparator());
                            }

                            return this.info;
                        }

                        @Override
                        @SuppressWarnings({"unchecked", "rawtypes"})
                        public SqlObjectInfo visitSqlCreateTableStmt(final SqlCreateTableStmt stmt) {
                            this.info.type = stmt.type;
                            this.info.tableName = stmt.name;
                            Collection columnList = stmt.columnList;
                            if (columnList != null) {
                                Iterator iterator = columnList.iterator();
                                while (iterator.hasNext()) {
                                    Object o = iterator.next();
                                    SqlColumnDef columnDef = (SqlColumnDef) o;
                                    String dataType = columnDef.dataType;
                                    // A column with no data type would make this string switch
                                    // throw NullPointerException, which checkKsql's catch reports
                                    // as a message.
                                    switch (dataType) {
                                        case "BIGINT":
                                            // Only an explicit NOT NULL passes. Here allowNull may
                                            // be TRUE or unset, and both are reported.
                                            if (!Boolean.FALSE.equals(columnDef.allowNull)) {
                                                this.info.errors.append("table:").append(stmt.name).append(" column:")
                                                    .append(columnDef.name).append(" can not be null");
                                            }
                                            break;
                                        case "NVARCHAR":
                                        case "VARCHAR":
                                        case "CHAR":
                                            String text = null;
                                            // Only a char or nchar literal default gives text; any
                                            // other default expression leaves text null.
                                            if (columnDef.defaultValueExpr instanceof SqlCharExpr) {
                                                text = ((SqlCharExpr) columnDef.defaultValueExpr).text;
                                            } else if (columnDef.defaultValueExpr instanceof SqlNCharExpr) {
                                                text = ((SqlNCharExpr) columnDef.defaultValueExpr).text;
                                            }

                                            // A character column passes only if it is NOT NULL
                                            // with a default of exactly one character, e.g.
                                            // DEFAULT ' '. A missing default, a null allowance or
                                            // a default such as 'ab' all give the "can not be
                                            // null" message.
                                            if (!Boolean.FALSE.equals(columnDef.allowNull)
                                                || text == null
                                                || text.length() != 1
                                                ) {
                                                this.info.errors.append("table:").append(stmt.name).append(" column:")
                                                    .append(columnDef.name).append(" can not be null").
                                                    append(System.lineSeparator());
                                            } else if (text.length() > columnDef.length) {
                                                this.info.errors.append("table:").append(stmt.name).append(" column:")
                                                    .append(columnDef.name).append(" default value large than preidicate")
                                                    .append(System.lineSeparator());
                                            }

                                            break;
                                        case "DATETIME":
                                            // Date columns must allow null, so an explicit NOT
                                            // NULL is reported.
                                            if (Boolean.FALSE.equals(columnDef.allowNull)) {
                                                this.info.errors.append("table:").append(stmt.name).append(" column:")
                                                    .append(columnDef.name).append(" must be null")
                                                    .append(System.lineSeparator());
                                            }

                                            break;
                                        // Column types not listed above are not checked.
                                        default: {

                                        }
                                    }
                                }
                            }
                            return this.info;
                        }

                        @Override
                        public SqlObjectInfo visitSqlDeleteStmt(final SqlDeleteStmt stmt) {
                            this.info.tableName = stmt.delete.tableName;
                            this.info.type = stmt.type;
                            return this.info;
                        }

                        @Override
                        public SqlObjectInfo visitSqlIfStmt(final SqlIfStmt stmt) {
                            // 收集存在性判断子查询中比较的索引名
                            SqlExpr condition = stmt.condition;
                            if (condition instanceof SqlExistsExpr) {
                                SqlSelectBase subQuery = ((SqlExistsExpr) condition).subQuery;
                                if (subQuery instanceof SqlSelect) {
                                    SqlBinaryOpExpr condition1 = (SqlBinaryOpExpr) ((SqlSelect) subQuery).condition;
                                    String text = ((SqlCharExpr) condition1.right).text;
                                    this.info.conditionIndexNames.add(text);
                                }

                            }
                            // The call is delegated to the base visitor so the IF statement's
                            // nested parts are still visited.
                            return super.visitSqlIfStmt(stmt);
                        }

                        @Override
                        public SqlObjectInfo visitSqlInsertStmt(final SqlInsertStmt stmt) {
                            this.info.type = stmt.type;
                            // Columns and values are kept as the parser's parallel lists, matched
                            // by position in checkInsertSql.
                            this.info.fields = stmt.insert.columnList;
                            this.info.values = stmt.insert.valueList;
                            this.info.tableName = stmt.insert.tableName;
                            return this.info;
                        }

                        @Override
                        public SqlObjectInfo visitSqlUpdateStmt(final SqlUpdateStmt stmt) {
                            this.info.tableName = stmt.update.updateTable.name;
                            this.info.type = stmt.type;
                            if (stmt.update.updateList != null) {
                                // Each SET item adds its name and expression to the same parallel
                                // lists. This lets SET a = 1 be validated exactly like an inserted
                                // column a with value 1.
                                Iterator iterator1 = stmt.update.updateList.iterator();
                                while (iterator1.hasNext()) {
                                    Object o = iterator1.next();
                                    this.info.fields.add(((SqlUpdateItem) o).name);
                                    this.info.values.add(((SqlUpdateItem) o).expr);
                                }
                            }
                            return this.info;
                        }
                    });
                    // Statements are appended in script order, so each list keeps the order in
                    // which they were written.
                    List<SqlObjectInfo> sqlObjectInfos = sqlObjectMap.get(info.tableName);
                    if (sqlObjectInfos == null) {
                        sqlObjectInfos = new ArrayList<>();
                        sqlObjectMap.put(info.tableName, sqlObjectInfos);
                    }
                    sqlObjectInfos.add(info);
                }

                Iterator<Map.Entry<String, List<SqlObjectInfo>>> iterator = sqlObjectMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, List<SqlObjectInfo>> next = iterator.next();
                    List<SqlObjectInfo> values = next.getValue();
                    sb.append(checkInsertSql(dbRouteKey, values));
                }


            } catch (Exception e) {
                sb.append(e.getMessage());
            }
        }

        return sb.toString();
    }

    /**
     * Every info in the list shares one table name because of the grouping in checkKsql. The first
     * info's name is used to read column metadata through the given route. Infos with type code 1,
     * 2 or 3 have their values checked; any other info contributes only its collected naming
     * errors.
     */
    private static String checkInsertSql(String dbRouteKey, List<SqlObjectInfo> sqlObjectInfos) {
        StringBuilder sb = new StringBuilder();
        if (sqlObjectInfos == null || sqlObjectInfos.size() <= 0) {
            return sb.toString();
        }
        // The map is keyed by the field names as the metadata returns them. Lookups lowercase the
        // script's column name, so a column matches only if its metadata name is stored in lower
        // case.
        Map<String, FieldInfo> tableFieldInfo = new HashMap<>(sqlObjectInfos.size());
        SqlObjectInfo sqlStmt = sqlObjectInfos.get(0);
        String tableName = sqlStmt.tableName;
        List<FieldInfo> fieldInfo = DB.getFieldInfo(new DBRoute(dbRouteKey), tableName);
        for (FieldInfo info : fieldInfo) {
            tableFieldInfo.put(info.getFieldName(), info);
        }
        for (SqlObjectInfo stmt : sqlObjectInfos) {
            if (stmt.type == 1
                || stmt.type == 2
                || stmt.type == 3) {
                List columnList = stmt.fields;
                List valueList = stmt.values;
                // Values are matched to columns by index, so value i is checked against column i.
                for (int i = 0; i < columnList.size(); i++) {
                    Object name = columnList.get(i);
                    // An unknown column gives a null FieldInfo, which validateValue treats as
                    // nothing to check.
                    FieldInfo fieldInfo1 = tableFieldInfo.get(String.valueOf(name).toLowerCase());
                    Object value = valueList.get(i);
                    sb.append(validateValue(fieldInfo1, value, name, stmt));
                }
            } else if (StringUtils.isNotBlank(stmt.errors.toString())) {
                sb.append(stmt.errors.toString());
            }
        }
        return sb.toString();
    }

    /**
     * Returns an empty string when either the field info or the statement is null, or when the
     * column's JDBC type is not checked below.
     */
    private static String validateValue(FieldInfo fieldInfo1, Object value, Object name, SqlObjectInfo stmt) {
        StringBuilder sb = new StringBuilder();
        if (fieldInfo1 != null && stmt != null) {
            int jdbcDataType = fieldInfo1.getJDBCDataType();
            switch (jdbcDataType) {
                // A non-literal value in a character column is reported twice: once here, and
                // again below because text stays null. For example, inserting 123 into a VARCHAR
                // column yields both messages.
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.LONGNVARCHAR:
                case Types.NCHAR:
                    String text = null;
                    if (value instanceof SqlCharExpr) {
                        text = ((SqlCharExpr) value).text;
                    } else if (value instanceof SqlNCharExpr) {
                        text = ((SqlNCharExpr) value).text;
                    } else {
                        sb.append(String.format("please check ‘%1$s’ char value",name)).append(System.lineSeparator());
                    }
                    // The condition comes down to text being null or empty. A blank but non-empty
                    // value such as ' ' passes.
                    if (text == null || (StringUtils.isBlank(text) && text.length() == 0)) {
                        sb.append(String.format(" please check ‘%1$s’ char value is null or ''",name)).append(System.lineSeparator());
                    }

                    break;
                case Types.BIGINT:
                    // BIGINT columns accept int or long literals only, so NULL or a quoted number
                    // is reported.
                    if (value instanceof SqlIntExpr || value instanceof SqlLongExpr) {

                    } else {
                        sb.append(String.format("please check ‘%1$s’ dataType", name)).append(System.lineSeparator());
                    }
                    break;
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    // Date and time columns accept a datetime literal or NULL.
                    if (value instanceof SqlDateTimeExpr || value instanceof SqlNullExpr) {

                    } else {
                        sb.append(String.format("please check ‘%1$s’ time value", name)).append(System.lineSeparator());
                    }
                    break;
                default:
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Resolves the entity's metadata, then builds the table tree for the given primary keys. Each
     * table is rendered in the tree's list order, and the "sql" entry of each result is appended.
     * The first failure is wrapped in a KDBizException, which stops all remaining tables.
     */
    public static String generateSQL(String entityKey, String[] ids) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        InsertTableInfo insertTableInfo = new InsertTableInfo(ids, mainEntityType);
        List<InsertTableInfo> allInsertTableInfos = insertTableInfo.getAllInseartTableInfos();
        StringBuilder result = new StringBuilder();
        allInsertTableInfos.forEach(insertTable -> {
            // Tables without a name are skipped, not rendered.
            if (StringUtils.isNotEmpty(insertTable.getTableName())) {
                MalPreInsDataScriptBuilder builder = new MalPreInsDataScriptBuilder();
                try {
                    Map<String, Object> map = builder.genInsertSQLScript(
                            DBRoute.of(insertTable.getRoute()),
                            insertTable.getTableName(),
                            insertTable.getSelectField(),
                            insertTable.getWhere(),
                            null,
                            null);
                    result.append(map.get("sql"));
                } catch (Exception e) {
                    throw new KDBizException(e, BosErrorCode.bOS, String.format("KSQLExpPlugin error:%s.", e.getMessage()));
                }
            }
        });

        return result.toString();
    }

    /**
     * Holds what one parsed statement yielded: its type code, its target table, the index names
     * seen in IF EXISTS conditions, parallel column and value lists, and accumulated error text.
     * Its equals, hashCode and toString only delegate to Object, so instances compare by identity.
     */
    private static class SqlObjectInfo {
        private int type;
        private String tableName;
        private List<String> conditionIndexNames = new ArrayList<>();
        private List<Object> fields = new ArrayList<>();
        private List<Object> values = new ArrayList<>();
        private StringBuilder errors = new StringBuilder();

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj);
        }

        @Override
        public String toString() {
            return super.toString();
        }

    }

    /**
     * Describes one table to export: its name, route, comma-separated select columns and a where
     * filter on the given keys. The instance built from the main entity type collects every
     * related table in allInseartTableInfos.
     */
    private static class InsertTableInfo {

        /**
         * Primary key values as strings. They are passed unchanged to every child table so that
         * all filters target the same records.
         */
        String[] pks;
        String tableName;
        String route;
        String selectField;
        String where;
        DynamicObjectType mt;
        /**
         * Built only by the entity-type constructor. The other two constructors leave it empty and
         * have no children.
         */
        List<InsertTableInfo> allInseartTableInfos;

        public String getRoute() {
            return route;
        }

        public String getSelectField() {
            return selectField;
        }

        public String getWhere() {
            return where;
        }

        public List<InsertTableInfo> getAllInseartTableInfos() {
            return allInseartTableInfos;
        }

        public Map<String, InsertTableInfo> getGroupTableMap() {
            return groupTableMap;
        }

        public String getTableName() {
            return tableName;
        }

        /**
         * Keyed by the full group table name, i.e. the alias plus '_' plus the group key. This
         * lets each field of a group be appended to one shared InsertTableInfo.
         */
        Map<String, InsertTableInfo> groupTableMap = new HashMap<>();

        /**
         * The order of steps matters. Where and select are computed first, and entries are
         * processed before groups so that entry group tables merge into this map. Then this table
         * is added first, then the group tables. Finally, names ending in _lk are removed and
         * later duplicates are dropped, keeping the first table of each name.
         */
        public InsertTableInfo(String[] pks, DynamicObjectType mt) {
            this.allInseartTableInfos = new ArrayList<>();
            this.pks = pks;
            this.mt = mt;
            this.tableName = mt.getAlias();
            this.route = mt.getDBRouteKey();
            this.where = generateWhere();
            this.selectField = generateSelectField();
            generateEntryInsertTableInfo();
            generateGroupInsertTableInfo();
            if (StringUtils.isNotEmpty(tableName)) {
                allInseartTableInfos.add(this);
            }
            groupTableMap.forEach((groupTableKey, insertTableInfo) -> {
                if (StringUtils.isNotEmpty(insertTableInfo.getTableName())) {
                    allInseartTableInfos.add(insertTableInfo);
                }
            });
            // Duplicates can arise because entries contribute their group tables both through
            // their own list and through the merged groupTableMap.
            allInseartTableInfos.removeIf(t -> t.getTableName().endsWith("_lk"));
            Set<String> dupSet = new HashSet<>(allInseartTableInfos.size());
            allInseartTableInfos.removeIf(insertTableInfo -> !dupSet.add(insertTableInfo.getTableName()));
        }

        /**
         * Builds a table-group table named alias_group. The mt field stays null, so generateWhere
         * takes the fid branch and no child tables are built.
         */
        public InsertTableInfo(String[] pks, DynamicObjectType mt,
                               String groupTable, String selectField) {
            this.allInseartTableInfos = new ArrayList<>();
            this.pks = pks;
            this.tableName = mt.getAlias() + '_' + groupTable;
            this.route = mt.getDBRouteKey();
            this.where = generateWhere();
            this.selectField = selectField;
        }

        /**
         * Builds a multi-basedata table under its own name. As in the group constructor, mt is
         * null, so the filter is on fid.
         */
        public InsertTableInfo(String[] pks, String route, String tableName, String selectField) {
            this.allInseartTableInfos = new ArrayList<>();
            this.pks = pks;
            this.tableName = tableName;
            this.route = route;
            this.where = generateWhere();
            this.selectField = selectField;
        }

        public void appendSelectField(String field) {
            this.selectField = this.selectField + "," + field;
        }

        /**
         * Properties with an alias and either a table group or multilingual text go to group
         * tables, with multilingual text forced into group "l". The first field of a group gets
         * key columns prepended. For example, multilingual fname on t_x creates t_x_l with select
         * "fpkid,fid,flocaleid,fname", and a later multilingual fdesc appends ",fdesc".
         */
        private void generateGroupInsertTableInfo() {
            DataEntityPropertyCollection properties = mt.getProperties();
            properties.forEach(iDataEntityProperty -> {
                String field = iDataEntityProperty.getAlias();
                String tableGroupKey = iDataEntityProperty.getTableGroup();
                if (StringUtils.isNotEmpty(field)) {
                    if (StringUtils.isNotEmpty(tableGroupKey)
                            || iDataEntityProperty instanceof MuliLangTextProp) {
                        if (iDataEntityProperty instanceof MuliLangTextProp) {
                            tableGroupKey = "l";
                        }
                        // The key matches the name the group constructor builds, because tableName
                        // equals mt.getAlias() in the entity constructor.
                        InsertTableInfo groupInsertTableInfo = groupTableMap.get(tableName + '_' + tableGroupKey);
                        if (groupInsertTableInfo == null) {
                            if ("l".equals(tableGroupKey)) {
                                field = "fpkid,fid,flocaleid," + field;
                            } else {
                                field = "fid," + field;
                            }
                            // 分录的多语言表不单独生成
                            if (!(this.mt instanceof EntryType) || !"l".equals(tableGroupKey)) {
                                groupInsertTableInfo = new InsertTableInfo(pks, mt, tableGroupKey, field);
                                if (StringUtils.isNotEmpty(groupInsertTableInfo.getTableName())) {
                                    groupTableMap.put(groupInsertTableInfo.getTableName(), groupInsertTableInfo);
                                }
                            }
                        } else {
                            groupInsertTableInfo.appendSelectField(field);
                        }
                    }
                }
                // Multi-basedata properties of a non-entry type get their own table, named by the
                // property alias, with a fixed column list. They are added to the list directly,
                // not through groupTableMap.
                if (iDataEntityProperty instanceof MulBasedataProp && !(this.mt instanceof EntryType)) {
                    allInseartTableInfos.add(
                            new InsertTableInfo(
                                    pks,
                                    route,
                                    iDataEntityProperty.getAlias(),
                                    "fpkid,fid,fbasedataid")
                    );
                }
            });
        }

        /**
         * Each entry property builds a full InsertTableInfo for the entry's item type, so nested
         * entries and their groups are handled recursively. Sub-entries also select fentryid, link
         * entries add nothing, and other entries add fid. The child's table list and group map are
         * then merged into this one.
         */
        private void generateEntryInsertTableInfo() {
            DataEntityPropertyCollection properties = mt.getProperties();
            properties.forEach(iDataEntityProperty -> {
                if (iDataEntityProperty instanceof EntryProp) {
                    InsertTableInfo entryInsertTableInfo =
                            new InsertTableInfo(pks, ((EntryProp) iDataEntityProperty).getDynamicCollectionItemPropertyType());
                    if (entryInsertTableInfo.mt instanceof SubEntryType) {
                        entryInsertTableInfo.appendSelectField("fentryid");
                    } else if (!(entryInsertTableInfo.mt instanceof LinkEntryType)) {
                        entryInsertTableInfo.appendSelectField("fid");
                    }
                    this.allInseartTableInfos.addAll(
                            entryInsertTableInfo.getAllInseartTableInfos());
                    groupTableMap.putAll(entryInsertTableInfo.getGroupTableMap());
                }
            });
        }

        /**
         * Selects the alias of each property that has an alias, has no table group and is not
         * multi-basedata. For example, aliases fid and fnumber give "fid,fnumber".
         */
        private String generateSelectField() {
            DataEntityPropertyCollection properties = mt.getProperties();
            StringBuilder selectFieldSb = new StringBuilder();
            properties.forEach(iDataEntityProperty -> {
                String field = iDataEntityProperty.getAlias();
                if (StringUtils.isNotEmpty(field)) {
                    if (StringUtils.isEmpty(iDataEntityProperty.getTableGroup())) {
                        if (!(iDataEntityProperty instanceof MulBasedataProp)) {
                            selectFieldSb.append(field).append(',');
                        }
                    }
                }
            });
            // Drops the trailing comma left by the loop.
            selectFieldSb.delete(selectFieldSb.toString().length() - 1, selectFieldSb.toString().length());
            return selectFieldSb.toString();
        }

        /**
         * Link entries get no filter. Sub-entries are filtered by the ids of their parent entry
         * rows, looked up from the main entity using the keys. Every other table is filtered on
         * fid, with each key quoted and its single quotes doubled. For example, keys {"1","2"}
         * give fid in ('1','2'), and the key a'b gives fid = 'a''b'.
         */
        private String generateWhere() {
            if (this.mt instanceof LinkEntryType) {
                return "";
            }
            if (this.mt instanceof SubEntryType) {
                IDataEntityType parentDataEntityType = mt.getParent();
                List<Object> pkList = new ArrayList<>(pks.length);
                // The keys belong to the grandparent main entity. They are converted to Long when
                // its primary key is a long property, and Long.valueOf throws
                // NumberFormatException for a non-numeric key.
                if (parentDataEntityType.getParent().getPrimaryKey() instanceof LongProp) {
                    for (String pk : pks) {
                        pkList.add(Long.valueOf(pk));
                    }
                } else {
                    pkList.addAll(Arrays.asList(pks));
                }
                QFilter qFilter = new QFilter("id", "in", pkList);
                List<String> entryIds = new ArrayList<>(1024);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("subentryquery",
                        parentDataEntityType.getParent().getName(),
                        parentDataEntityType.getName() + ".id",
                        new QFilter[]{qFilter}, null)) {
                    for (Row row : dataSet) {
                        entryIds.add(row.getString(parentDataEntityType.getName() + ".id"));
                    }
                }
                // Entry ids are inserted unquoted. For example, the ids 5 and 6 give fentryid in
                // (5,6), and no parent rows give an empty filter.
                if (entryIds.isEmpty()) {
                    return "";
                } else if (entryIds.size() == 1) {
                    return "fentryid=" + entryIds.get(0);
                } else {
                    return "fentryid in (" + StringUtils.join(entryIds.toArray(), ",") + ")";
                }

            } else {
                // With no keys, the filter is empty.
                if (this.pks == null ||
                        this.pks.length == 0) {
                    return "";
                } else if (this.pks.length == 1) {
                    // 单引号转义，防止主键值破坏条件语句
                    return "fid = '" + String.valueOf(pks[0]).replace("'", "''") + '\'';
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("fid in (");
                    for (String pk : pks) {
                        sb.append('\'');
                        sb.append(String.valueOf(pk).replace("'", "''")).append("',");
                    }
                    // Replaces the trailing comma with the closing parenthesis.
                    sb.delete(sb.length() - 1, sb.length());
                    sb.append(')');
                    return sb.toString();
                }
            }
        }

        /**
         * Shows only the name, route, select and where, leaving out the keys and child tables.
         */
        @Override
        public String toString() {
            return "InsertTableInfo{" +
                    "tableName='" + tableName + '\'' +
                    ", route='" + route + '\'' +
                    ", selectField='" + selectField + '\'' +
                    ", where='" + where + '\'' +
                    '}';
        }
    }
}
