package kd.bos.isv;

/**
 * Platform stand-in (Kingdee Cosmic): tells which developer (ISV) this installation belongs
 * to; the stand-in is Kingdee's own ("kingdee").
 */
public class ISVService {

    private static final ISVInfo KINGDEE = new ISVInfo("kingdee");

    private ISVService() {
    }

    public static ISVInfo getISVInfo() {
        return KINGDEE;
    }
}
