package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.stub.Meta;

/**
 * Platform stand-in (Kingdee Cosmic): the metadata of an entity, built from its
 * {@code metadata/ID.json}: the main entity (key = the entity id) and each entry (key = the entry
 * key), with their fields as items; a field of type {@code mulcombo} is a {@link MulComboField}
 * whose default value is the form's "defaults" of that field.
 */
public class EntityMetadata {

    private final List<Entity<?, ?>> entitys = new ArrayList<>();

    public EntityMetadata(Meta meta) {
        add(meta.getEntity(), meta.getJson(), meta.getDefaults());
    }

    private void add(String key, JSONObject node, Map<String, Object> defaults) {
        Entity<Object, Object> entity = new Entity<>(key);
        entitys.add(entity);
        JSONObject fields = node.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                if ("mulcombo".equals(String.valueOf(field.getValue()))) {
                    Object defValue = defaults.get(field.getKey());
                    entity.getItems().add(new MulComboField(field.getKey(), defValue == null ? null : String.valueOf(defValue)));
                } else {
                    entity.getItems().add(new EntityItem<Object>(field.getKey()));
                }
            }
        }
        JSONObject entries = node.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                add(entry.getKey(), (JSONObject) entry.getValue(), Collections.emptyMap());
            }
        }
    }

    /** The main entity and its entries. */
    public List<Entity<?, ?>> getEntitys() {
        return entitys;
    }
}
