/*
 * Tests BehaviorCatalog's three checks: normalize rewrites one block's arguments into canonical
 * form, validate checks a whole program's limits and trigger rules, and requireItemProgram refuses
 * mob-only content. Each failure is an IllegalArgumentException whose exact message rejects
 * compares, so rewording a catalog message breaks these tests. The helpers build blocks from
 * key/value pairs and one-chain programs with uses 0, cooldown 0 and both flags true, so most
 * cases vary only the trigger and the blocks.
 */
package net.melnonix.studio.behavior;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BehaviorCatalogTest {
    /**
     * Pairs alternate key, value: block("x", "a", "1", "b", "2") gives args {a=1, b=2} in that
     * order; an odd count throws on the missing last value.
     */
    static BehaviorProgram.Block block(String id, String... pairs) {
        LinkedHashMap<String, String> args = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) args.put(pairs[i], pairs[i + 1]);
        return new BehaviorProgram.Block(id, args);
    }

    /**
     * All given blocks form one chain under the single trigger.
     */
    static BehaviorProgram program(String trigger, BehaviorProgram.Block... blocks) {
        return new BehaviorProgram(0, 0, true, true, List.of(new BehaviorProgram.Rule(trigger, List.of(blocks))));
    }

    private static void rejects(String message, Runnable action) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, action::run).getMessage());
    }

    /**
     * Only the arguments are returned; Map.of equality in the asserts ignores key order.
     */
    private static Map<String, String> normalized(String id, String... pairs) {
        return BehaviorCatalog.normalize(block(id, pairs)).args();
    }

    // Each new block from the palette must pass its own checks unchanged.
    @Test
    void everyNewBlockIsValid() {
        // Equality with the normalized copy shows each palette default is already canonical; the
        // type id labels any failure.
        for (BehaviorCatalog.BlockType type : BehaviorCatalog.blocks()) {
            BehaviorProgram.Block fresh = type.create();
            assertEquals(fresh, BehaviorCatalog.normalize(fresh), type.id());
        }
    }

    // Area extras stay only on area targets; choices are trimmed, lowercased and unprefixed;
    // numbers, ids, text and mob sources come out canonical; unknown keys and blocks fail.
    @Test
    void normalizeCanonicalizesFields() {
        // " Area_Other " becomes "area_other", CRLF becomes "\n", "6.0" becomes "6" and "TRUE"
        // becomes "true"; the "@e" selector does not appear in the result.
        assertEquals(Map.of("target", "area_other", "text", "Hi\nthere", "radius", "6", "exclude_self", "true"),
                normalized("message", "target", " Area_Other ", "text", "Hi\r\nthere", "radius", "6.0",
                        "selector", "@e", "exclude_self", "TRUE"));
        // With no target the result is "self", radius and exclude_self are dropped, and
        // "@e[type=Zombie]" is reduced to "minecraft:zombie".
        assertEquals(Map.of("target", "self", "text", "x", "selector", "minecraft:zombie"),
                normalized("message", "text", "x", "radius", "6", "exclude_self", "true", "selector", "@e[type=Zombie]"));
        // " Minecraft:Speed" is trimmed, lowercased and stripped of its namespace to "speed"; -1
        // ticks stays.
        assertEquals(Map.of("target", "other", "effect", "speed", "ticks", "-1", "amplifier", "3"),
                normalized("potion", "target", "other", "effect", " Minecraft:Speed", "ticks", "-1", "amplifier", "3"));
        // "1.50" becomes "1.5" and "-0" becomes "0"; the target defaults to "self".
        assertEquals(Map.of("target", "self", "forward", "1.5", "up", "0"), normalized("push", "forward", "1.50", "up", "-0"));
        // The particle keeps only its lowercased name, and the command loses its leading slash.
        assertEquals("flame", normalized("particle", "particle", "minecraft:Flame").get("particle"));
        assertEquals("say hi", normalized("command", "command", "/say hi").get("command"));
        // The player name keeps its case; the preset name is trimmed but keeps its inner space.
        assertEquals("player:Steve", normalized("disguise", "entity", "player:Steve").get("entity"));
        assertEquals("preset:My Boss", normalized("spawn_entity", "entity", " preset:My Boss ").get("entity"));

        // 60 lies above the allowed radius.
        rejects("Radius (blocks) out of range", () -> normalized("message", "radius", "60"));
        // "area" is a valid target for message but not for if_holding.
        rejects("Invalid target", () -> normalized("if_holding", "target", "area"));
        rejects("Invalid effect", () -> normalized("potion", "effect", "flying"));
        // A tab is refused in text, though a newline passes above.
        rejects("Invalid text", () -> normalized("broadcast", "text", "a\tb"));
        // Text of only whitespace counts as empty.
        rejects("Enter text", () -> normalized("broadcast", "text", " "));
        // Only particles in the minecraft namespace are accepted.
        rejects("Choose a Minecraft particle", () -> normalized("particle", "particle", "mod:spark"));
        rejects("Invalid mob preset reference", () -> normalized("spawn_entity", "entity", "preset-ref:abc/Boss"));
        rejects("Invalid Minecraft username", () -> normalized("disguise", "entity", "player:no spaces"));
        // A name of 49 "é" characters is refused as too long.
        rejects("Invalid preset name", () -> normalized("spawn_entity", "entity", "preset:" + "é".repeat(49)));
        rejects("Unknown block field", () -> normalized("broadcast", "text", "x", "foo", "1"));
        rejects("Unknown behavior block", () -> normalized("fly"));
    }

    // Ranges depend on the block: -1 ticks only where it means forever, fire may be 0, food is
    // whole and may be negative, absorption may be 0, a health threshold stays within 1 to 99.
    @Test
    void fieldRangesDependOnBlockKind() {
        // Attribute accepts -1 ticks, which the comment above calls forever.
        assertEquals("-1", normalized("attribute", "ticks", "-1").get("ticks"));
        // Fire refuses -1 but accepts 0, which its label says extinguishes.
        rejects("Ticks (0 extinguishes) out of range", () -> normalized("fire", "ticks", "-1"));
        assertEquals("0", normalized("fire", "ticks", "0").get("ticks"));
        rejects("Ticks out of range", () -> normalized("title", "ticks", "241"));
        // A food change may be negative, as long as it is whole.
        assertEquals("-20", normalized("food", "amount", "-20").get("amount"));
        rejects("Invalid food change", () -> normalized("food", "amount", "1.5"));
        assertEquals("0", normalized("absorption", "amount", "0").get("amount"));
        // Heal refuses 0 HP, while absorption accepts 0.
        rejects("Health (HP) out of range", () -> normalized("heal", "amount", "0"));
        // 100 is too high for a phase threshold but allowed as a chance.
        rejects("Threshold % out of range", () -> normalized("phase_at_health", "percent", "100"));
        assertEquals("100", normalized("if_chance", "percent", "100").get("percent"));
        // An explicit plus sign is refused even though 5 is in range.
        rejects("Invalid chance %", () -> normalized("if_chance", "percent", "+5"));
    }

    // Blocks tied to an event need a trigger that supplies it; AI, drops and phases have their own
    // placement rules; every chain needs an action.
    @Test
    void validateTiesBlocksToTriggers() {
        // hit_entity supplies a damage event that can be cancelled, so both blocks pass.
        BehaviorCatalog.validate(program("hit_entity", block("damage_scale"), block("cancel_event")));
        rejects("Unknown behavior event", () -> BehaviorCatalog.validate(program("fly", block("broadcast"))));
        // A chain holding only a condition has no action.
        rejects("Add an action to each chain", () -> BehaviorCatalog.validate(program("sneak", block("if_sneaking"))));
        rejects("Scale damage requires a damage event", () -> BehaviorCatalog.validate(program("sneak", block("damage_scale"))));
        rejects("This event cannot be cancelled", () -> BehaviorCatalog.validate(program("sneak", block("cancel_event"))));
        rejects("Replace requires a projectile launch event",
                () -> BehaviorCatalog.validate(program("right_click", block("replace_projectile"))));
        // Drop blocks are refused under mob_death and belong only to mob_loot, alone.
        rejects("Add custom drops in the Drops tab", () -> BehaviorCatalog.validate(program("mob_death", block("mob_loot_drop"))));
        rejects("Use one custom drop list per mob",
                () -> BehaviorCatalog.validate(program("mob_loot", block("mob_loot_drop"), block("broadcast"))));
        // The AI settings block must stand alone under mob_ai and nowhere else.
        rejects("Use one AI settings block per mob",
                () -> BehaviorCatalog.validate(program("mob_ai", block("mob_ai_settings"), block("broadcast"))));
        rejects("Edit these settings in the AI tab", () -> BehaviorCatalog.validate(program("mob_spawn", block("mob_ai_settings"))));
        rejects("Use phase blocks in the Phases tab", () -> BehaviorCatalog.validate(program("mob_spawn", block("phase_set_health"))));
        // Under mob_phase_health, phase_at_health must come before other phase blocks.
        rejects("Set the phase's health threshold first",
                () -> BehaviorCatalog.validate(program("mob_phase_health", block("phase_set_health"))));
        // The threshold block is refused in a mob_phase_start chain.
        rejects("Use one threshold at the start of a health phase", () -> BehaviorCatalog.validate(
                program("mob_phase_start", block("phase_at_health"), block("phase_set_health"))));
        // With the percent left at its default, a rearm of 50 is not above the threshold.
        rejects("Rearm health must be above the threshold", () -> BehaviorCatalog.validate(program("mob_phase_health",
                block("phase_at_health", "phase_repeat", "true", "phase_rearm", "50"), block("phase_set_health"))));
    }

    // Program limits, and the mob-only triggers an item program may not use.
    @Test
    void validateEnforcesLimitsAndItemPrograms() {
        BehaviorProgram.Rule rule = new BehaviorProgram.Rule("right_click", List.of(block("broadcast")));
        // 999 uses, 12000 ticks, 10 chains and 16 blocks per chain are the largest accepted; each
        // case below goes one past a limit.
        BehaviorCatalog.validate(new BehaviorProgram(999, 12000, true, true, Collections.nCopies(10,
                new BehaviorProgram.Rule("right_click", Collections.nCopies(16, block("broadcast"))))));
        rejects("Uses: 0–999", () -> BehaviorCatalog.validate(new BehaviorProgram(1000, 0, true, true, List.of())));
        rejects("Cooldown: 0–12000 ticks", () -> BehaviorCatalog.validate(new BehaviorProgram(0, -1, true, true, List.of())));
        rejects("Too many event chains",
                () -> BehaviorCatalog.validate(new BehaviorProgram(0, 0, true, true, Collections.nCopies(11, rule))));
        rejects("Too many blocks in a chain", () -> BehaviorCatalog.validate(new BehaviorProgram(0, 0, true, true,
                List.of(new BehaviorProgram.Rule("right_click", Collections.nCopies(17, block("broadcast")))))));

        BehaviorProgram item = program("right_click", block("broadcast"));
        // An accepted item program comes back as the same instance, not a copy.
        assertSame(item, BehaviorCatalog.requireItemProgram(item));
        // Drops, AI and phase content are mob-only, so they fail here even inside a valid chain.
        rejects("Custom drops require a mob", () -> BehaviorCatalog.requireItemProgram(program("mob_loot", block("mob_loot_drop"))));
        rejects("AI and phases require a mob behavior",
                () -> BehaviorCatalog.requireItemProgram(program("mob_phase_start", block("phase_set_health"))));
    }
}
