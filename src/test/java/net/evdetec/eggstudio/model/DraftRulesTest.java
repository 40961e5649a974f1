package net.evdetec.eggstudio.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DraftRulesTest {
    private static void rejects(String message, Runnable action) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, action::run).getMessage());
    }

    // Duration is -1 or more, amplifier 0 to 255, and a rejected value leaves the entry as it was;
    // parsed values keep their SNBT suffixes and missing ones read as speed, 0 and 0.
    @Test
    void effectsCheckRangesAndIds() {
        EffectDraft effect = new EffectDraft("Regeneration", -1, 255);
        assertEquals("{id:\"minecraft:regeneration\",duration:-1,amplifier:255}", effect.snbt());
        rejects("Duration must be -1 or a nonnegative tick count", () -> effect.duration(-2));
        rejects("Amplifier must be 0–255", () -> effect.amplifier(256));
        rejects("Invalid ID: bad id", () -> effect.id("bad id"));
        assertEquals("{id:\"minecraft:regeneration\",duration:-1,amplifier:255}", effect.snbt());

        EffectDraft parsed = EffectDraft.parse("{amplifier:2b,show_icon:0b,duration:40s}");
        assertEquals("minecraft:speed", parsed.id());
        assertEquals(2, parsed.amplifier());
        assertEquals(40, parsed.duration());
        assertEquals(false, parsed.flag("show_icon"));
        assertEquals(0, EffectDraft.parse("{}").amplifier());
    }

    // Modifiers live apart from their attribute's fields and are written back at the end; their
    // operation must be one of three and their amount finite.
    @Test
    void attributesAndModifiersCheckIdsAndOperations() {
        AttributeDraft attribute = AttributeDraft.parse(
                "{modifiers:[{id:\"mod:boost\",amount:1.5d,operation:\"add_multiplied_base\"},{}],base:2.5f}");
        assertEquals(Map.of("base", "2.5f"), attribute.rawFields());
        assertEquals("minecraft:max_health", attribute.id());
        assertEquals(2.5, attribute.base());
        ModifierDraft boost = attribute.modifiers().get(0);
        assertEquals("mod:boost|1.5|add_multiplied_base", boost.id() + "|" + boost.amount() + "|" + boost.operation());
        ModifierDraft blank = attribute.modifiers().get(1);
        assertEquals("minecraft:modifier|0.0|add_value", blank.id() + "|" + blank.amount() + "|" + blank.operation());
        assertEquals("{base:2.5f,modifiers:[{id:\"mod:boost\",amount:1.5d,operation:\"add_multiplied_base\"},{}]}",
                attribute.snbt());

        rejects("Unknown modifier operation", () -> boost.operation("multiply"));
        rejects("Expected a finite number", () -> boost.amount(Double.POSITIVE_INFINITY));
        rejects("Invalid ID: Max Health", () -> new AttributeDraft("Max Health", 1));
        assertEquals("{id:\"minecraft:scale\",base:2.0}", new AttributeDraft("Scale", 2).snbt());
    }

    // Enchantment levels: 0 removes one (and the whole component with the last), a negative level
    // fails, and writing clears a removal marker for the same component.
    @Test
    void enchantmentLevels() {
        ItemDraft book = ItemDraft.parseExpression("enchanted_book[!stored_enchantments]");
        book.enchantment("Sharpness", 5, true);
        book.enchantment("unbreaking", 2, true);
        assertEquals(Map.of("minecraft:stored_enchantments", "{\"minecraft:sharpness\":5,\"minecraft:unbreaking\":2}"),
                book.components());
        book.enchantment("sharpness", 0, true);
        book.enchantment("unbreaking", 0, true);
        assertEquals(Map.of(), book.components());
        rejects("Enchantment level must be nonnegative", () -> book.enchantment("sharpness", -1));
    }
}
