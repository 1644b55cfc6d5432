/*
 * Static string checks and slicing helpers; most of them treat a null string as empty, absent or
 * unequal instead of throwing.
 */
package kd.bos.dataentity.utils;

/**
 * Platform stand-in (Kingdee Cosmic): string helpers of kd.bos.dataentity.utils.
 */
public class StringUtils {

    private StringUtils() {
    }

    /** A mobile number: 11 digits starting with 1, an optional +86 before it. */
    public static boolean isPhoneNumberValid(String s) {
        return s != null && s.matches("(\\+?86)?1\\d{10}");
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** A letter or _ then letters, digits or _. */
    public static boolean isJavaIdentifier(String s) {
        if (isEmpty(s) || !Character.isJavaIdentifierStart(s.charAt(0))) {
            return false;
        }
        return s.chars().allMatch(Character::isJavaIdentifierPart);
    }

    public static int lastIndexOfIgnoreCase(String s, String search) {
        return s == null || search == null ? -1 : s.toLowerCase().lastIndexOf(search.toLowerCase());
    }

    public static String substring(String s, int start) {
        return s == null ? null : s.substring(Math.min(Math.max(start, 0), s.length()));
    }

    public static String substring(String s, int start, int end) {
        if (s == null) {
            return null;
        }
        int from = Math.min(Math.max(start, 0), s.length());
        return s.substring(from, Math.max(from, Math.min(end, s.length())));
    }

    public static String join(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            sb.append(i == 0 ? "" : separator).append(items[i]);
        }
        return sb.toString();
    }

    /** Digits only (not empty). */
    public static boolean isNumeric(String s) {
        return !isEmpty(s) && s.chars().allMatch(Character::isDigit);
    }

    /** Removes the characters of {@code chars} from both ends. */
    public static String strip(String s, String chars) {
        if (s == null) {
            return null;
        }
        int start = 0;
        int end = s.length();
        while (start < end && chars.indexOf(s.charAt(start)) >= 0) {
            start++;
        }
        while (end > start && chars.indexOf(s.charAt(end - 1)) >= 0) {
            end--;
        }
        return s.substring(start, end);
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Null, or blank text. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }
}
