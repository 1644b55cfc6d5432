package kd.bos.exception;

import java.text.MessageFormat;

/**
 * Platform stand-in (Kingdee Cosmic): the platform's exception: an error code and the arguments of
 * its message.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode(null, message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode errorCode, Object... args) {
        String pattern = errorCode.getMessage() == null ? "{0}" : errorCode.getMessage();
        if (args == null || args.length == 0) {
            return pattern;
        }
        return pattern.contains("%s") ? String.format(pattern, args) : MessageFormat.format(pattern, args);
    }
}
