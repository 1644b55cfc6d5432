package kd.bos.metadata.entity.commonfield;

/**
 * Platform stand-in (Kingdee Cosmic): a text field of an entity built at run time.
 */
public class TextField {

    private String id;
    private String key;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
