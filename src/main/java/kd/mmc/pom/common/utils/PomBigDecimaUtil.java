package kd.mmc.pom.common.utils;

import java.math.BigDecimal;

/**
 * 数量工具
 */
public final class PomBigDecimaUtil {
    private PomBigDecimaUtil() {
    }

    /** A model value as a decimal: null or blank is zero, numbers and numeric text as they are. */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String s = value.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }
}
