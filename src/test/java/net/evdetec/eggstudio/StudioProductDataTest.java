/*
 * The rules of StudioProductData that the item studio's jobs rest on: typed values checked with the
 * message a dialog shows, the give expression read back, and the draw-time readers and the
 * prototype and preview falling back instead of throwing.
 */
package net.evdetec.eggstudio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import net.evdetec.eggstudio.model.ItemDraft;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class StudioProductDataTest {
    private static void rejects(String message, Executable check) {
        // Both the exception type and its exact message must match, so any change to the wording
        // StudioProductData produces fails here.
        assertEquals(message, assertThrows(IllegalArgumentException.class, check).getMessage());
    }

    @Test
    void typedValuesAreCheckedWithTheMessageShown() {
        // Spaces around the number are trimmed. A non-integer and a value just past the inclusive
        // top bound 99 are both refused with the same message.
        assertEquals("12", StudioProductData.integer(" 12 ", 0, 99));
        rejects("Enter 0–99", () -> StudioProductData.integer("1.5", 0, 99));
        rejects("Enter 0–99", () -> StudioProductData.integer("100", 0, 99));
        // Exponent notation is accepted, and the result is written back in plain decimal form.
        assertEquals("1000.0", StudioProductData.decimal("1e3", 0, Double.MAX_VALUE));
        // Large values keep their decimal point, so SNBT reads a double, not an out-of-range int.
        assertEquals("10000000000.0", StudioProductData.decimal("1e10", 0, Double.MAX_VALUE));
        // Text that does not parse gets a different message from NaN or 2, which parse but fall
        // outside 0 to 1.
        rejects("Enter a number", () -> StudioProductData.decimal("abc", 0, 1));
        rejects("Value outside the allowed range", () -> StudioProductData.decimal("NaN", 0, 1));
        rejects("Value outside the allowed range", () -> StudioProductData.decimal("2", 0, 1));
        // The # is optional and case does not matter: FF8000 = 255·65536 + 128·256 = 16744448.
        // Four digits are refused.
        assertEquals("16744448", StudioProductData.color("#FF8000"));
        assertEquals("16744448", StudioProductData.color("ff8000"));
        rejects("Enter a six-digit hex color", () -> StudioProductData.color("FF80"));
    }

    @Test
    void overridesPatchNormalizesKeysAndRejectsBadInput() {
        // Rarity is namespaced and lowercased, a ! prefix keeps its place in front of the
        // namespace, and the removal's value becomes {}.
        assertEquals(Map.of("minecraft:rarity", "\"epic\"", "!minecraft:lore", "{}"),
                StudioProductData.patch("{Rarity:\"epic\",\"!lore\":1}"));
        // Anything other than a compound is refused, and an invalid key is named in the message.
        rejects("Expected {...}", () -> StudioProductData.patch("[]"));
        rejects("Invalid ID: bad id", () -> StudioProductData.patch("{\"bad id\":1}"));
    }

    @Test
    void expressionReadsBackThroughParseExpression() {
        // The quoted name contains ], which checks that the parser does not end the component list
        // at a bracket inside a string.
        ItemDraft item = ItemDraft.parseExpression(
                "stone[rarity=\"epic\",!lore,custom_name={text:\"Sword ] 3\"}] 5");
        String expression = StudioProductData.expression(item);
        // A /give command prefix is also accepted, and the count 5 comes back along with the
        // components.
        ItemDraft back = ItemDraft.parseExpression("/give Steve " + expression);
        assertEquals("minecraft:stone", back.itemId());
        assertEquals(5, back.count());
        assertEquals(item.components(), back.components());
        // A bare draft gets a namespaced id and an explicit count of 1.
        assertEquals("minecraft:stone 1", StudioProductData.expression(new ItemDraft("stone")));
    }

    @Test
    void drawTimeReadersFallBackInsteadOfThrowing() {
        Studio.join();
        // null becomes "". A lone quote stays after trimming, and single quotes are stripped while
        // the double quote inside them is kept.
        assertEquals("", StudioProductData.unquote(null));
        assertEquals("\"open", StudioProductData.unquote(" \"open "));
        assertEquals("a\"b", StudioProductData.unquote("'a\"b'"));
        // Malformed input still returns collections that accept add and put.
        StudioProductData.values("not a list").add("new");
        StudioProductData.fields("{broken").put("new", "1");
        assertEquals(Map.of(), StudioProductData.fields(null));
        // 1B reads as true and 0 as false, while unreadable text returns the given default.
        assertTrue(StudioProductData.flag("1B", false) && !StudioProductData.flag("0", true)
                && StudioProductData.flag("maybe", true));
        assertEquals(Map.of(), StudioProductData.prototype(ItemStack.EMPTY));
        // The mace's default max_damage comes back as the text "500".
        assertEquals("500", StudioProductData.prototype(Items.MACE.getDefaultInstance()).get("minecraft:max_damage"));
        ItemDraft counted = new ItemDraft("stone");
        counted.count(5);
        // The draft's count is applied even when the fallback stack is empty.
        assertEquals(5, StudioProductData.preview(counted, ItemStack.EMPTY).getCount());
        ItemDraft invalid = new ItemDraft("stone");
        invalid.components().put("minecraft:rarity", "\"legendary\"");
        ItemStack fallback = Items.MACE.getDefaultInstance();
        // An invalid rarity makes preview return the fallback stack itself, which assertSame
        // checks, not a copy of it.
        assertSame(fallback, StudioProductData.preview(invalid, fallback));
    }
}
