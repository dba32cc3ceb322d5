// Host platform stand-in: the small expression language of data set operations: fields, 'text',
// numbers, null, true/false, + - * /, = == <> != > >= < <=, [not] in (...), is [not] null,
// not, and, or, parentheses. A select item may end in an alias ("a as b" or "a b"), an order
// item in asc or desc.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.runner.Values;

final class Expr {
    /** A compiled expression, evaluated on the values of one row. */
    interface Node {
        Object eval(Object[] row);
    }

    /** An expression with the name of its column (select) or its direction (order by). */
    static final class Item {
        final Node node;
        final String name;
        final boolean desc;

        Item(Node node, String name, boolean desc) {
            this.node = node;
            this.name = name;
            this.desc = desc;
        }
    }

    private final List<String[]> toks;
    private final RowMeta meta;
    private final String text;
    private int pos;

    private Expr(String text, RowMeta meta) {
        this.text = text;
        this.meta = meta;
        this.toks = tokenize(text);
    }

    static Node compile(String text, RowMeta meta) {
        Expr e = new Expr(text, meta);
        Node n = e.or();
        e.expectEnd();
        return n;
    }

    /** Comma separated select items, each with an optional alias. */
    static List<Item> selectItems(String text, RowMeta meta) {
        Expr e = new Expr(text, meta);
        List<Item> items = new ArrayList<>();
        while (true) {
            int start = e.pos;
            Node n = e.or();
            String name = null;
            if (e.isWord("as")) {
                e.pos++;
                name = e.take("id")[1];
            } else if ("id".equals(e.peek()[0])) {
                name = e.take("id")[1];
            }
            if (name == null) {
                name = e.source(start, e.pos);
            }
            items.add(new Item(n, name, false));
            if (!e.isOp(",")) {
                break;
            }
            e.pos++;
        }
        e.expectEnd();
        return items;
    }

    /** One order by item: an expression, then asc or desc. */
    static Item orderItem(String text, RowMeta meta) {
        Expr e = new Expr(text, meta);
        Node n = e.or();
        boolean desc = false;
        if (e.isWord("desc") || e.isWord("asc")) {
            desc = e.isWord("desc");
            e.pos++;
        }
        e.expectEnd();
        return new Item(n, text.trim(), desc);
    }

    // ---- parsing

    private Node or() {
        Node left = and();
        while (isWord("or")) {
            pos++;
            Node l = left;
            Node r = and();
            left = row -> Values.toBoolean(l.eval(row)) || Values.toBoolean(r.eval(row));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (isWord("and")) {
            pos++;
            Node l = left;
            Node r = not();
            left = row -> Values.toBoolean(l.eval(row)) && Values.toBoolean(r.eval(row));
        }
        return left;
    }

    private Node not() {
        if (isWord("not")) {
            pos++;
            Node n = not();
            return row -> !Values.toBoolean(n.eval(row));
        }
        return comparison();
    }

    private Node comparison() {
        Node left = additive();
        String[] t = peek();
        if ("op".equals(t[0]) && List.of("=", "==", "<>", "!=", ">", ">=", "<", "<=").contains(t[1])) {
            pos++;
            String op = t[1];
            Node right = additive();
            return row -> compare(op, left.eval(row), right.eval(row));
        }
        if (isWord("is")) {
            pos++;
            boolean negate = false;
            if (isWord("not")) {
                pos++;
                negate = true;
            }
            if (!isWord("null")) {
                throw error("null expected");
            }
            pos++;
            boolean neg = negate;
            return row -> (left.eval(row) == null) != neg;
        }
        boolean negate = false;
        if (isWord("not")) {
            pos++;
            negate = true;
            if (!isWord("in")) {
                throw error("in expected");
            }
        }
        if (isWord("in")) {
            pos++;
            take("op", "(");
            List<Node> list = new ArrayList<>();
            list.add(additive());
            while (isOp(",")) {
                pos++;
                list.add(additive());
            }
            take("op", ")");
            boolean neg = negate;
            return row -> {
                Object v = left.eval(row);
                if (v == null) {
                    return false;
                }
                for (Node n : list) {
                    Object x = n.eval(row);
                    if (x != null && Values.same(v, x)) {
                        return !neg;
                    }
                }
                return neg;
            };
        }
        return left;
    }

    private Node additive() {
        Node left = multiplicative();
        while (isOp("+") || isOp("-")) {
            String op = toks.get(pos++)[1];
            Node l = left;
            Node r = multiplicative();
            left = row -> arithmetic(op, l.eval(row), r.eval(row));
        }
        return left;
    }

    private Node multiplicative() {
        Node left = unary();
        while (isOp("*") || isOp("/")) {
            String op = toks.get(pos++)[1];
            Node l = left;
            Node r = unary();
            left = row -> arithmetic(op, l.eval(row), r.eval(row));
        }
        return left;
    }

    private Node unary() {
        if (isOp("-")) {
            pos++;
            Node n = unary();
            return row -> arithmetic("-", 0L, n.eval(row));
        }
        return primary();
    }

    private Node primary() {
        String[] t = peek();
        switch (t[0]) {
            case "str": {
                pos++;
                String s = t[1];
                return row -> s;
            }
            case "num": {
                pos++;
                Object n = t[1].contains(".") ? new BigDecimal(t[1]) : (Object) Long.valueOf(t[1]);
                return row -> n;
            }
            case "op":
                if ("(".equals(t[1])) {
                    pos++;
                    Node n = or();
                    take("op", ")");
                    return n;
                }
                throw error("unexpected " + t[1]);
            case "id": {
                pos++;
                String w = t[1].toLowerCase(Locale.ROOT);
                if ("null".equals(w)) {
                    return row -> null;
                }
                if ("true".equals(w) || "false".equals(w)) {
                    Boolean b = "true".equals(w);
                    return row -> b;
                }
                int i = meta.getFieldIndex(t[1]);
                return row -> row[i];
            }
            default:
                throw error("unexpected end");
        }
    }

    // ---- evaluation

    private static boolean compare(String op, Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        int c = Values.compare(a, b);
        switch (op) {
            case "=":
            case "==":
                return c == 0;
            case "<>":
            case "!=":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            default:
                return c <= 0;
        }
    }

    private static Object arithmetic(String op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (isWhole(a) && isWhole(b) && !"/".equals(op)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            return "+".equals(op) ? x + y : "-".equals(op) ? x - y : x * y;
        }
        BigDecimal x = Values.decimal(a);
        BigDecimal y = Values.decimal(b);
        switch (op) {
            case "+":
                return x.add(y);
            case "-":
                return x.subtract(y);
            case "*":
                return x.multiply(y);
            default:
                return x.divide(y, MathContext.DECIMAL128);
        }
    }

    static boolean isWhole(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    // ---- tokens

    private static List<String[]> tokenize(String s) {
        List<String[]> list = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= s.length()) {
                        throw new IllegalArgumentException("unclosed text in: " + s);
                    }
                    if (s.charAt(i) == '\'') {
                        if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    sb.append(s.charAt(i++));
                }
                list.add(new String[]{"str", sb.toString(), String.valueOf(start), String.valueOf(i)});
            } else if (Character.isDigit(c)) {
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                list.add(new String[]{"num", s.substring(start, i), String.valueOf(start), String.valueOf(i)});
            } else if (Character.isLetter(c) || c == '_') {
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
                    i++;
                }
                list.add(new String[]{"id", s.substring(start, i), String.valueOf(start), String.valueOf(i)});
            } else {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if (List.of(">=", "<=", "<>", "!=", "==").contains(two)) {
                    i += 2;
                } else if ("=<>+-*/(),".indexOf(c) >= 0) {
                    i++;
                } else {
                    throw new IllegalArgumentException("unexpected '" + c + "' in: " + s);
                }
                list.add(new String[]{"op", s.substring(start, i), String.valueOf(start), String.valueOf(i)});
            }
        }
        return list;
    }

    private String[] peek() {
        return pos < toks.size() ? toks.get(pos) : new String[]{"end", "", "", ""};
    }

    private boolean isOp(String op) {
        String[] t = peek();
        return "op".equals(t[0]) && op.equals(t[1]);
    }

    private boolean isWord(String word) {
        String[] t = peek();
        return "id".equals(t[0]) && word.equalsIgnoreCase(t[1]);
    }

    private String[] take(String kind) {
        String[] t = peek();
        if (!kind.equals(t[0])) {
            throw error(kind + " expected");
        }
        pos++;
        return t;
    }

    private void take(String kind, String value) {
        String[] t = peek();
        if (!kind.equals(t[0]) || !value.equals(t[1])) {
            throw error("'" + value + "' expected");
        }
        pos++;
    }

    private void expectEnd() {
        if (pos < toks.size()) {
            throw error("unexpected " + toks.get(pos)[1]);
        }
    }

    private String source(int from, int to) {
        return text.substring(Integer.parseInt(toks.get(from)[2]), Integer.parseInt(toks.get(to - 1)[3])).trim();
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException(what + " in expression: " + text);
    }
}
