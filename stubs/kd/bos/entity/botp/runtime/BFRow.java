package kd.bos.entity.botp.runtime;

import java.io.Serializable;

/**
 * Platform stand-in (Kingdee Cosmic): a bill row found by tracking the business flow.
 */
public class BFRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BFRowId id;

    public BFRow(BFRowId id) {
        this.id = id;
    }

    public BFRowId getId() {
        return id;
    }
}
