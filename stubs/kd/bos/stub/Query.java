/*
 * Answers platform queries from the in-memory rows of Store instead of a database. rows() expands
 * each stored object into one context per combination of the entry rows named in the select, order
 * or filter paths. It keeps the contexts that pass every filter, sorts them, cuts them to top and
 * projects the select columns under their aliases. collection() and dataSet() wrap those rows for
 * the service helpers. Filter and sort comparisons coerce both sides in compareOrNull, so text
 * holding a number compares as that number and a blank string counts as null.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

/**
 * Platform stand-in (Kingdee Cosmic): the query engine behind {@code QueryServiceHelper}. Rows
 * are flat, keyed by the select text or its alias; a field of an entry gives one row per entry
 * row; a bare basedata column gives its id; values are compared after coercion to one type.
 */
public final class Query {

    private Query() {
    }

    /** The flat rows of {@code entity} matching the filters, ordered, at most {@code top} (-1: all). */
    public static List<Map<String, Object>> rows(String entity, String select, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = Store.type(entity);
        List<Map<String, Object>> result = new ArrayList<>();
        if (type == null) {
            return result;
        }
        List<String[]> columns = columns(select);
        List<String[]> orders = orders(orderBy);
        Set<String> paths = new HashSet<>();
        columns.forEach(c -> paths.add(c[0]));
        orders.forEach(o -> paths.add(o[0]));
        if (filters != null) {
            for (QFilter filter : filters) {
                collect(filter, paths);
            }
        }
        List<String> entries = new ArrayList<>();
        for (String path : paths) {
            String first = path.split("\\.")[0];
            DynamicProperty property = type.getProperty(first);
            if (property != null && property.isEntry() && !entries.contains(first.toLowerCase(Locale.ROOT))) {
                entries.add(first.toLowerCase(Locale.ROOT));
            }
        }
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        for (DynamicObject obj : Store.rows(entity)) {
            List<Map<String, DynamicObject>> expanded = new ArrayList<>();
            Map<String, DynamicObject> start = new LinkedHashMap<>();
            start.put("", obj);
            expanded.add(start);
            for (String entry : entries) {
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> ctx : expanded) {
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
                    if (rows.isEmpty()) {
                        Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
                        c.put(entry, null);
                        next.add(c);
                    }
                    for (DynamicObject row : rows) {
                        Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
                        c.put(entry, row);
                        next.add(c);
                    }
                }
                expanded = next;
            }
            for (Map<String, DynamicObject> ctx : expanded) {
                if (matches(ctx, filters)) {
                    contexts.add(ctx);
                }
            }
        }
        if (!orders.isEmpty()) {
            contexts.sort(orderOf(orders));
        }
        for (Map<String, DynamicObject> ctx : contexts) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (String[] column : columns) {
                row.put(column[1], value(ctx, column[0]));
            }
            result.add(row);
        }
        return result;
    }

    /** The query rows as loose data objects (QueryServiceHelper.query). */
    public static DynamicObjectCollection collection(String entity, List<Map<String, Object>> rows) {
        DynamicObjectType type = new DynamicObjectType(entity, true);
        DynamicObjectCollection collection = new DynamicObjectCollection(type, null);
        for (Map<String, Object> row : rows) {
            DynamicObject obj = new DynamicObject(type);
            row.forEach(obj::set);
            collection.add(obj);
        }
        return collection;
    }

    /** The query rows as a data set (QueryServiceHelper.queryDataSet). */
    public static DataSet dataSet(List<Map<String, Object>> rows) {
        Iterator<Map<String, Object>> it = rows.iterator();
        return new DataSet() {
            @Override
            public Iterator<Row> iterator() {
                return this;
            }

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return row(it.next());
            }

            @Override
            public int count(String field, boolean distinct) {
                if (!distinct) {
                    return rows.size();
                }
                Set<Object> values = new HashSet<>();
                rows.forEach(r -> values.add(get(r, field)));
                return values.size();
            }

            @Override
            public DataSet top(int n) {
                return dataSet(rows.subList(0, Math.min(n, rows.size())));
            }

            @Override
            public void close() {
                // nothing held
            }
        };
    }

    private static Row row(Map<String, Object> values) {
        return new Row() {
            @Override
            public Object get(String field) {
                return Query.get(values, field);
            }

            @Override
            public String getString(String field) {
                Object v = get(field);
                return v == null ? null : v.toString();
            }

            @Override
            public Long getLong(String field) {
                Object v = get(field);
                return v == null ? null : DynamicProperty.toDecimal(v).longValue();
            }
        };
    }

    private static Object get(Map<String, Object> row, String field) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey().equalsIgnoreCase(field)) {
                return e.getValue();
            }
        }
        throw new IllegalArgumentException("no field " + field + " in the data set");
    }

    /** Select text to pairs of path and output name: {@code a.b}, {@code a.b c}, {@code a.b as c}. */
    static List<String[]> columns(String select) {
        List<String[]> columns = new ArrayList<>();
        for (String part : select.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String alias = words.length >= 3 && "as".equalsIgnoreCase(words[1]) ? words[2] : words[words.length - 1];
            columns.add(new String[]{words[0], alias});
        }
        return columns;
    }

    private static List<String[]> orders(String orderBy) {
        List<String[]> orders = new ArrayList<>();
        if (orderBy != null) {
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                if (!words[0].isEmpty()) {
                    orders.add(new String[]{words[0], words.length > 1 ? words[1].toLowerCase(Locale.ROOT) : "asc"});
                }
            }
        }
        return orders;
    }

    private static void collect(QFilter filter, Set<String> paths) {
        paths.add(filter.getProperty());
        for (Object[] nest : filter.getNests()) {
            collect((QFilter) nest[1], paths);
        }
    }

    private static boolean matches(Map<String, DynamicObject> ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !test(ctx, filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(Map<String, DynamicObject> ctx, QFilter filter) {
        boolean result = compare(value(ctx, filter.getProperty()), filter.getCP(), filter.getValue());
        for (Object[] nest : filter.getNests()) {
            boolean next = test(ctx, (QFilter) nest[1]);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private static Comparator<Map<String, DynamicObject>> orderOf(List<String[]> orders) {
        return (a, b) -> {
            for (String[] order : orders) {
                int c = compareOrNull(value(a, order[0]), value(b, order[0]));
                if (c != 0) {
                    return "desc".equals(order[1]) ? -c : c;
                }
            }
            return 0;
        };
    }

    /** The value of a path in a row context; a basedata object gives its id. */
    static Object value(Map<String, DynamicObject> ctx, String path) {
        DynamicObject current = ctx.get("");
        String[] segments = path.split("\\.");
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            DynamicProperty property = current.getDataEntityType().getProperty(segment);
            if (property != null && property.isEntry() && i == 0) {
                current = ctx.get(segment.toLowerCase(Locale.ROOT));
                if (current == null) {
                    return null;
                }
                continue;
            }
            if (property == null && !segment.toLowerCase(Locale.ROOT).endsWith("_id")
                    && !current.getDataEntityType().isLoose()) {
                throw new IllegalArgumentException(ctx.get("").getDataEntityType().getName() + " has no field " + path);
            }
            if (property != null && property.isBasedata() && i == segments.length - 1) {
                return Store.normalizeId(current.getRaw(segment));
            }
            Object v = current.get(segment);
            if (property != null && "multilang".equals(property.getKind())) {
                return v;
            }
            if (i == segments.length - 1 || !(v instanceof DynamicObject)) {
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : (i == segments.length - 1 ? v : null);
            }
            current = (DynamicObject) v;
        }
        return null;
    }

    /** Whether {@code left cp right} holds, the two coerced to one type. */
    public static boolean compare(Object left, String cp, Object right) {
        String op = cp.trim().toLowerCase(Locale.ROOT);
        switch (op) {
            case "=":
                return equal(left, right);
            case "!=": case "<>":
                return !equal(left, right);
            case ">":
                return compareOrNull(left, right) > 0 && left != null;
            case ">=":
                return left != null && compareOrNull(left, right) >= 0;
            case "<":
                return left != null && compareOrNull(left, right) < 0;
            case "<=":
                return left != null && compareOrNull(left, right) <= 0;
            case "in":
                return values(right).stream().anyMatch(v -> equal(left, v));
            case "not in":
                return values(right).stream().noneMatch(v -> equal(left, v));
            case "like":
                return left != null && like(left.toString(), String.valueOf(right));
            case "not like":
                return left == null || !like(left.toString(), String.valueOf(right));
            case "is null":
                return blank(left);
            case "is not null":
                return !blank(left);
            default:
                throw new IllegalArgumentException("unknown compare type " + cp);
        }
    }

    private static boolean blank(Object v) {
        return v == null || v.toString().trim().isEmpty();
    }

    private static Collection<?> values(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
            return list;
        }
        return Collections.singletonList(v);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v instanceof String && ((String) v).trim().isEmpty() ? null : v;
    }

    static boolean equal(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x == null || y == null) {
            return x == null && y == null;
        }
        if (x instanceof Boolean || y instanceof Boolean) {
            return DynamicProperty.toBoolean(x) == DynamicProperty.toBoolean(y);
        }
        return compareOrNull(x, y) == 0;
    }

    private static int compareOrNull(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof Date || y instanceof Date) {
            return DynamicProperty.toDate(x).compareTo(DynamicProperty.toDate(y));
        }
        if (x instanceof Number || y instanceof Number) {
            BigDecimal dx = decimalOrNull(x);
            BigDecimal dy = decimalOrNull(y);
            if (dx != null && dy != null) {
                return dx.compareTo(dy);
            }
        }
        if (x instanceof Boolean || y instanceof Boolean) {
            return Boolean.compare(DynamicProperty.toBoolean(x), DynamicProperty.toBoolean(y));
        }
        return x.toString().compareTo(y.toString());
    }

    private static BigDecimal decimalOrNull(Object v) {
        try {
            return DynamicProperty.toDecimal(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
