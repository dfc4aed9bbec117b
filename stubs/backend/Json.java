/*
 * Part of the stand-in for the app's backend server (which can't be had): a minimal JSON reader and
 * writer, so the server needs nothing beyond the JDK and Java-WebSocket. Objects are read into
 * LinkedHashMaps, arrays into Lists, numbers into Long or Double.
 */
package backend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

    private final String s;
    private int i;

    private Json(String aText) {
        s = aText == null ? "" : aText;
    }

    /** Parses one JSON value; throws IllegalArgumentException on malformed text. */
    static Object parse(String aText) {
        Json lReader = new Json(aText);
        try {
            Object lValue = lReader.value();
            if (lReader.skip() != lReader.s.length()) {
                throw new IllegalArgumentException("Trailing text at " + lReader.i);
            }
            return lValue;
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Unexpected end of JSON");
        }
    }

    static String write(Object aValue) {
        StringBuilder lOut = new StringBuilder();
        write(lOut, aValue);
        return lOut.toString();
    }

    private int skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    private Object value() {
        char c = s.charAt(skip());
        if (c == '{' || c == '[') {
            Map<String, Object> lObject = new LinkedHashMap<>();
            List<Object> lArray = new ArrayList<>();
            char lEnd = c == '{' ? '}' : ']';
            i++;
            if (s.charAt(skip()) == lEnd) {
                i++;
            } else {
                do {
                    if (c == '{') {
                        skip();
                        String lKey = string();
                        skip();
                        expect(':');
                        lObject.put(lKey, value());
                    } else {
                        lArray.add(value());
                    }
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != lEnd) {
                    throw new IllegalArgumentException("Expected " + lEnd + " at " + (i - 1));
                }
            }
            return c == '{' ? lObject : lArray;
        }
        if (c == '"') {
            return string();
        }
        for (Object lWord : new Object[]{true, false, null}) {
            if (s.startsWith(String.valueOf(lWord), i)) {
                i += String.valueOf(lWord).length();
                return lWord;
            }
        }
        int lStart = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
            i++;
        }
        String lNumber = s.substring(lStart, i);
        try {
            return Long.parseLong(lNumber);
        } catch (NumberFormatException e) {
            return Double.parseDouble(lNumber);
        }
    }

    private void expect(char aChar) {
        if (s.charAt(i++) != aChar) {
            throw new IllegalArgumentException("Expected " + aChar + " at " + (i - 1));
        }
    }

    private String string() {
        expect('"');
        StringBuilder lOut = new StringBuilder();
        for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
            if (c != '\\') {
                lOut.append(c);
                continue;
            }
            c = s.charAt(i++);
            int lEscape = "nrtbf".indexOf(c);
            if (lEscape >= 0) {
                lOut.append("\n\r\t\b\f".charAt(lEscape));
            } else if (c == 'u') {
                lOut.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                i += 4;
            } else {
                lOut.append(c);
            }
        }
        return lOut.toString();
    }

    private static void write(StringBuilder aOut, Object aValue) {
        if (aValue instanceof String) {
            quote(aOut, (String) aValue);
        } else if (aValue == null || aValue instanceof Number || aValue instanceof Boolean) {
            aOut.append(aValue);
        } else if (aValue instanceof Map) {
            String lSeparator = "";
            aOut.append('{');
            for (Map.Entry<?, ?> lEntry : ((Map<?, ?>) aValue).entrySet()) {
                quote(aOut.append(lSeparator), String.valueOf(lEntry.getKey()));
                write(aOut.append(':'), lEntry.getValue());
                lSeparator = ",";
            }
            aOut.append('}');
        } else if (aValue instanceof Collection) {
            String lSeparator = "";
            aOut.append('[');
            for (Object lItem : (Collection<?>) aValue) {
                write(aOut.append(lSeparator), lItem);
                lSeparator = ",";
            }
            aOut.append(']');
        } else {
            quote(aOut, aValue.toString());
        }
    }

    private static void quote(StringBuilder aOut, String aText) {
        aOut.append('"');
        for (char c : aText.toCharArray()) {
            if (c == '"' || c == '\\') {
                aOut.append('\\').append(c);
            } else if (c < 0x20) {
                aOut.append(String.format("\\u%04x", (int) c));
            } else {
                aOut.append(c);
            }
        }
        aOut.append('"');
    }
}
