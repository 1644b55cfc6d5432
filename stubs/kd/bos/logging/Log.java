package kd.bos.logging;

/**
 * Platform stand-in (Kingdee Cosmic): a logger (written to standard error).
 */
public interface Log {

    void info(String message);
}
