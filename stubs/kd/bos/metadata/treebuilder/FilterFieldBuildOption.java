package kd.bos.metadata.treebuilder;

/**
 * Platform stand-in (Kingdee Cosmic): options for building the filter columns of an entity.
 */
public class FilterFieldBuildOption {

    private boolean compatibleProductMode;

    public boolean isCompatibleProductMode() {
        return compatibleProductMode;
    }

    /** Whether the fields of the entries are offered too. */
    public void setCompatibleProductMode(boolean compatibleProductMode) {
        this.compatibleProductMode = compatibleProductMode;
    }
}
