/*
 * Stand-in for the publisher's app server (not the real service): serves the app's configuration, issue
 * listing, downloads, ... from the data folder. This file: the tiny JSON reader/writer it uses.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON reader and writer. Parses into {@link LinkedHashMap} (key order kept), {@link ArrayList},
 * {@link String}, {@link Long} or {@link Double}, {@link Boolean} and {@code null}; writes the same types
 * (plus any other {@link Number}) back as compact JSON.
 */
public final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** Parses one JSON value; anything but whitespace after it is an error. */
    public static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        p.ws();
        if (p.i != p.s.length()) {
            throw p.error("trailing characters");
        }
        return v;
    }

    /** Writes a value (Map, List, String, Number, Boolean, null) as compact JSON. */
    public static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private Object value() {
        ws();
        char c = i < s.length() ? s.charAt(i) : '\0';
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            if (!close('{', '}')) {
                do {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                } while (separator('}'));
            }
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            if (!close('[', ']')) {
                do {
                    l.add(value());
                } while (separator(']'));
            }
            return l;
        }
        if (c == '"') {
            return string();
        }
        if (c == '-' || (c >= '0' && c <= '9')) {
            return number();
        }
        for (Object lit : new Object[] {Boolean.TRUE, Boolean.FALSE, null}) {
            String word = String.valueOf(lit);
            if (s.startsWith(word, i)) {
                i += word.length();
                return lit;
            }
        }
        throw error("unexpected input");
    }

    /** Consumes the opening bracket; true (and consumes it) if the closing one follows at once. */
    private boolean close(char open, char closing) {
        expect(open);
        ws();
        if (i < s.length() && s.charAt(i) == closing) {
            i++;
            return true;
        }
        return false;
    }

    /** After an element: true on ',', false on the closing bracket, error otherwise. */
    private boolean separator(char closing) {
        ws();
        char c = next();
        if (c == ',' || c == closing) {
            return c == ',';
        }
        throw error("expected ',' or '" + closing + "'");
    }

    private String string() {
        expect('"');
        StringBuilder sb = new StringBuilder();
        for (char c = next(); c != '"'; c = next()) {
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = next();
            int simple = "\"\\/bfnrt".indexOf(e);
            if (simple >= 0) {
                sb.append("\"\\/\b\f\n\r\t".charAt(simple));
            } else if (e == 'u' && i + 4 <= s.length()) {
                sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                i += 4;
            } else {
                throw error("bad escape");
            }
        }
        return sb.toString();
    }

    private Number number() {
        int start = i;
        while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) {
            i++;
        }
        String n = s.substring(start, i);
        try {
            boolean dbl = n.indexOf('.') >= 0 || n.indexOf('e') >= 0 || n.indexOf('E') >= 0;
            return dbl ? (Number) Double.valueOf(n) : (Number) Long.valueOf(n);
        } catch (NumberFormatException e) {
            throw error("bad number " + n);
        }
    }

    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
    }

    private char next() {
        if (i >= s.length()) {
            throw error("unexpected end");
        }
        return s.charAt(i++);
    }

    private void expect(char c) {
        if (next() != c) {
            throw error("expected '" + c + "'");
        }
    }

    private IllegalArgumentException error(String msg) {
        return new IllegalArgumentException("JSON: " + msg + " at " + i);
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String) {
            quote(sb, (String) v);
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            sb.append(Double.isFinite(d) ? String.valueOf(d) : "null");
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof Iterable) {
            sb.append('[');
            String sep = "";
            for (Object o : (Iterable<?>) v) {
                sb.append(sep);
                write(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else {
            quote(sb, v.toString());
        }
    }

    private static void quote(StringBuilder sb, String str) {
        sb.append('"');
        for (char c : str.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }
}
