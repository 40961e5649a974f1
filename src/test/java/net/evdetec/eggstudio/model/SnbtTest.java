package net.evdetec.eggstudio.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SnbtTest {
    private static void rejects(String message, Runnable action) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, action::run).getMessage());
    }

    // Delimiters inside nested values and quotes are skipped; keys are unquoted on read and
    // quoted on write only when they are not bare; a repeated key keeps its last value.
    @Test
    void readsAndWritesNestedCompoundsAndLists() {
        Map<String, String> fields = Snbt.readCompound(
                "{ a : {b:[1,{c:'x,y}'}]} , \"k:\\\"e\":\"v]\", a2:1b, a2:2b }");
        assertEquals(Map.of("a", "{b:[1,{c:'x,y}'}]}", "k:\"e", "\"v]\"", "a2", "2b"), fields);
        assertEquals("{a:{b:[1,{c:'x,y}'}]},\"k:\\\"e\":\"v]\",a2:2b}", Snbt.compound(fields));
        assertEquals(List.of("1", "[2,3]", "'a,b'"), Snbt.readList("[1, [2,3], 'a,b',]"));
        assertEquals(List.of(), Snbt.readList("[ ]"));
        rejects("Unexpected comma", () -> Snbt.readList("[1,,2]"));
        rejects("Expected a tag name and value", () -> Snbt.readCompound("{:1}"));
        rejects("Expected one SNBT value", () -> Snbt.list(List.of("1,2")));
    }

    // Escapes written by quote come back through unquote, along with SNBT's other escape forms.
    @Test
    void quotesAndUnquotesEscapes() {
        String text = "a\"b\\c\n\t\u0001é";
        assertEquals(text, Snbt.unquote(Snbt.quote(text)));
        assertEquals("A\u00e9\uD83D\uDE00x '", Snbt.unquote("'\\x41\\u00e9\\U0001F600\\N{LATIN SMALL LETTER X}\\s\\''"));
        assertEquals("bare", Snbt.unquote(" bare "));
        rejects("Unclosed quoted text", () -> Snbt.unquote("\"a\"b"));
        rejects("Unclosed quoted text", () -> Snbt.unquote("\"a\\"));
        rejects("Unknown escape: \\q", () -> Snbt.unquote("\"\\q\""));
        rejects("Incomplete Unicode escape", () -> Snbt.unquote("\"\\u00"));
    }

    // The scanner rejects brackets that do not match, values left open and nesting past 64.
    @Test
    void rejectsMismatchedUnclosedAndTooDeepBrackets() {
        rejects("Mismatched SNBT bracket", () -> Snbt.readCompound("{a:[1},b:2}"));
        rejects("Mismatched SNBT bracket", () -> Snbt.readCompound("{a:1}{b:2}"));
        rejects("Unclosed SNBT value", () -> Snbt.readCompound("{a:'x}"));
        rejects("Expected {...}", () -> Snbt.readCompound("[a:1]"));
        Snbt.singleValue("[".repeat(64) + "]".repeat(64));
        rejects("SNBT is nested too deeply", () -> Snbt.singleValue("[".repeat(65) + "]".repeat(65)));
    }

    // Component lists use name=value entries and bare !name removal markers, with ids namespaced.
    @Test
    void componentsKeepRemovalMarkers() {
        Map<String, String> read = Snbt.readComponents("[Custom_Name='a=b', !Food ,mod:x={y:[1]}]");
        assertEquals(new LinkedHashMap<>(Map.of("minecraft:custom_name", "'a=b'", "!minecraft:food", "",
                "mod:x", "{y:[1]}")), read);
        assertEquals("[minecraft:custom_name='a=b',!minecraft:food,mod:x={y:[1]}]", Snbt.components(read));
        rejects("Invalid ID: !food", () -> Snbt.readComponents("[!food=1]"));
        rejects("Expected a component name and value", () -> Snbt.readComponents("[=1]"));
        rejects("Expected a component name and value", () -> Snbt.readComponents("[food]"));
    }

    // Numbers drop one type suffix and underscores; flags read true/false, 1b/0b and 1/0 in any case.
    @Test
    void readsNumbersAndFlags() {
        assertEquals(1000.5, Snbt.number("1_000.5f"));
        assertEquals(3, Snbt.integer(" 3b "));
        assertThrows(NumberFormatException.class, () -> Snbt.integer("3f"));
        rejects("Expected a finite number", () -> Snbt.decimal(Double.NaN));
        Map<String, String> flags = new LinkedHashMap<>(Map.of("a", "1B", "b", "False", "c", "maybe"));
        assertEquals(true, Snbt.flag(flags, "a"));
        assertEquals(false, Snbt.flag(flags, "b"));
        assertNull(Snbt.flag(flags, "c"));
        Snbt.flag(flags, "a", null);
        Snbt.flag(flags, "d", true);
        assertEquals(Map.of("b", "False", "c", "maybe", "d", "true"), flags);
    }
}
