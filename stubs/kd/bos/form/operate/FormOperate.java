package kd.bos.form.operate;

/**
 * Platform stand-in (Kingdee Cosmic): an operation of a form, by its key.
 */
public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
