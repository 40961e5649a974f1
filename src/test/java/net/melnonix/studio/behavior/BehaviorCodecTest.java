/*
 * Checks how BehaviorCodec and MobBehaviorCodec turn behavior programs, item documents and mob
 * bindings into JSON and back. Each test first round-trips a good value and then feeds in one
 * broken input at a time. A failure must be an IllegalArgumentException whose message is exactly
 * the one given, so a changed user-facing message breaks these tests. The program and block
 * builders are shared with BehaviorCatalogTest.
 */
package net.melnonix.studio.behavior;

import static net.melnonix.studio.behavior.BehaviorCatalogTest.block;
import static net.melnonix.studio.behavior.BehaviorCatalogTest.program;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class BehaviorCodecTest {
    /**
     * PROGRAM is one right_click rule holding one broadcast block. JSON is its exact encoding,
     * including key order and the default counters and flags. Most rejection cases are made by
     * editing JSON with String.replace.
     */
    private static final BehaviorProgram PROGRAM = program("right_click", block("broadcast", "text", "hi"));
    private static final String JSON = "{\"uses\":0,\"cooldownTicks\":0,\"showUses\":true,\"consumeClick\":true,"
            + "\"rules\":[{\"trigger\":\"right_click\",\"blocks\":[{\"id\":\"broadcast\",\"args\":{\"text\":\"hi\"}}]}]}";

    /**
     * Passes only if the action throws IllegalArgumentException with exactly this message. Any
     * other exception type, or a normal return, fails the test.
     */
    private static void rejects(String message, Runnable action) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, action::run).getMessage());
    }

    // Programs are strict JSON with exact keys and types; decoding validates, and both ways are
    // capped at 18000 bytes.
    @Test
    void programsNeedExactKeysTypesAndSize() {
        assertEquals(JSON, BehaviorCodec.encode(PROGRAM));
        assertEquals(PROGRAM, BehaviorCodec.decode(JSON));
        // Adds an unknown key "x" in front of "uses". An extra key fails the same way as a missing
        // one.
        rejects("Invalid behavior fields", () -> BehaviorCodec.decode(JSON.replace("{\"uses\"", "{\"x\":1,\"uses\"")));
        rejects("Invalid behavior fields", () -> BehaviorCodec.decode(JSON.replace("\"uses\":0,", "")));
        // 1.0 is refused even though its value is whole, so the number's written form is checked,
        // not just its value.
        rejects("Expected a whole number", () -> BehaviorCodec.decode(JSON.replace("\"uses\":0", "\"uses\":1.0")));
        // String.replace changes every match, so both showUses and consumeClick become the string
        // "true".
        rejects("Expected a checkbox value", () -> BehaviorCodec.decode(JSON.replace("true", "\"true\"")));
        rejects("Expected text", () -> BehaviorCodec.decode(JSON.replace("\"hi\"", "5")));
        rejects("Invalid block fields", () -> BehaviorCodec.decode(JSON.replace("\"hi\"}", "\"hi\",\"a\":\"b\"}")));
        rejects("Unknown behavior block", () -> BehaviorCodec.decode(JSON.replace("broadcast", "fly")));
        // 1000 is one past the top of the allowed range.
        rejects("Uses: 0–999", () -> BehaviorCodec.decode(JSON.replace("\"uses\":0", "\"uses\":1000")));
        // An unquoted key makes the input invalid JSON, which gives the generic message rather
        // than a field error.
        rejects("Invalid behavior program", () -> BehaviorCodec.decode(JSON.replace("\"uses\"", "uses")));
        rejects("Behavior program is empty", () -> BehaviorCodec.decode(null));
        // 18001 spaces give the size message, not a parse error, so length is checked before the
        // text is parsed.
        rejects("Behavior program is too large", () -> BehaviorCodec.decode(" ".repeat(18001)));
        String rule = "{\"trigger\":\"sneak\",\"blocks\":[{\"id\":\"broadcast\",\"args\":{}}]}";
        // The regex matches from the first "[{" to the final "}]}", so it replaces the whole rules
        // array with 11 sneak rules. 11 is rejected as too many chains.
        rejects("Too many event chains", () -> BehaviorCodec.decode(JSON.replaceFirst("\\[\\{.*\\}\\]\\}$",
                "[" + String.join(",", Collections.nCopies(11, rule)) + "]}")));
        // 10 rules of 16 blocks each make 160 blocks. Their texts add up to 16000 "é" characters,
        // which is 32000 bytes in UTF-8, so encoding fails on size.
        rejects("Behavior program is too large", () -> BehaviorCodec.encode(new BehaviorProgram(0, 0, true, true,
                Collections.nCopies(10, new BehaviorProgram.Rule("sneak",
                        Collections.nCopies(16, block("broadcast", "text", "é".repeat(100))))))));
    }

    // An item document carries a non-blank expression and an item program.
    @Test
    void itemDocumentsNeedAnExpressionAndAnItemProgram() {
        // Encodes and decodes back to an equal ItemDocument record, so the expression and the
        // program survive the round trip.
        BehaviorCodec.ItemDocument document = BehaviorCodec.decodeItem(BehaviorCodec.encodeItem("stone", PROGRAM));
        assertEquals(new BehaviorCodec.ItemDocument("stone", PROGRAM), document);
        // A whitespace-only expression counts as empty.
        rejects("Item is empty", () -> BehaviorCodec.encodeItem(" ", PROGRAM));
        rejects("Item is empty", () -> BehaviorCodec.decodeItem("{\"expression\":\"\",\"behavior\":" + JSON + "}"));
        // A document with no "behavior" key gives the same fields message as a bad program.
        rejects("Invalid behavior fields", () -> BehaviorCodec.decodeItem("{\"expression\":\"stone\"}"));
        rejects("AI and phases require a mob behavior",
                () -> BehaviorCodec.encodeItem("stone", program("mob_ai", block("mob_ai_settings"))));
        rejects("AI and phases require a mob behavior", () -> BehaviorCodec.decodeItem("{\"expression\":\"stone\","
                + "\"behavior\":" + JSON.replace("right_click", "mob_phase_start").replace("broadcast", "phase_set_health")
                        .replace("{\"text\":\"hi\"}", "{}") + "}"));
    }

    // Bindings: at most 64, each at a distinct valid path and slot, with item programs off the
    // mob slot; the same checks apply when encoding and decoding.
    @Test
    void mobBindingsCheckCountLocationsAndPrograms() {
        ArrayList<MobBehaviorCodec.Binding> many = new ArrayList<>();
        // Builds 64 bindings at paths "0/9999" to "63/9999", which shows that 9999 is accepted as
        // a path part. They must round-trip to an equal list.
        for (int i = 0; i < 64; i++) many.add(new MobBehaviorCodec.Binding(i + "/9999", "entity", BehaviorProgram.EMPTY));
        assertEquals(many, MobBehaviorCodec.decodeBindings(MobBehaviorCodec.encodeBindings(many)));
        // A 65th binding is added with a path and slot that would otherwise be valid, so only the
        // count can cause the rejection.
        many.add(new MobBehaviorCodec.Binding("", "entity", BehaviorProgram.EMPTY));
        rejects("Too many mob behaviors", () -> MobBehaviorCodec.encodeBindings(many));

        // These five paths are each rejected: a leading zero, an empty part, 10000, a leading
        // slash, and 17 parts.
        for (String path : List.of("01", "1//2", "10000", "/1", String.join("/", Collections.nCopies(17, "1")))) {
            rejects("Invalid mob behavior location", () -> MobBehaviorCodec.encodeBindings(
                    List.of(new MobBehaviorCodec.Binding(path, "entity", PROGRAM))));
        }
        // An unknown slot is reported as a location error, the same as a bad path.
        rejects("Invalid mob behavior location", () -> MobBehaviorCodec.encodeBindings(
                List.of(new MobBehaviorCodec.Binding("", "hat", PROGRAM))));
        String entry = "{\"path\":\"0\",\"slot\":\"head\",\"program\":" + JSON + "}";
        // The same path and slot appearing twice is refused, even though both entries are
        // otherwise valid.
        rejects("Duplicate mob behavior location", () -> MobBehaviorCodec.decodeBindings("[" + entry + "," + entry + "]"));
        rejects("Invalid mob behavior fields", () -> MobBehaviorCodec.decodeBindings("[{\"path\":\"0\",\"slot\":\"head\"}]"));
        rejects("AI and phases require a mob behavior", () -> MobBehaviorCodec.encodeBindings(List.of(
                new MobBehaviorCodec.Binding("", "head", program("mob_ai", block("mob_ai_settings"))))));
        MobBehaviorCodec.encodeBindings(List.of(
                new MobBehaviorCodec.Binding("", "entity", program("mob_ai", block("mob_ai_settings")))));

        // "bindings" must be a JSON array, so an empty object is refused.
        rejects("Expected mob behaviors", () -> MobBehaviorCodec.decodeDocument("{\"expression\":\"egg\",\"bindings\":{}}"));
        rejects("Egg is empty", () -> MobBehaviorCodec.encodeDocument(" ", List.of()));
        rejects("Mob behaviors are empty", () -> MobBehaviorCodec.decodeBindings(null));
        // 65536 spaces exceed the packet limit, and decodeBindings reports it with the message for
        // an egg plus its behaviors.
        rejects("Egg and behaviors exceed the packet limit", () -> MobBehaviorCodec.decodeBindings(" ".repeat(65536)));
    }
}
