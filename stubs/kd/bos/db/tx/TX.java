package kd.bos.db.tx;

/**
 * Platform stand-in (Kingdee Cosmic): opens transaction scopes; a pass-through, as the
 * stand-in's database runs in auto-commit (each statement commits on its own).
 */
public class TX {

    private TX() {
    }

    /** Opens a transaction of its own. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    /** Joins the current transaction or opens one. */
    public static TXHandle required() {
        return new TXHandle();
    }
}
