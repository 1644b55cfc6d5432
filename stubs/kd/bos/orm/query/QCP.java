package kd.bos.orm.query;

/**
 * Platform stand-in (Kingdee Cosmic): the compare operators of a {@link QFilter}.
 */
public final class QCP {

    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}
