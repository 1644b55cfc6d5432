/*
 * write replaces an object's rows by removing them and then inserting them again. Removal runs
 * deepest first. Each entry level is deleted through a subquery on its parent's ids, and the main
 * type's side tables are cleared by fid, all before the parent rows go, because the subqueries
 * need those rows. create issues DDL once per table alias and records it in CREATED until reset
 * clears it. A main type's entry tables and side tables are created along with it.
 */
package kd.bos.stub;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Platform stand-in (Kingdee Cosmic): the physical tables of the entities whose metadata declares a
 * "table" and the "columns" of their fields. The data store keeps their rows in the embedded
 * database too (when loaded, saved or deleted): the main table (primary key the column of "id"),
 * the table of each column group ({@code <table>_<group>}, keyed by {@code fid}), the multi-language
 * table ({@code <table>_l}: {@code fpkid, fid, flocaleid}), the table of a mul-basedata field (its
 * column: {@code fpkid, fid, fbasedataid}), and the entry tables (an entry row's parent is
 * {@code fid}, a sub-entry row's {@code fentryid}). Tables are created on first use.
 */
public final class PhysicalTables {

    private static final String LOCALE = "zh_CN";
    /** The tables created in this run (by the table of their type). */
    private static final Set<String> CREATED = new HashSet<>();

    private PhysicalTables() {
    }

    /** Whether the type has physical tables. */
    public static boolean isPhysical(DynamicObjectType type) {
        return type.getAlias() != null && type.getProperty("id") != null && type.getProperty("id").getAlias() != null;
    }

    /** Writes an object's rows, replacing the ones it had. */
    public static synchronized void write(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        if (!isPhysical(type)) {
            return;
        }
        remove(type, obj.getPkValue());
        insert(obj, null);
    }

    /** Deletes an object's rows. */
    public static synchronized void remove(DynamicObjectType type, Object pk) {
        if (isPhysical(type) && Store.normalizeId(pk) != null) {
            create(type);
            delete(type, pkColumn(type) + " = " + Store.normalizeId(pk), true);
        }
    }

    private static void delete(DynamicObjectType type, String condition, boolean main) {
        String ids = "SELECT " + pkColumn(type) + " FROM " + type.getAlias() + " WHERE " + condition;
        for (DynamicProperty property : type.getProperties()) {
            if (property.isEntry() && isPhysical(property.getEntryType())) {
                delete(property.getEntryType(), parentColumn(property.getEntryType()) + " IN (" + ids + ")", false);
            }
        }
        if (main) {
            for (String side : sideTables(type).keySet()) {
                execute("DELETE FROM " + side + " WHERE fid IN (" + ids + ")");
            }
        }
        execute("DELETE FROM " + type.getAlias() + " WHERE " + condition);
    }

    private static void insert(DynamicObject row, Object parentId) {
        DynamicObjectType type = row.getDataEntityType();
        boolean main = parentId == null;
        if (main) {
            create(type);
        }
        Object pk = Store.normalizeId(row.getPkValue());
        Map<String, Object> values = new LinkedHashMap<>();
        values.put(pkColumn(type), pk);
        if (!main) {
            values.put(parentColumn(type), parentId);
        }
        Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
        Map<String, Object> locale = new LinkedHashMap<>();
        for (DynamicProperty property : columns(type)) {
            Object value = value(property, row);
            if (property instanceof MulBasedataProp) {
                Object items = row.get(property.getName());
                for (Object item : items instanceof List ? (List<?>) items : new ArrayList<>()) {
                    DynamicObject ref = (DynamicObject) item;
                    Map<String, Object> link = new LinkedHashMap<>();
                    link.put("fpkid", ref.getPkValue() == null ? Store.newId() : Store.normalizeId(ref.getPkValue()));
                    link.put("fid", pk);
                    link.put("fbasedataid", Store.normalizeId(ref.getRaw("fbasedataid")));
                    insertRow(property.getAlias(), link);
                }
            } else if (main && property.getTableGroup() != null && !property.getTableGroup().isEmpty()) {
                groups.computeIfAbsent(type.getAlias() + "_" + property.getTableGroup(), k -> new LinkedHashMap<>()).put(property.getAlias(), value);
            } else {
                values.put(property.getAlias(), value);
                if (main && property instanceof MuliLangTextProp) {
                    locale.put(property.getAlias(), value);
                }
            }
        }
        insertRow(type.getAlias(), values);
        for (Map.Entry<String, Map<String, Object>> group : groups.entrySet()) {
            Map<String, Object> groupValues = new LinkedHashMap<>();
            groupValues.put("fid", pk);
            groupValues.putAll(group.getValue());
            insertRow(group.getKey(), groupValues);
        }
        if (!locale.isEmpty()) {
            Map<String, Object> localeValues = new LinkedHashMap<>();
            // Each object has a single locale row, so an object with pk 1001 gets fpkid
            // "1001_zh_CN". This matches the unique index on (fid, flocaleid).
            localeValues.put("fpkid", pk + "_" + LOCALE);
            localeValues.put("fid", pk);
            localeValues.put("flocaleid", LOCALE);
            localeValues.putAll(locale);
            insertRow(type.getAlias() + "_l", localeValues);
        }
        for (DynamicProperty property : type.getProperties()) {
            if (property.isEntry() && isPhysical(property.getEntryType())) {
                for (DynamicObject entryRow : row.getDynamicObjectCollection(property.getName())) {
                    insert(entryRow, pk);
                }
            }
        }
    }

    /** Forgets the tables created (the database was emptied). */
    static synchronized void reset() {
        CREATED.clear();
    }

    /** The tables of a type (created once a run): its own, its entries', and for the main type its side tables. */
    private static void create(DynamicObjectType type) {
        if (!CREATED.add(type.getAlias())) {
            return;
        }
        boolean main = type.getParent() == null;
        StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getAlias()).append(" (")
                .append(pkColumn(type)).append(" BIGINT NOT NULL PRIMARY KEY");
        if (!main) {
            ddl.append(", ").append(parentColumn(type)).append(" BIGINT");
        }
        for (DynamicProperty property : columns(type)) {
            if (!(property instanceof MulBasedataProp) && (!main || property.getTableGroup() == null || property.getTableGroup().isEmpty())) {
                ddl.append(", ").append(property.getAlias()).append(' ').append(sqlType(property));
            }
        }
        execute(ddl.append(')').toString());
        for (DynamicProperty property : type.getProperties()) {
            if (property.isEntry() && isPhysical(property.getEntryType())) {
                create(property.getEntryType());
            }
        }
        if (main) {
            Map<String, String> sideTables = sideTables(type);
            sideTables.forEach((table, columnsDdl) -> execute("CREATE TABLE IF NOT EXISTS " + table + " (" + columnsDdl + ")"));
            if (sideTables.containsKey(type.getAlias() + "_l")) {
                execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_" + type.getAlias() + "_l ON " + type.getAlias() + "_l (fid, flocaleid)");
            }
        }
    }

    /** The side tables of a main type: table → its column definitions. */
    private static Map<String, String> sideTables(DynamicObjectType type) {
        Map<String, String> tables = new LinkedHashMap<>();
        StringBuilder locale = new StringBuilder();
        for (DynamicProperty property : columns(type)) {
            String group = property.getTableGroup();
            if (property instanceof MulBasedataProp) {
                tables.put(property.getAlias(), "fpkid BIGINT NOT NULL PRIMARY KEY, fid BIGINT NOT NULL, fbasedataid BIGINT");
            } else if (group != null && !group.isEmpty()) {
                String table = type.getAlias() + "_" + group;
                tables.merge(table, "fid BIGINT NOT NULL PRIMARY KEY, " + property.getAlias() + " " + sqlType(property),
                        (a, b) -> a + ", " + property.getAlias() + " " + sqlType(property));
            } else if (property instanceof MuliLangTextProp) {
                locale.append(", ").append(property.getAlias()).append(' ').append(sqlType(property));
            }
        }
        if (locale.length() > 0) {
            tables.put(type.getAlias() + "_l", "fpkid VARCHAR(36) NOT NULL PRIMARY KEY, fid BIGINT NOT NULL, flocaleid VARCHAR(10) NOT NULL" + locale);
        }
        return tables;
    }

    /** The fields with a column (not the id, not entries). */
    private static List<DynamicProperty> columns(DynamicObjectType type) {
        List<DynamicProperty> columns = new ArrayList<>();
        for (DynamicProperty property : type.getProperties()) {
            if (!property.isEntry() && !"id".equals(property.getName()) && property.getAlias() != null) {
                columns.add(property);
            }
        }
        return columns;
    }

    private static String pkColumn(DynamicObjectType type) {
        return type.getProperty("id").getAlias();
    }

    private static String parentColumn(DynamicObjectType type) {
        return type instanceof SubEntryType ? "fentryid" : "fid";
    }

    private static String sqlType(DynamicProperty property) {
        if (property.isBasedata()) {
            return "BIGINT DEFAULT 0 NOT NULL";
        }
        if (property instanceof LongProp) {
            return "BIGINT";
        }
        if (property instanceof DateTimeProp) {
            return "TIMESTAMP";
        }
        switch (String.valueOf(property.getKind())) {
            case "integer":
                return "INT";
            case "decimal":
                return "DECIMAL(23,10)";
            case "boolean":
                return "CHAR(1)";
            default:
                return "VARCHAR(4000)";
        }
    }

    private static Object value(DynamicProperty property, DynamicObject row) {
        Object raw = row.getRaw(property.getName());
        if (property.isBasedata()) {
            Object id = Store.normalizeId(raw);
            // Any basedata value that does not normalize to a Long is stored as 0L. This fits its
            // column type, BIGINT DEFAULT 0 NOT NULL.
            return id instanceof Long ? id : 0L;
        }
        if (raw instanceof Boolean) {
            return (Boolean) raw ? "1" : "0";
        }
        if (raw instanceof Date) {
            return new Timestamp(((Date) raw).getTime());
        }
        return raw == null || raw instanceof Number ? raw : String.valueOf(raw);
    }

    private static void insertRow(String table, Map<String, Object> values) {
        String sql = "INSERT INTO " + table + " (" + String.join(", ", values.keySet()) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(values.size(), "?")) + ")";
        try (PreparedStatement st = Database.connection().prepareStatement(sql)) {
            int i = 1;
            for (Object value : values.values()) {
                st.setObject(i++, value);
            }
            st.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    private static void execute(String sql) {
        try (Statement st = Database.connection().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }
}
