// Host platform stand-in: date helpers.
package kd.bos.service;

import java.util.Date;

public final class KDDateUtils {
    private KDDateUtils() {
    }

    public static Date now() {
        return new Date();
    }
}
