/*
 * The item studio's jobs (22–32), each run through the start's commands: the J key, the Items
 * card, clicks on drawn text, typing and Enter. Results are read back from the rows drawn, from
 * the expression "Copy /give" copies (read back by ItemDraft.parseExpression) and from what the
 * helper put in the inventory.
 */
package net.evdetec.eggstudio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.evdetec.eggstudio.model.ItemDraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Text;
import standin.Game;
import standin.Helper;

/**
 * Each test starts from a fresh Studio.join and drives the game only through Studio.run commands;
 * the helpers below find drawn text in the latest frame by exact match and click either by that
 * text or by computed coordinates, so a label that is truncated or drawn differently makes the
 * lookup throw and the test fail.
 */
class StudioItemsScreenTest {
    private static Game open(Game game) {
        // Presses J, clicks the Items card and runs one tick, then returns the same game, so a
        // call can wrap Studio.join directly as in open(Studio.join()).
        return Studio.run(game, "key J", "click Items", "tick");
    }

    private static Text drawn(Game game, String text) {
        // Only a full, exact match counts, so a truncated label such as "Copy /g…" is not found as
        // "Copy /give"; orElseThrow makes a missing text fail the test at once.
        return game.frame().texts.stream().filter(drawn -> drawn.text().equals(text)).findFirst().orElseThrow();
    }

    /** The first text drawn on the label's row to its right (its value), or the one given. */
    private static Text onRow(Game game, String label, String text) {
        Text row = drawn(game, label);
        // The row test allows one pixel of vertical offset, so a value drawn at y 41 still belongs
        // to a label at y 40; "first" means first in the frame's draw order, not nearest to the
        // label, and with text null any text to the right qualifies.
        return game.frame().texts.stream().filter(drawn -> drawn != row && drawn.x() > row.x()
                && Math.abs(drawn.y() - row.y()) <= 1 && (text == null || drawn.text().equals(text)))
                .findFirst().orElseThrow();
    }

    private static String value(Game game, String label) {
        // Passing null takes whatever is drawn first to the right of the label, which is the row's
        // shown value.
        return onRow(game, label, null).text();
    }

    private static void clickOnRow(Game game, String label, String button) {
        // Used where the same button text, such as × or Load, appears on several rows and a plain
        // "click ×" would be ambiguous; for a button at x 300, width 10, y 50 this sends "click
        // 305 54", four pixels below the text's top.
        Text text = onRow(game, label, button);
        Studio.run(game, "click " + (text.x() + text.width() / 2) + " " + (text.y() + 4));
    }

    /** Scrolls the row list, over the drawn anchor row, down until a text containing label shows. */
    private static void scrollTo(Game game, String anchor, String label) {
        // The anchor is located once, so every scroll uses its original coordinates even if the
        // rows move beneath them.
        Text row = drawn(game, anchor);
        // At most ten scroll steps; if the label is still absent the loop ends silently and the
        // next click on it is what fails, and the check uses contains, so a partial label like
        // "Use cooldown" also stops it.
        for (int i = 0; i < 10 && game.frame().texts.stream().noneMatch(text -> text.text().contains(label)); i++) {
            Studio.run(game, "scroll " + row.x() + " " + row.y() + " -1");
        }
    }

    /** Empties a multi-line dialog, which keeps its initial text. */
    private static void clear(Game game, int characters) {
        // One Backspace command per character; the caller's count must cover the dialog's initial
        // text, since leftover text is kept and the typed value is appended to it.
        for (int i = 0; i < characters; i++) Studio.run(game, "key Backspace");
    }

    /** The item as "Copy /give" copies it, read back. */
    private static ItemDraft copied(Game game) {
        // The whole clipboard, including the "/give Steve " prefix checked below, is handed to
        // parseExpression.
        Studio.run(game, "click Copy");
        String command = game.client.keyboardHandler.getClipboard();
        assertTrue(command.startsWith("/give Steve "), command);
        return ItemDraft.parseExpression(command);
    }

    private static Map<String, String> only(String list) {
        // The assertion message is the raw list text, so a failure shows what the list held; the
        // single entry is then split into its own fields.
        List<String> entries = StudioProductData.values(list);
        assertEquals(1, entries.size(), list);
        return StudioProductData.fields(entries.getFirst());
    }

    @Test
    void connectsOnOpenAndEditsLocallyWhenUnauthorized() {
        Game game = open(Studio.join());
        // Authorized: the Give item action is drawn in the normal text color and the preset list
        // loads empty.
        assertEquals(PanelScreen.TEXT, drawn(game, "Give item").color());
        Studio.run(game, "click Presets", "tick");
        assertTrue(Studio.shows(game, "No item presets"));

        game = open(Studio.join(helper -> helper.authorized = false));
        Studio.run(game, "click Presets", "tick");
        // Unauthorized: the same action is drawn muted and the preset tab shows both the helper
        // and the authorization messages, while the screen still opens for local editing.
        assertEquals(PanelScreen.MUTED, drawn(game, "Give item").color());
        assertTrue(Studio.shows(game, "Nest helper unavailable"));
        assertTrue(Studio.shows(game, "Not authorized on this server"));
    }

    @Test
    void itemTabEditsTheDraft() {
        Game game = open(Studio.join());
        Studio.run(game, "click Item type", "type diamond sword", "key Enter", "click Count", "type 5", "key Enter",
                "click Custom name", "type &cBoss", "key Enter", "click Base display name", "type Blade", "key Enter",
                "click Lore", "type line one", "click Apply", "click Rarity", "click Epic",
                "click Enchantment glint", "click Hide tooltip", "click Max stack size", "type 16", "key Enter");
        // The row shows the name without its &c code; the code becomes the red color field checked
        // on the copied component below.
        assertEquals("Boss", value(game, "Custom name"));
        // The lore row counts lines with a fixed " lines" suffix, even for one line.
        assertEquals("1 lines", value(game, "Lore"));
        ItemDraft item = copied(game);
        assertEquals("minecraft:diamond_sword", item.itemId());
        assertEquals(5, item.count());
        Map<String, String> components = item.components();
        assertEquals("\"red\"", StudioProductData.fields(components.get("minecraft:custom_name")).get("color"));
        assertEquals("Blade", StudioText.fromSnbt(components.get("minecraft:item_name")));
        assertEquals("line one", StudioText.loreFromSnbt(components.get("minecraft:lore")));
        assertEquals("\"epic\"", components.get("minecraft:rarity"));
        assertEquals("true", components.get("minecraft:enchantment_glint_override"));
        assertEquals("{hide_tooltip:true}", components.get("minecraft:tooltip_display"));
        assertEquals("16", components.get("minecraft:max_stack_size"));

        // New item resets the draft, so after choosing apple no component from the earlier edits
        // remains.
        Studio.run(game, "click New item", "type apple", "key Enter");
        item = copied(game);
        assertEquals("minecraft:apple", item.itemId());
        assertEquals(Map.of(), item.components());
    }

    @Test
    void behaviorsTabOpensTheEditorAndDoneApplies() {
        Game game = open(Studio.join());
        Studio.run(game, "click Behaviors");
        assertInstanceOf(StudioBehaviorsScreen.class, game.screen());
        Studio.run(game, "click Right click", "click Do", "click Heal", "click Done");
        assertInstanceOf(StudioItemsScreen.class, game.screen());
        // Done returns to the item studio, whose behaviors row now counts the one Right click
        // chain.
        assertEquals("1 chain", value(game, "Edit behaviors"));
        // Op 13 carries the program; the helper grants the item.
        Studio.run(game, "click Give item", "tick");
        // No item type was chosen, so the default stone arrives in slot 0, and the behavior
        // program is not part of the expression read back.
        assertEquals("minecraft:stone 1", Helper.expression(game.client.player.getInventory().getItem(0)));
    }

    @Test
    void enchantmentsAddLevelAndRemove() {
        Game game = open(Studio.join());
        // The Active/Stored row switches which list Add enchantment fills, so mending lands in the
        // stored list at the default level 1, and blanking Unbreaking's level with Backspace then
        // Enter removes it from the active list.
        Studio.run(game, "click Enchantments", "click Add enchantment", "type sharpness", "key Enter",
                "click Sharpness", "type 5", "key Enter", "click Add enchantment", "type unbreaking", "key Enter",
                "click Active enchantments", "click Add enchantment", "type mending", "key Enter",
                "click Stored enchantments", "click Unbreaking", "key Backspace", "key Enter");
        assertFalse(Studio.shows(game, "Unbreaking"));
        Map<String, String> components = copied(game).components();
        assertEquals("{\"minecraft:sharpness\":5}", components.get("minecraft:enchantments"));
        assertEquals("{\"minecraft:mending\":1}", components.get("minecraft:stored_enchantments"));
    }

    @Test
    void attributeModifiersListAndDetail() {
        Game game = open(Studio.join());
        Studio.run(game, "click Attributes", "click Add attribute modifier", "type armor toughness", "key Enter",
                "click Amount", "type 2.5", "key Enter", "click Operation", "click Add Multiplied Total",
                "click Slot", "click Head", "click ← Attributes",
                "click Add attribute modifier", "type max health", "key Enter", "click ← Attributes");
        // The row value joins the amount and the chosen slot with a middle dot.
        assertEquals("2.5 · head", value(game, "Armor Toughness"));
        // The × on the Max Health row removes that modifier, leaving exactly one for only to
        // accept.
        clickOnRow(game, "Max Health", "×");
        assertFalse(Studio.shows(game, "Max Health"));
        Map<String, String> modifier = only(copied(game).components().get("minecraft:attribute_modifiers"));
        // The modifier id is generated from the attribute name with a _1 suffix, and the operation
        // label maps to its lower-case serialized name.
        assertEquals(Map.of("type", "\"minecraft:armor_toughness\"", "id", "\"neststudio:armor_toughness_1\"",
                "amount", "2.5", "operation", "\"add_multiplied_total\"", "slot", "\"head\""), modifier);
    }

    @Test
    void combatNumbersFlagsRawRowsAndProjectiles() {
        Game game = open(Studio.join());
        Studio.run(game, "click Combat", "click Max durability", "type 100", "key Enter", "click Unbreakable",
                "click Damage type", "type magic", "key Enter", "click Minimum attack charge", "type 2", "key Enter");
        // A minimum attack charge of 2 is refused with an error line instead of being stored.
        assertTrue(Studio.shows(game, "Value outside the allowed range"));
        // The damage type's × is an edit too, so it clears the error line.
        clickOnRow(game, "Damage type", "×");
        assertFalse(Studio.shows(game, "Value outside the allowed range"));
        Studio.run(game, "click Damage type", "type magic", "key Enter");
        scrollTo(game, "Damage taken", "Tool mining speed");
        // Scientific notation is accepted; 1e10 is written back as 10000000000.0.
        Studio.run(game, "click Tool mining speed", "type 1e10", "key Enter");
        scrollTo(game, "Tool mining speed", "Damage resistance");
        // The damage resistance row takes raw SNBT, which is copied into the component verbatim.
        Studio.run(game, "click Damage resistance", "type {types:\"#minecraft:is_fire\"}", "click Apply");
        scrollTo(game, "Damage taken", "Charged projectiles");
        Studio.run(game, "click Charged projectiles", "click Add projectile", "type arrow", "key Enter");
        assertTrue(Studio.shows(game, "Arrow"));
        Map<String, String> components = copied(game).components();
        assertEquals("100", components.get("minecraft:max_damage"));
        // Unbreakable and glider-style flags serialize as an empty compound rather than a boolean.
        assertEquals("{}", components.get("minecraft:unbreakable"));
        assertEquals("\"minecraft:magic\"", components.get("minecraft:damage_type"));
        assertEquals("10000000000.0", StudioProductData.fields(components.get("minecraft:tool")).get("default_mining_speed"));
        assertEquals("{types:\"#minecraft:is_fire\"}", components.get("minecraft:damage_resistant"));
        assertEquals("\"minecraft:arrow\"", only(components.get("minecraft:charged_projectiles")).get("id"));
        // The stand-in helper reads the item with the game's codecs and grants it.
        Studio.run(game, "click Give item", "tick");
        assertFalse(game.client.player.getInventory().getItem(0).isEmpty());
    }

    @Test
    void consumablesFoodEffectsRemainderCooldownAndPotion() {
        Game game = open(Studio.join());
        Studio.run(game, "click Consumables", "click Food nutrition", "type 6", "key Enter",
                "click Use time", "type 2", "key Enter", "click Add effect when used", "type speed", "key Enter",
                "click Remainder item", "type stick", "key Enter");
        scrollTo(game, "Food nutrition", "Use cooldown");
        Studio.run(game, "click Use cooldown", "type 0.5", "key Enter");
        scrollTo(game, "Use cooldown · sec", "Potion color");
        Studio.run(game, "click Potion color", "type #FF8000", "key Enter");
        scrollTo(game, "Potion color", "Custom potion effects");
        Studio.run(game, "click Custom potion effects", "click Add potion effect", "type regeneration",
                "key Enter", "click Amplifier", "type 1", "key Enter", "click Show particles");
        Map<String, String> components = copied(game).components();
        // Only nutrition was typed, yet saturation 0.3f appears as a default alongside it.
        assertEquals(Map.of("nutrition", "6", "saturation", "0.3f"),
                StudioProductData.fields(components.get("minecraft:food")));
        Map<String, String> consumable = StudioProductData.fields(components.get("minecraft:consumable"));
        assertEquals("2.0", consumable.get("consume_seconds"));
        // The effect sits two lists deep: one on_consume_effects entry whose effects list holds
        // the single speed entry.
        assertEquals("\"minecraft:speed\"", only(only(consumable.get("on_consume_effects")).get("effects")).get("id"));
        assertEquals("\"minecraft:stick\"", StudioProductData.fields(components.get("minecraft:use_remainder")).get("id"));
        assertEquals("0.5", StudioProductData.fields(components.get("minecraft:use_cooldown")).get("seconds"));
        Map<String, String> potion = StudioProductData.fields(components.get("minecraft:potion_contents"));
        // #FF8000 is stored as its decimal RGB value: 255 × 65536 + 128 × 256 = 16744448.
        assertEquals("16744448", potion.get("custom_color"));
        assertEquals(Map.of("id", "\"minecraft:regeneration\"", "duration", "200", "amplifier", "1",
                "show_particles", "false"), only(potion.get("custom_effects")));
    }

    @Test
    void appearanceModelDyeTrimEquippableGliderAndRawRows() {
        Game game = open(Studio.join());
        Studio.run(game, "click Appearance", "click Item model", "type diamond", "key Enter");
        // The short name diamond resolves to the namespaced model id.
        assertEquals("minecraft:diamond", value(game, "Item model"));
        Studio.run(game, "click Item model ID", "type Custom:Thing", "key Enter", "click Dye color", "type 00ff00",
                "key Enter", "click Armor trim pattern", "type coast", "key Enter", "click Equipment slot",
                "type chest", "key Enter", "click Elytra-style gliding", "click Custom model data",
                "type {floats:[1.0f]}", "click Apply");
        Map<String, String> components = copied(game).components();
        // The typed model id Custom:Thing is stored lower-cased.
        assertEquals("\"custom:thing\"", components.get("minecraft:item_model"));
        // 00ff00 is stored as decimal: 255 × 256 = 65280.
        assertEquals("65280", components.get("minecraft:dyed_color"));
        assertEquals(Map.of("material", "\"minecraft:iron\"", "pattern", "\"minecraft:coast\""),
                StudioProductData.fields(components.get("minecraft:trim")));
        assertEquals("{slot:\"chest\"}", components.get("minecraft:equippable"));
        assertEquals("{}", components.get("minecraft:glider"));
        assertEquals("{floats:[1.0f]}", components.get("minecraft:custom_model_data"));
    }

    @Test
    void componentsSetRemoveOverridesAndFullStack() {
        Game game = open(Studio.join());
        Studio.run(game, "click Components", "click Full item stack SNBT");
        // Empties the full-stack dialog before the new stack SNBT replaces the whole item, so the
        // apple, count 2 and rarity rare all come from that one compound.
        clear(game, 30);
        Studio.run(game, "type {id:\"minecraft:apple\",count:2,components:{\"minecraft:rarity\":\"rare\"}}",
                "click Apply", "click Components", "click Set component", "type max stack size", "key Enter", "tick");
        // Removes the initial text of the max stack size editor so that 8 stands alone.
        clear(game, 2);
        Studio.run(game, "type 8", "click Apply", "click Remove a built-in", "type lore", "key Enter");
        assertEquals("Removed", value(game, "Lore"));
        // The three overrides are rarity, max stack size and the lore removal.
        assertEquals("3 overrides", value(game, "All overrides SNBT"));
        // A rejected compound keeps the dialog open with its message.
        Studio.run(game, "click All overrides SNBT", "type x", "click Apply");
        assertTrue(Studio.shows(game, "Expected {...}"));
        // Clears the rejected text before entering a replacement compound.
        clear(game, 80);
        Studio.run(game, "type {rarity:\"epic\",\"!lore\":{}}", "click Apply");
        // Applying the compound replaces the whole override set, so max stack size is gone and
        // only two remain.
        assertEquals("2 overrides", value(game, "All overrides SNBT"));
        ItemDraft item = copied(game);
        assertEquals("minecraft:apple", item.itemId());
        assertEquals(2, item.count());
        // Short keys gain the minecraft namespace, and a leading ! marks a removed built-in, so
        // "!lore" becomes "!minecraft:lore".
        assertEquals(Map.of("minecraft:rarity", "\"epic\"", "!minecraft:lore", "{}"), item.components());
    }

    @Test
    void presetsSaveSearchLoadWithAndWithoutBehaviorsAndDelete() {
        Game game = open(Studio.join());
        Studio.run(game, "click Count", "type 7", "key Enter", "click Presets", "click Save item preset",
                "type Stone seven", "key Enter", "click Behaviors", "click Right click", "click Do", "click Heal",
                "click Done", "click Presets", "click Save item preset", "type Healer", "key Enter", "tick");
        assertTrue(Studio.shows(game, "Stone seven") && Studio.shows(game, "Healer"));
        Studio.run(game, "click Search presets", "type heal");
        // The search filter hides presets whose name does not match the typed text.
        assertFalse(Studio.shows(game, "Stone seven"));
        // Op 15 fails "Use base item import" for a preset without behaviors, and op 10 loads it.
        clear(game, 4);
        clickOnRow(game, "Stone seven", "Load");
        Studio.run(game, "tick");
        assertTrue(Studio.shows(game, "Preset loaded"));
        assertEquals("7", value(game, "Count"));
        // A preset without behaviors leaves the footer on the plain copy action, drawn truncated
        // as "Copy /g…".
        assertTrue(Studio.shows(game, "Copy /g…"));
        Studio.run(game, "click Presets", "click Refresh presets", "tick");
        clickOnRow(game, "Healer", "Load");
        Studio.run(game, "tick");
        // A preset with behaviors switches the footer copy to the "Copy ba…" action.
        assertTrue(Studio.shows(game, "Copy ba…"));
        Studio.run(game, "click Presets", "tick");
        clickOnRow(game, "Healer", "×");
        // The × asks for confirmation; Enter confirms and the list refreshes after the tick.
        Studio.run(game, "key Enter", "tick");
        assertFalse(Studio.shows(game, "Healer"));
        assertTrue(Studio.shows(game, "Stone seven"));
    }

    @Test
    void footerImportUseHeldCopyExportAndGive() {
        Game game = Studio.join();
        // The held item in slot 0 carries a custom name so the import can be seen on the Custom
        // name row.
        Studio.run(game, "hold 0 minecraft:diamond_sword[minecraft:custom_name={text:\"Blade\",italic:false}] 1");
        open(game);
        Studio.run(game, "click Use he", "tick");
        assertEquals("Blade", value(game, "Custom name"));
        Studio.run(game, "click Count", "type 3", "key Enter", "click Give item", "tick");
        // Slot 0 is still occupied by the held sword, so the granted item lands in slot 1.
        ItemDraft given = ItemDraft.parseExpression(Helper.expression(game.client.player.getInventory().getItem(1)));
        ItemDraft copied = copied(game);
        assertEquals(3, given.count());
        assertEquals("Blade", StudioText.fromSnbt(given.components().get("minecraft:custom_name")));
        assertEquals(copied.itemId(), given.itemId());
        assertEquals(copied.count(), given.count());
        Studio.run(game, "click Export");
        // Export copies a text block whose first line is the format header.
        assertTrue(game.client.keyboardHandler.getClipboard().startsWith("NestStudio/Item/1\n"));
        // Import accepts a plain item expression and fills type, count and rarity from it.
        Studio.run(game, "click Import", "type minecraft:apple[minecraft:rarity=\"epic\"] 4", "click Apply");
        assertEquals("Apple", value(game, "Item type"));
        assertEquals("4", value(game, "Count"));
        assertEquals("Epic", value(game, "Rarity"));
    }
}
