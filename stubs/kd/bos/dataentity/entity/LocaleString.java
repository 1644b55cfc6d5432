package kd.bos.dataentity.entity;

/**
 * Platform stand-in (Kingdee Cosmic): a text in the user's language (one language here: zh_CN).
 */
public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
