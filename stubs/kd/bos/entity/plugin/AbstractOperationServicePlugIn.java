package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * Platform stand-in (Kingdee Cosmic): an operation's server-side plug-in, registered for an
 * operation key in the entity's metadata ("opplugins"); it changes the data objects of the operation,
 * which the platform then saves.
 */
public abstract class AbstractOperationServicePlugIn {

    private OperateOption option = OperateOption.create();

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option == null ? OperateOption.create() : option;
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // nothing by default
    }
}
