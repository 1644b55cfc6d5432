package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Platform stand-in (Kingdee Cosmic): a node of the downstream tree of a bill row: the row and,
 * by their ids, the nodes of the target rows made from it (a mutable map).
 */
public class BFRowLinkDownNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkDownNode> tNodes = new LinkedHashMap<>();

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
        return tNodes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BFRowLinkDownNode && Objects.equals(rowId, ((BFRowLinkDownNode) o).rowId)
                && tNodes.equals(((BFRowLinkDownNode) o).tNodes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rowId, tNodes);
    }
}
