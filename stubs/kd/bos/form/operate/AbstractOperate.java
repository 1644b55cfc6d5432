package kd.bos.form.operate;

/**
 * Platform stand-in (Kingdee Cosmic): base of the operations, by key.
 */
public abstract class AbstractOperate {

    private final String operateKey;

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
