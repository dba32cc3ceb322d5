package kd.mmc.pom.common.utils;

import java.math.BigDecimal;

/**
 * Decimal conversions of model values.
 */
public class PomBigDecimaUtil {

    /** The value as a decimal: null or blank text is 0, numbers and numeric text as they are. */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        // Non-numeric text throws NumberFormatException. Other values go through toString, so "
        // 2.50 " gives 2.50 with scale 2.
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }
}
