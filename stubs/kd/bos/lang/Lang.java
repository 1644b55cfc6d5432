package kd.bos.lang;

/**
 * Platform stand-in (Kingdee Cosmic): the user's language (one here).
 */
public enum Lang {
    zh_CN
}
