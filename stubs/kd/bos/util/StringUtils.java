// Host platform stand-in: string helpers.
package kd.bos.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }
}
