package kd.bos.logging;

/**
 * Platform stand-in (Kingdee Cosmic): gives the loggers; info is quiet unless the system
 * property {@code kd.log.info} is set.
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
                if (Boolean.getBoolean("kd.log.info")) {
                    System.err.println("INFO " + type.getSimpleName() + " " + message);
                }
            }
        };
    }
}
