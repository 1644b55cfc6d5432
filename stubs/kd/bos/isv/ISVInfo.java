package kd.bos.isv;

/**
 * Platform stand-in (Kingdee Cosmic): a developer (ISV) of the installation, by id.
 */
public class ISVInfo {

    private final String id;

    ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
