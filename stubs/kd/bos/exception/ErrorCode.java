package kd.bos.exception;

/**
 * Platform stand-in (Kingdee Cosmic): an error code with its message pattern ({0}-style or %s).
 */
public class ErrorCode {

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
