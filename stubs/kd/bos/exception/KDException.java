package kd.bos.exception;

import java.text.MessageFormat;

/**
 * Platform stand-in (Kingdee Cosmic): the platform's exception: an error code and the arguments of
 * its message.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
    }

    private static String format(ErrorCode errorCode, Object... args) {
        String pattern = errorCode.getMessage() == null ? "{0}" : errorCode.getMessage();
        if (args == null || args.length == 0) {
            return pattern;
        }
        return pattern.contains("%s") ? String.format(pattern, args) : MessageFormat.format(pattern, args);
    }
}
