package kd.bos.entity;

/**
 * Platform stand-in (Kingdee Cosmic): the feature settings of a field built at run time.
 */
public class Features {

    private int ver;

    public void setVer(int ver) {
        this.ver = ver;
    }
}
