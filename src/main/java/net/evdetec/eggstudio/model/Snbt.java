/*
 * Parses and formats SNBT-style text held as strings. Compounds, lists and bracketed component
 * maps are read by removing their outer brackets, splitting on top-level commas, and splitting
 * each entry at a top-level ':' or '='. The private topLevel scanner drives all of this: it tracks
 * quote state and a bracket stack so that delimiters inside nested values or quoted strings are
 * skipped, and it rejects mismatched or overly deep brackets. Values stay as raw text and are only
 * checked to be a single value, and the writers rebuild text from maps and lists. Small helpers
 * convert numbers and booleans and normalize resource IDs.
 */
package net.evdetec.eggstudio.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Pattern;

/** Reads and writes SNBT values. */
public final class Snbt {
    /**
     * Allows an optional lowercase namespace ending in ':' followed by a path; only the path may
     * contain '/'.
     */
    private static final Pattern ID = Pattern.compile("(?:[a-z0-9_.-]+:)?[a-z0-9_/.-]+");
    /**
     * Keys matching this are written unquoted by compound; any other key goes through quote.
     */
    private static final Pattern BARE_KEY = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_.+-]*");
    /**
     * Upper bound on open brackets tracked by topLevel; going past it throws instead of scanning
     * on.
     */
    private static final int MAX_NESTING = 64;

    private Snbt() {
    }

    /**
     * Strips and lowercases before matching, so " Stone " becomes "minecraft:stone", while an
     * already namespaced ID such as "mod:egg" is returned unchanged.
     */
    public static String resourceId(String value) {
        String id = value.strip().toLowerCase(Locale.ROOT);
        if (!ID.matcher(id).matches()) throw new IllegalArgumentException("Invalid ID: " + value);
        return id.contains(":") ? id : "minecraft:" + id;
    }

    public static String quote(String value) {
        StringBuilder text = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            char next = value.charAt(i);
            switch (next) {
                case '\\', '"' -> text.append('\\').append(next);
                case '\n' -> text.append("\\n");
                case '\r' -> text.append("\\r");
                case '\t' -> text.append("\\t");
                default -> {
                    if (Character.isISOControl(next)) text.append("\\u").append("%04x".formatted((int) next));
                    else text.append(next);
                }
            }
        }
        return text.append('"').toString();
    }

    /** Removes SNBT quotes and resolves escape sequences. */
    public static String unquote(String value) {
        String text = value.strip();
        // Text that does not start with a quote is returned stripped but otherwise unchanged, so
        // bare keys pass through.
        if (text.isEmpty() || !isQuote(text.charAt(0))) return text;

        StringBuilder plain = new StringBuilder();
        char quote = text.charAt(0);
        for (int i = 1; i < text.length(); i++) {
            char next = text.charAt(i);
            if (next == quote) {
                // The closing quote must be the final character, so input like "a"b throws instead
                // of dropping the tail.
                if (i != text.length() - 1) {
                    throw new IllegalArgumentException("Unclosed quoted text");
                }
                return plain.toString();
            }
            if (next != '\\') {
                plain.append(next);
                continue;
            }
            // A backslash at the very end has nothing to escape and is reported as unclosed text.
            if (++i >= text.length()) {
                throw new IllegalArgumentException("Unclosed quoted text");
            }
            char escape = text.charAt(i);
            switch (escape) {
                case '\\', '"', '\'' -> plain.append(escape);
                case 'b' -> plain.append('\b');
                case 'f' -> plain.append('\f');
                case 'n' -> plain.append('\n');
                case 'r' -> plain.append('\r');
                case 's' -> plain.append(' ');
                case 't' -> plain.append('\t');
                case 'x', 'u', 'U' -> {
                    // x, u and U take 2, 4 and 8 hex digits, so \x41 appends 'A'. The check only
                    // ensures the digits fit inside the text; a missing closing quote is caught
                    // after the loop.
                    int digits = escape == 'x' ? 2 : escape == 'u' ? 4 : 8;
                    if (i + digits >= text.length()) {
                        throw new IllegalArgumentException("Incomplete Unicode escape");
                    }
                    // parseUnsignedInt throws NumberFormatException on non-hex digits, and
                    // appendCodePoint rejects values outside the Unicode range.
                    plain.appendCodePoint(Integer.parseUnsignedInt(text.substring(i + 1, i + 1 + digits), 16));
                    i += digits;
                }
                case 'N' -> {
                    // Handles \N{NAME}: the name between the braces is resolved with
                    // Character.codePointOf, which throws for unknown names, and i jumps to the
                    // '}' so scanning resumes after it.
                    int end = text.indexOf('}', i + 2);
                    if (i + 1 >= text.length() || text.charAt(i + 1) != '{' || end < 0) {
                        throw new IllegalArgumentException("Incomplete Unicode name escape");
                    }
                    plain.appendCodePoint(Character.codePointOf(text.substring(i + 2, end)));
                    i = end;
                }
                default -> throw new IllegalArgumentException("Unknown escape: \\" + escape);
            }
        }
        throw new IllegalArgumentException("Unclosed quoted text");
    }

    /**
     * Keys may be quoted and are unquoted here; values stay raw SNBT text. A repeated key keeps
     * its first position but its last value, as LinkedHashMap.put does. A delimiter at index 0 or
     * missing rejects both ":1" and entries with no colon.
     */
    public static Map<String, String> readCompound(String input) {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        for (String entry : split(body(input, '{', '}'))) {
            int delimiter = topLevel(entry, ':');
            if (delimiter <= 0) throw new IllegalArgumentException("Expected a tag name and value");
            String key = unquote(entry.substring(0, delimiter));
            fields.put(key, singleValue(entry.substring(delimiter + 1)));
        }
        return fields;
    }

    /**
     * Every value passes singleValue, so a value with a top-level comma throws instead of silently
     * producing extra entries.
     */
    public static String compound(Map<String, String> fields) {
        StringJoiner result = new StringJoiner(",", "{", "}");
        fields.forEach((key, value) -> result.add((BARE_KEY.matcher(key).matches() ? key : quote(key))
                + ":" + singleValue(value)));
        return result.toString();
    }

    /**
     * Elements are returned as raw text; "[]" yields an empty list because split drops the empty
     * body.
     */
    public static List<String> readList(String input) {
        return split(body(input, '[', ']'));
    }

    public static String list(List<String> values) {
        StringJoiner result = new StringJoiner(",", "[", "]");
        values.forEach(value -> result.add(singleValue(value)));
        return result.toString();
    }

    /**
     * Rejects blank text and any top-level comma, so "[1,2]" passes and "1,2" fails; because
     * topLevel also throws on unbalanced brackets or quotes, this doubles as a balance check.
     */
    public static String singleValue(String input) {
        String result = input.strip();
        if (result.isEmpty() || topLevel(result, ',') >= 0) {
            throw new IllegalArgumentException("Expected one SNBT value");
        }
        return result;
    }

    /**
     * Drops one trailing type-suffix letter and all underscores before parsing, so "1_000.5f"
     * gives 1000.5.
     */
    static double number(String value) {
        return Double.parseDouble(value.strip()
                .replaceFirst("(?i)[bdfils]$", "")
                .replace("_", ""));
    }

    /**
     * NaN and infinities throw; other values use Double.toString, which can produce exponent form
     * such as "1.0E10".
     */
    static String decimal(double value) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Expected a finite number");
        return Double.toString(value);
    }

    /**
     * Like number but without the d and f suffixes, so "3b" gives 3 while "3f" or "3.0" throws
     * NumberFormatException.
     */
    static int integer(String value) {
        return Integer.parseInt(value.strip()
                .replaceFirst("(?i)[bils]$", "")
                .replace("_", ""));
    }

    /**
     * Matching ignores case, so "TRUE" and "1B" count; a missing key and an unrecognized value
     * both return null and cannot be told apart.
     */
    public static Boolean flag(Map<String, String> fields, String key) {
        String value = fields.get(key);
        return value == null ? null : switch (value.toLowerCase(Locale.ROOT)) {
            case "true", "1b", "1" -> true;
            case "false", "0b", "0" -> false;
            default -> null;
        };
    }

    /**
     * Null removes the key so a later read returns null; otherwise the literal "true" or "false"
     * is stored.
     */
    static void flag(Map<String, String> fields, String key, Boolean value) {
        if (value == null) fields.remove(key);
        else fields.put(key, value ? "true" : "false");
    }

    static Map<String, String> readComponents(String input) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        for (String entry : split(body(input, '[', ']'))) {
            int delimiter = topLevel(entry, '=');
            // "!id" without '=' is a removal marker stored with an empty value and a normalized
            // ID, so "!foo" becomes "!minecraft:foo"; an '!' entry that has '=' goes to the
            // name=value branch, where resourceId rejects the '!'.
            if (entry.startsWith("!") && delimiter < 0) values.put("!" + resourceId(entry.substring(1)), "");
            else if (delimiter < 1) throw new IllegalArgumentException("Expected a component name and value");
            else values.put(resourceId(entry.substring(0, delimiter)), singleValue(entry.substring(delimiter + 1)));
        }
        return values;
    }

    /**
     * Keys starting with '!' are written without a value, so whatever value they map to is
     * ignored.
     */
    public static String components(Map<String, String> fields) {
        StringJoiner result = new StringJoiner(",", "[", "]");
        for (var entry : fields.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("!")) result.add("!" + resourceId(key.substring(1)));
            else result.add(resourceId(key) + "=" + singleValue(entry.getValue()));
        }
        return result.toString();
    }

    static int topLevel(String text, char delimiter) {
        return topLevel(text, delimiter, 0);
    }

    /**
     * Returns the first index at or after start where the delimiter sits outside quotes and
     * brackets, or -1. Openers push the closer they expect and each closer must match the popped
     * one. Inside quotes a backslash skips the next character, so an escaped quote does not end
     * the string.
     */
    private static int topLevel(String text, char delimiter, int start) {
        ArrayDeque<Character> brackets = new ArrayDeque<>();
        char quote = 0;
        for (int i = start; i < text.length(); i++) {
            char current = text.charAt(i);
            if (quote != 0) {
                if (current == '\\') i++;
                else if (current == quote) quote = 0;
                continue;
            }
            if (isQuote(current)) quote = current;
            else if (brackets.isEmpty() && current == delimiter) return i;
            else switch (current) {
                case '{' -> brackets.push('}');
                case '[' -> brackets.push(']');
                case '(' -> brackets.push(')');
                case '}', ']', ')' -> {
                    if (brackets.isEmpty() || brackets.pop() != current) {
                        throw new IllegalArgumentException("Mismatched SNBT bracket");
                    }
                }
                default -> {
                }
            }
            if (brackets.size() > MAX_NESTING) throw new IllegalArgumentException("SNBT is nested too deeply");
        }
        // Reached only when no delimiter was found, so the text after a found delimiter is checked
        // by the caller's later scans, not by this call.
        if (!brackets.isEmpty() || quote != 0) throw new IllegalArgumentException("Unclosed SNBT value");
        return -1;
    }

    /**
     * A trailing comma as in "a," leaves an empty tail that is dropped, but an empty entry as in
     * ",a" or "a,,b" throws.
     */
    private static List<String> split(String content) {
        ArrayList<String> entries = new ArrayList<>();
        String text = content.strip();
        for (int start = 0; start < text.length(); ) {
            int comma = topLevel(text, ',', start);
            if (comma < 0) {
                String end = text.substring(start).strip();
                if (!end.isEmpty()) entries.add(end);
                break;
            }
            String entry = text.substring(start, comma).strip();
            if (entry.isEmpty()) throw new IllegalArgumentException("Unexpected comma");
            entries.add(entry);
            start = comma + 1;
        }
        return entries;
    }

    /**
     * Only checks the first and last characters, so "{a}{b}" yields "a}{b", which topLevel then
     * rejects as a mismatched bracket.
     */
    private static String body(String value, char open, char closed) {
        String text = value.strip();
        if (text.length() < 2 || text.charAt(0) != open || text.charAt(text.length() - 1) != closed) {
            throw new IllegalArgumentException("Expected " + open + "..." + closed);
        }
        return text.substring(1, text.length() - 1);
    }

    private static boolean isQuote(char value) {
        return value == '"' || value == '\'';
    }
}
