/*
 * Stand-in for the game's SNBT reader: compounds, lists, typed arrays ([B;…], [I;…], [L;…]),
 * quoted strings with escapes, bare words, true/false as bytes, and numbers with the b, s, l, f
 * and d suffixes. Anything left over after the value is a syntax error.
 */
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class TagParser<T> {
    private static final int MAX_DEPTH = 512;
    private final DynamicOps<T> ops;
    private String text;
    private int at;

    private TagParser(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public static <T> TagParser<T> create(DynamicOps<T> ops) {
        return new TagParser<>(ops);
    }

    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        if (!(create(NbtOps.INSTANCE).parseFully(text) instanceof CompoundTag compound)) {
            throw new CommandSyntaxException("Expected a compound");
        }
        return compound;
    }

    @SuppressWarnings("unchecked")
    public synchronized T parseFully(String input) throws CommandSyntaxException {
        // Only NbtOps.INSTANCE is accepted here, while the game's parser builds values through
        // whatever DynamicOps it was created with.
        if (ops != NbtOps.INSTANCE) throw new CommandSyntaxException("Unsupported data format");
        text = input;
        at = 0;
        Tag value = value(0);
        skip();
        if (at < text.length()) fail("Unexpected trailing data");
        return (T) value;
    }

    private Tag value(int depth) throws CommandSyntaxException {
        if (depth > MAX_DEPTH) fail("Too deeply nested");
        skip();
        if (at >= text.length()) fail("Expected a value");
        char c = text.charAt(at);
        if (c == '{') return compound(depth);
        if (c == '[') return list(depth);
        if (c == '"' || c == '\'') return new StringTag(quoted());
        return scalar(word());
    }

    private CompoundTag compound(int depth) throws CommandSyntaxException {
        at++;
        Map<String, Tag> values = new LinkedHashMap<>();
        skip();
        while (peek() != '}') {
            skip();
            String key = peek() == '"' || peek() == '\'' ? quoted() : word();
            if (key.isEmpty()) fail("Expected a key");
            expect(':');
            values.put(key, value(depth + 1));
            if (!separator('}')) break;
        }
        expect('}');
        return new CompoundTag(values);
    }

    private ListTag list(int depth) throws CommandSyntaxException {
        at++;
        char arrayType = 0;
        if (at + 1 < text.length() && text.charAt(at + 1) == ';' && "BIL".indexOf(text.charAt(at)) >= 0) {
            arrayType = text.charAt(at);
            at += 2;
        }
        List<Tag> values = new ArrayList<>();
        skip();
        while (peek() != ']') {
            Tag value = value(depth + 1);
            if (arrayType != 0 && !(value instanceof NumericTag)) fail("Arrays hold numbers only");
            values.add(value);
            if (!separator(']')) break;
        }
        expect(']');
        return new ListTag(values, arrayType);
    }

    /** Consumes a comma, returning false when the closer comes next instead. */
    private boolean separator(char closer) throws CommandSyntaxException {
        skip();
        if (peek() == ',') {
            at++;
            skip();
            return true;
        }
        if (peek() != closer) fail("Expected ',' or '" + closer + "'");
        return false;
    }

    private String quoted() throws CommandSyntaxException {
        char quote = text.charAt(at++);
        StringBuilder value = new StringBuilder();
        while (at < text.length()) {
            char c = text.charAt(at++);
            if (c == quote) return value.toString();
            if (c != '\\') {
                value.append(c);
                continue;
            }
            if (at >= text.length()) break;
            char escape = text.charAt(at++);
            // Only these escapes are read here, while the game's SNBT reader also takes \x, \U and
            // named \N{...} escapes.
            switch (escape) {
                case 'n' -> value.append('\n');
                case 't' -> value.append('\t');
                case 'r' -> value.append('\r');
                case 'b' -> value.append('\b');
                case 'f' -> value.append('\f');
                case 's' -> value.append(' ');
                case 'u' -> {
                    if (at + 4 > text.length()) fail("Incomplete escape");
                    try {
                        value.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    } catch (NumberFormatException invalid) {
                        fail("Invalid escape");
                    }
                    at += 4;
                }
                case '\\', '"', '\'' -> value.append(escape);
                default -> fail("Invalid escape \\" + escape);
            }
        }
        fail("Unclosed quoted string");
        return null;
    }

    private String word() {
        skip();
        int start = at;
        while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || "._+-".indexOf(text.charAt(at)) >= 0)) at++;
        return text.substring(start, at);
    }

    private Tag scalar(String word) throws CommandSyntaxException {
        if (word.isEmpty()) fail("Expected a value");
        String lower = word.toLowerCase(Locale.ROOT);
        if (lower.equals("true") || lower.equals("false")) return new NumericTag((byte) (lower.equals("true") ? 1 : 0), 'b');
        String digits = word.replace("_", "");
        char suffix = Character.toLowerCase(digits.charAt(digits.length() - 1));
        String number = "bslfd".indexOf(suffix) >= 0 ? digits.substring(0, digits.length() - 1) : digits;
        try {
            // Only decimal integers are read here, while the game's parser also takes hexadecimal
            // and binary forms and signed or unsigned suffixes such as ub.
            if (number.matches("[-+]?[0-9]+")) {
                return switch (suffix) {
                    case 'b' -> new NumericTag(Byte.parseByte(number), 'b');
                    case 's' -> new NumericTag(Short.parseShort(number), 's');
                    case 'l' -> new NumericTag(Long.parseLong(number), 'l');
                    case 'f' -> new NumericTag(Float.parseFloat(number), 'f');
                    case 'd' -> new NumericTag(Double.parseDouble(number), 'd');
                    default -> new NumericTag(Integer.parseInt(number), 'i');
                };
            }
            if (number.matches("[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?")) {
                return suffix == 'f' ? new NumericTag(Float.parseFloat(number), 'f') : new NumericTag(Double.parseDouble(number), 'd');
            }
        } catch (NumberFormatException outOfRange) {
            fail("Number out of range: " + word);
        }
        return new StringTag(word);
    }

    private void expect(char c) throws CommandSyntaxException {
        skip();
        if (peek() != c) fail("Expected '" + c + "'");
        at++;
    }

    private char peek() {
        return at < text.length() ? text.charAt(at) : 0;
    }

    private void skip() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    private void fail(String message) throws CommandSyntaxException {
        throw new CommandSyntaxException(message + " at position " + at + ": " + text);
    }
}
