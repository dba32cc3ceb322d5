// Host platform stand-in: string helpers (as the commons-lang3 ones).
package kd.bos.dataentity.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(a, b);
    }

    public static boolean isEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(s);
    }

    /** Null, or a value whose text is only white space. */
    public static boolean isBlank(Object o) {
        return o == null || org.apache.commons.lang3.StringUtils.isBlank(o.toString());
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static String join(Object[] items, String separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }

    /** Replaces characters one by one: each of searchChars by the character at its place in replaceChars, or removed. */
    public static String replaceChars(String s, String searchChars, String replaceChars) {
        return org.apache.commons.lang3.StringUtils.replaceChars(s, searchChars, replaceChars);
    }

    public static String strip(String s, String stripChars) {
        return org.apache.commons.lang3.StringUtils.strip(s, stripChars);
    }
}
