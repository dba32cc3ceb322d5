// Host platform stand-in: value conversions shared by data objects, rows and filters.
package kd.bos.runner;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Values {
    private Values() {
    }

    public static Object pkOf(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public static BigDecimal decimal(Object v) {
        v = pkOf(v);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static long toLong(Object v) {
        v = pkOf(v);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static String text(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return format((Date) v);
        }
        return v.toString();
    }

    public static Date date(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    public static String format(Date d) {
        String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
    }

    /** A primary key in one form: whole numbers as Long, other texts as they are. */
    public static Object normalizePk(Object pk) {
        pk = pkOf(pk);
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }

    public static boolean emptyPk(Object pk) {
        pk = pkOf(pk);
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)
                || (pk instanceof String && (((String) pk).isEmpty() || "0".equals(pk)));
    }

    /** Compares two values as numbers, dates, booleans or texts; null sorts first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = pkOf(a);
        b = pkOf(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if ((a instanceof Number || a instanceof Boolean) && (b instanceof Number || b instanceof Boolean || isNumber(b))
                || (b instanceof Number && isNumber(a))) {
            return decimal(a).compareTo(decimal(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return date(a).compareTo(date(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return text(a).compareTo(text(b));
    }

    public static boolean same(Object a, Object b) {
        if (pkOf(a) == null || pkOf(b) == null) {
            return pkOf(a) == pkOf(b);
        }
        return compare(a, b) == 0;
    }

    private static boolean isNumber(Object o) {
        return o instanceof Number || (o instanceof String && ((String) o).trim().matches("-?\\d+(\\.\\d+)?"));
    }
}
