package kd.bos.form.operate;

/**
 * Platform stand-in (Kingdee Cosmic): an operation of a form, by its key.
 */
public class FormOperate {

    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
