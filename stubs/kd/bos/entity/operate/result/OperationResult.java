package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Platform stand-in (Kingdee Cosmic): the result of an operation.
 */
public class OperationResult {

    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    private String message;
    private final List<IOperateInfo> errors = new ArrayList<>();

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The errors and failed validations. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
