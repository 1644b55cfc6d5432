/*
 * Loads form metadata once per id and keeps it in the cache, including null for an id with no
 * file, so that id is not read again. A form with a "base" is merged while it loads. For fields,
 * entries and controls, the base's keys are copied first and the form's own keys then replace any
 * with the same name. getEntityType builds the type once from the merged JSON by recursive fill.
 * Depth 0 turns each entry into an EntryType, and deeper levels give a SubEntryType that also gets
 * an integer seq field.
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

/**
 * Platform stand-in (Kingdee Cosmic): the form and entity metadata, read from
 * {@code metadata/ID.json} on the class path (see DESIGN.md, "Metadata").
 */
public final class Meta {

    private static final Map<String, Meta> CACHE = new HashMap<>();

    private final String id;
    private final String type;
    private final String entity;
    private final List<String> plugins;
    private final Map<String, String> controls;
    private final JSONObject json;
    private MainEntityType entityType;

    private Meta(JSONObject json) {
        this.json = json;
        this.id = json.getString("id");
        this.type = json.getString("type") == null ? "form" : json.getString("type");
        this.entity = json.getString("entity") == null ? id : json.getString("entity");
        List<String> list = new ArrayList<>();
        if (json.getJSONArray("plugins") != null) {
            list.addAll(json.getJSONArray("plugins").toJavaList(String.class));
        }
        this.plugins = Collections.unmodifiableList(list);
        Map<String, String> map = new LinkedHashMap<>();
        JSONObject ctrls = json.getJSONObject("controls");
        if (ctrls != null) {
            ctrls.forEach((k, v) -> map.put(k.toLowerCase(), String.valueOf(v)));
        }
        this.controls = map;
    }

    /** The metadata of that form or entity, null when it has no file. */
    public static synchronized Meta of(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        if (!CACHE.containsKey(id)) {
            Meta meta = null;
            try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + id + ".json")) {
                if (in != null) {
                    String text = new String(readAll(in), StandardCharsets.UTF_8);
                    meta = new Meta(withBase(JSON.parseObject(text, Feature.OrderedField)));
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read metadata " + id, e);
            }
            CACHE.put(id, meta);
        }
        return CACHE.get(id);
    }

    /** A form with a "base" has the base's fields, entries and controls besides its own. */
    private static JSONObject withBase(JSONObject json) {
        Meta base = Meta.of(json.getString("base"));
        if (base != null) {
            for (String key : new String[]{"fields", "entries", "controls"}) {
                JSONObject merged = new JSONObject(true);
                if (base.json.getJSONObject(key) != null) {
                    merged.putAll(base.json.getJSONObject(key));
                }
                if (json.getJSONObject(key) != null) {
                    merged.putAll(json.getJSONObject(key));
                }
                json.put(key, merged);
            }
        }
        return json;
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public String getId() {
        return id;
    }

    /** form, bill, base or list. */
    public String getType() {
        return type;
    }

    /** The entity the form's data is (a list: the entity listed). */
    public String getEntity() {
        return entity;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    /** Control type of the key (Button, Container, Tab, EntryGrid...), null if none. */
    public String getControlType(String key) {
        return key == null ? null : controls.get(key.toLowerCase());
    }

    public JSONObject getJson() {
        return json;
    }

    public boolean isList() {
        return "list".equals(type);
    }

    /** The fields a list form shows (its "listfields"). */
    public List<String> getColumns() {
        JSONArray columns = json.getJSONArray("listfields");
        return columns == null ? Collections.emptyList() : columns.toJavaList(String.class);
    }

    /** The default values of the header fields of a new form ("defaults"). */
    public Map<String, Object> getDefaults() {
        JSONObject defaults = json.getJSONObject("defaults");
        return defaults == null ? Collections.emptyMap() : defaults;
    }

    /** Whether the data of this form is kept in the data store (bills and basedata). */
    public boolean isStored() {
        return "bill".equals(type) || "base".equals(type);
    }

    /** The type of this form's or entity's data, built from its fields and entries. */
    public synchronized MainEntityType getEntityType() {
        if (entityType == null) {
            MainEntityType t = new MainEntityType(isList() ? id : entity, false);
            t.setDBRouteKey(json.getString("dbroute"));
            fill(t, json, 0);
            entityType = t;
        }
        return entityType;
    }

    /**
     * Fills a type from a metadata node: its "fields", "entries", "table", the physical "columns"
     * of its properties and their table "groups".
     */
    private static void fill(DynamicObjectType t, JSONObject node, int depth) {
        t.setAlias(node.getString("table"));
        JSONObject columns = node.getJSONObject("columns") == null ? new JSONObject() : node.getJSONObject("columns");
        JSONObject groups = node.getJSONObject("groups") == null ? new JSONObject() : node.getJSONObject("groups");
        Map<String, String> specs = new LinkedHashMap<>();
        specs.put("id", "long");
        if (depth > 0) {
            specs.put("seq", "integer");
        }
        if (node.getJSONObject("fields") != null) {
            node.getJSONObject("fields").forEach((k, v) -> specs.put(k, String.valueOf(v)));
        }
        for (Map.Entry<String, String> f : specs.entrySet()) {
            String spec = f.getValue();
            // A spec such as "basedata:unit" splits at its first colon into kind basedata and ref
            // entity unit. A spec with no colon, such as "text", gets a null ref entity.
            int colon = spec.indexOf(':');
            DynamicProperty property = newProperty(colon < 0 ? spec : spec.substring(0, colon));
            property.setName(f.getKey());
            property.setRefEntity(colon < 0 ? null : spec.substring(colon + 1));
            property.setAlias(columns.getString(f.getKey()));
            property.setTableGroup(groups.getString(f.getKey()));
            t.addProperty(property);
        }
        JSONObject entries = node.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                EntryType rowType = depth == 0 ? new EntryType(e.getKey()) : new SubEntryType(e.getKey());
                rowType.setParent(t);
                rowType.setDBRouteKey(t.getDBRouteKey());
                fill(rowType, (JSONObject) e.getValue(), depth + 1);
                EntryProp entry = new EntryProp();
                entry.setName(e.getKey());
                entry.setEntryType(rowType);
                t.addProperty(entry);
            }
        }
    }

    /** The property class of a field type of the metadata. */
    private static DynamicProperty newProperty(String kind) {
        switch (kind) {
            case "text":
                return new TextProp();
            case "multilang":
                return new MuliLangTextProp();
            case "long":
                return new LongProp();
            case "date":
                return new DateTimeProp();
            case "createdate":
                return new CreateDateProp();
            case "basedata":
                return new BasedataProp();
            case "mulbasedata":
                return new MulBasedataProp();
            case "integer": case "decimal": case "boolean": case "combo":
                return new DynamicSimpleProperty(null, kind);
            default:
                return new DynamicProperty(null, kind, null);
        }
    }
}
