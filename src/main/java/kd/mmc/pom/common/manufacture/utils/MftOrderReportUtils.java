/*
 * Works out a report activity's quantity formula by recursive descent: runFormula hands the
 * formula and the activity row to a Parser, whose sum, product and factor methods each handle one
 * precedence level (+ -, then * /, then signs, brackets and words). All three move one shared
 * cursor, pos, over the formula with spaces removed. A word is either a number literal or a field
 * name read as BigDecimal from the row or its parent.
 */
package kd.mmc.pom.common.manufacture.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 报工活动公式
 */
public final class MftOrderReportUtils {
    private MftOrderReportUtils() {
    }

    /**
     * The activity's actual quantity: its formula (+ - * / and brackets over numbers and field
     * names) worked out on the activity row, a name the row lacks being read from the row's
     * summary row, e.g. "completqty * repbaseqty". No formula gives zero; a bad one throws.
     */
    public static BigDecimal runFormula(DynamicObject activityRow, DynamicObject processActivity) {
        String formula = processActivity.getString("formula");
        if (formula == null || formula.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        Parser p = new Parser(formula, activityRow);
        BigDecimal value = p.sum();
        // sum stops at the first character it cannot use, so leftovers must be rejected here: for
        // "2)3" factor reads 2, ')' is no operator, pos stops at 1 of 3, and this throws instead
        // of quietly returning 2.
        if (p.pos < p.text.length()) {
            throw new IllegalArgumentException("unexpected '" + p.text.charAt(p.pos) + "' in " + formula);
        }
        return value;
    }

    private static final class Parser {
        private final String text;
        private final DynamicObject row;
        private int pos;

        Parser(String text, DynamicObject row) {
            // Only plain spaces are removed; a tab reaches factor and throws as an unexpected
            // character.
            this.text = text.replace(" ", "");
            this.row = row;
        }

        BigDecimal sum() {
            BigDecimal v = product();
            // Terms fold left to right, so "10-3-2" gives (10-3)-2 = 5.
            while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                v = text.charAt(pos++) == '+' ? v.add(product()) : v.subtract(product());
            }
            return v;
        }

        BigDecimal product() {
            BigDecimal v = factor();
            while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
                // Division keeps 10 decimal places rounded half up, so "1/3" gives 0.3333333333
                // instead of the ArithmeticException an endless quotient would raise; dividing by
                // zero still throws.
                v = text.charAt(pos++) == '*' ? v.multiply(factor()) : v.divide(factor(), 10, RoundingMode.HALF_UP);
            }
            return v;
        }

        BigDecimal factor() {
            if (pos >= text.length()) {
                throw new IllegalArgumentException("formula ends too early: " + text);
            }
            char c = text.charAt(pos);
            // A leading minus binds tighter than * and / and may repeat: "-2*3" is (-2)*3 = -6,
            // "--2" is 2.
            if (c == '-') {
                pos++;
                return factor().negate();
            }
            if (c == '(') {
                pos++;
                BigDecimal v = sum();
                if (pos >= text.length() || text.charAt(pos++) != ')') {
                    throw new IllegalArgumentException("missing ')' in " + text);
                }
                return v;
            }
            int start = pos;
            // A word runs over letters, digits, '.' and '_', so "1.5" is one number; a word such
            // as "2a" starts with a digit and makes new BigDecimal throw NumberFormatException.
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '.'
                || text.charAt(pos) == '_')) {
                pos++;
            }
            String word = text.substring(start, pos);
            if (word.isEmpty()) {
                throw new IllegalArgumentException("unexpected '" + c + "' in " + text);
            }
            if (Character.isDigit(word.charAt(0))) {
                return new BigDecimal(word);
            }
            // Only one level up is tried; a row without a parent gives null here and the name is
            // reported as unknown.
            DynamicObject owner = row.containsProperty(word) ? row : (DynamicObject) row.getParent();
            if (owner == null || !owner.containsProperty(word)) {
                throw new IllegalArgumentException("unknown field " + word + " in " + text);
            }
            return owner.getBigDecimal(word);
        }
    }
}
