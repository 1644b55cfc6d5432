package kd.bos.logging;

/**
 * Platform stand-in (Kingdee Cosmic): gives the loggers; warnings and errors go to standard
 * error, info only when the system property {@code kd.log.info} is set.
 */
public class LogFactory {

    private static void write(String level, Class<?> type, String message) {
        if (!"INFO".equals(level) || Boolean.getBoolean("kd.log.info")) {
            System.err.println(level + " " + type.getSimpleName() + " " + message);
        }
    }

    private LogFactory() {
    }

    /**
     * The name is ignored in this stub, and the log is named after LogFactory; the platform names
     * the logger by the given name.
     */
    public static Log getLog(String name) {
        return getLog(LogFactory.class);
    }

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
                write("INFO", type, message);
            }

            @Override
            public void warn(String message) {
                write("WARN", type, message);
            }

            @Override
            public void warn(String message, Throwable t) {
                write("WARN", type, message + " " + t);
            }

            @Override
            public void error(String message, Throwable t) {
                write("ERROR", type, message + " " + t);
            }

            @Override
            public void error(String message) {
                write("ERROR", type, message);
            }

            @Override
            public void error(Throwable t) {
                write("ERROR", type, String.valueOf(t));
            }
        };
    }
}
