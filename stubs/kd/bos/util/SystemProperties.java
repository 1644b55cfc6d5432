package kd.bos.util;

/**
 * Platform stand-in (Kingdee Cosmic): settings: a system property, else the environment variable.
 */
public class SystemProperties {

    private SystemProperties() {
    }

    public static String getWithEnv(String key) {
        String value = System.getProperty(key);
        return value != null ? value : System.getenv(key);
    }
}
