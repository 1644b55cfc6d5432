package kd.bos.logging;

/**
 * Platform stand-in (Kingdee Cosmic): a logger (written to standard error).
 */
public interface Log {

    void info(String message);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(Throwable t);

    void error(String message, Throwable t);
}
