package kd.bos.exception;

/**
 * Platform stand-in (Kingdee Cosmic): the platform's error codes; the message is the argument given.
 */
public class BosErrorCode {

    public static final ErrorCode bOS = new ErrorCode("bos", "{0}");
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "{0}");
    public static final ErrorCode variableNotValid = new ErrorCode("bos.variableNotValid", "{0}");

    private BosErrorCode() {
    }
}
