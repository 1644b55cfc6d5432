package kd.bos.db.tx;

/**
 * Platform stand-in (Kingdee Cosmic): the scope of a transaction opened by {@link TX};
 * the stand-in's database runs in auto-commit, so closing it does nothing.
 */
public class TXHandle implements AutoCloseable {

    TXHandle() {
    }

    @Override
    public void close() {
    }
}
