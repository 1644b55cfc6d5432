package kd.bos.servicehelper;

import java.util.Date;

/**
 * Platform stand-in (Kingdee Cosmic): the server's time.
 */
public class TimeServiceHelper {

    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }

    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }
}
