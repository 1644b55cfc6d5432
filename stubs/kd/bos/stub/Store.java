/*
 * Keeps each entity's rows in static in-memory maps instead of a database, so data lasts only
 * until reset() or the end of the JVM. Entities with the same alias share one map. save and load
 * hand over copies, so changing a loaded object does not change the stored row until it is saved
 * again. New ids come from a counter that restarts at 1000000 on reset(). loadJson builds a loose
 * type for an entity without metadata from the fields of its first rows.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.MainEntityType;

/**
 * Platform stand-in (Kingdee Cosmic): the in-memory data store behind the service helpers.
 * Rows are kept per entity as copies; a basedata field is kept as the referenced id and
 * resolved when read. An entity without metadata gets a loose type from its data.
 */
public final class Store {

    private static final Map<String, MainEntityType> LOOSE = new HashMap<>();
    private static final Map<String, Map<Object, DynamicObject>> ROWS = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000000L);

    private Store() {
    }

    /** Empties the store (a new run). */
    public static synchronized void reset() {
        LOOSE.clear();
        ROWS.clear();
        IDS.set(1000000L);
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** The type of an entity: from its metadata, else loose from its data; null when neither. */
    public static synchronized MainEntityType type(String entity) {
        Meta meta = Meta.of(entity);
        if (meta != null) {
            return meta.getEntityType();
        }
        return entity == null ? null : LOOSE.get(entity.toLowerCase());
    }

    private static MainEntityType typeOrLoose(String entity) {
        MainEntityType type = type(entity);
        if (type == null) {
            type = new MainEntityType(entity, true);
            LOOSE.put(entity.toLowerCase(), type);
        }
        return type;
    }

    /** The rows of an entity: entities on the same physical "table" share them. */
    private static Map<Object, DynamicObject> table(String entity) {
        MainEntityType type = type(entity);
        String table = type == null || type.getAlias() == null ? entity : type.getAlias();
        return ROWS.computeIfAbsent(table.toLowerCase(), k -> new LinkedHashMap<>());
    }

    /** Loads {"entity": [ {row}, ... ], ...}; ids are kept, rows without one get one. */
    public static synchronized void loadJson(String text) {
        JSONObject all = JSON.parseObject(text, Feature.OrderedField, Feature.UseBigDecimal);
        for (Map.Entry<String, Object> e : all.entrySet()) {
            MainEntityType type = typeOrLoose(e.getKey());
            for (Object row : (JSONArray) e.getValue()) {
                DynamicObject obj = fromJson(type, (JSONObject) row);
                assignIds(obj);
                table(e.getKey()).put(obj.getPkValue(), obj);
                PhysicalTables.write(obj);
            }
        }
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> f : json.entrySet()) {
            Object value = f.getValue();
            DynamicProperty property = type.getProperty(f.getKey());
            if (value instanceof JSONArray && (property == null || property.isEntry())) {
                if (property == null) {
                    property = type.addProperty(new DynamicProperty(f.getKey(), "entry", null));
                    property.setEntryType(new DynamicObjectType(f.getKey(), true));
                }
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(f.getKey());
                for (Object r : (JSONArray) value) {
                    DynamicObject row = fromJson(property.getEntryType(), (JSONObject) r);
                    row.setParent(obj);
                    rows.add(row);
                    if (row.getDataEntityType().getProperty("seq") != null || type.isLoose()) {
                        row.set("seq", rows.size());
                    }
                }
            } else {
                obj.set(f.getKey(), value instanceof BigDecimal && ((BigDecimal) value).scale() <= 0
                        ? (Object) ((BigDecimal) value).longValue() : value);
            }
        }
        return obj;
    }

    /** A basedata id as kept: a Long where it is a number, else the text; null for 0 or blank. */
    public static Object normalizeId(Object id) {
        if (id instanceof DynamicObject) {
            return ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            long l = ((Number) id).longValue();
            return l == 0 ? null : (Object) l;
        }
        if (id == null || id.toString().trim().isEmpty()) {
            return null;
        }
        String s = id.toString().trim();
        try {
            long l = Long.parseLong(s);
            return l == 0 ? null : (Object) l;
        } catch (NumberFormatException e) {
            return s;
        }
    }

    /** A copy of the stored row, null when there is none. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        Object id = normalizeId(pk);
        DynamicObject stored = id == null ? null : table(entity).get(id);
        return stored == null ? null : copy(stored);
    }

    /** The referenced row of a basedata field. */
    public static DynamicObject loadReference(String entity, Object pk) {
        return entity == null ? null : load(entity, pk);
    }

    /** The stored rows of an entity (read only). */
    public static synchronized List<DynamicObject> rows(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    /** Saves a copy of the object: assigns its id, entry row ids and seq, its billno and its create time. */
    public static synchronized Object save(DynamicObject obj) {
        assignIds(obj);
        DynamicObjectType type = obj.getDataEntityType();
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof CreateDateProp && obj.get(property.getName()) == null) {
                obj.set(property.getName(), new java.util.Date());
            }
        }
        if (type.getProperty("billno") != null) {
            String billno = obj.getString("billno");
            if (billno == null || billno.trim().isEmpty()) {
                obj.set("billno", type.getName().toUpperCase() + "-" + obj.getPkValue());
            }
        }
        table(type.getName()).put(obj.getPkValue(), copy(obj));
        PhysicalTables.write(obj);
        return obj.getPkValue();
    }

    public static synchronized boolean delete(String entity, Object pk) {
        if (type(entity) != null) {
            PhysicalTables.remove(type(entity), pk);
        }
        return table(entity).remove(normalizeId(pk)) != null;
    }

    private static void assignIds(DynamicObject obj) {
        if (normalizeId(obj.getPkValue()) == null) {
            obj.set("id", newId());
        } else {
            obj.set("id", normalizeId(obj.getPkValue()));
        }
        for (DynamicProperty property : obj.getDataEntityType().getProperties()) {
            if (property.isEntry()) {
                int seq = 0;
                for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
                    assignIds(row);
                    if (row.getDataEntityType().getProperty("seq") != null) {
                        row.set("seq", ++seq);
                    }
                }
            }
        }
    }

    /** A deep copy; basedata fields are copied as ids and resolved again when read. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObjectType type = src.getDataEntityType();
        DynamicObject copy = new DynamicObject(type);
        for (DynamicProperty property : new ArrayList<>(type.getProperties())) {
            if (property.isEntry()) {
                DynamicObjectCollection target = copy.getDynamicObjectCollection(property.getName());
                for (DynamicObject row : src.getDynamicObjectCollection(property.getName())) {
                    DynamicObject rowCopy = copy(row);
                    rowCopy.setParent(copy);
                    target.add(rowCopy);
                }
            } else {
                copy.set(property.getName(), copyValue(src.getRaw(property.getName())));
            }
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Object copyValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) value;
            DynamicObjectCollection target = new DynamicObjectCollection(src.getDynamicObjectType(), src.getParent());
            for (DynamicObject row : src) {
                target.add(copy(row));
            }
            return target;
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<Object>) value);
        }
        return value;
    }
}
