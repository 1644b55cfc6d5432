package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.Objects;

/**
 * Platform stand-in (Kingdee Cosmic): the id of a bill row in the business flow (BOTP links):
 * the main table id of its entity and the bill id.
 */
public class BFRowId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long mainTableId;
    private final Long billId;

    public BFRowId(Long mainTableId, Long billId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BFRowId && Objects.equals(mainTableId, ((BFRowId) o).mainTableId)
                && Objects.equals(billId, ((BFRowId) o).billId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainTableId, billId);
    }

    @Override
    public String toString() {
        return mainTableId + "/" + billId;
    }
}
