package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/**
 * Platform stand-in (Kingdee Cosmic): an operation of a form, by its key.
 */
public class FormOperate extends AbstractOperate {

    private OperateOption option = OperateOption.create();

    public FormOperate(String operateKey) {
        super(operateKey);
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
