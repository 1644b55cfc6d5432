package kd.bos.entity;

/**
 * Platform stand-in (Kingdee Cosmic): the version of the platform's database scripts
 * ("major.minor.patch"), used to name exported pre-installed data files.
 */
public class DBVersion {

    private DBVersion() {
    }

    public static String getVer() {
        return "5.0.0";
    }
}
