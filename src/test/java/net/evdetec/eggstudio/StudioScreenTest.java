/*
 * Drives the mob studio end to end through text commands passed to Studio.run on a game from
 * Studio.join, with each test starting from open(), which joins, presses J and clicks Mobs. The
 * private helpers find rows by the exact text drawn in game.frame(), and then click them by
 * position or read the text drawn beside them on the same line. Results come from three places:
 * the clipboard after a copy or export, the item the helper puts in inventory slot 0, and the
 * entity, sprite and text lists of the drawn frame. A row has to be drawn before any helper can
 * find it, so lower rows are reached with scrollTo first. Each test works on its own game.
 */
package net.evdetec.eggstudio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.GuiGraphicsExtractor.EntityPreview;
import net.minecraft.client.gui.GuiGraphicsExtractor.Text;
import standin.Game;
import standin.Helper;

/*
 * The mob studio (jobs 10-21) driven through the start's commands: rows are found by their drawn
 * text, and results are read from the egg the helper gives, the clipboard or the drawn frame.
 */
class StudioScreenTest {
    /**
     * Sprite ids that hearts() searches the frame for; the count is read from the text drawn
     * beside each one.
     */
    private static final String MAX = "minecraft:hud/heart/full", ABSORPTION = "minecraft:hud/heart/absorbing_full";

    @Test
    void connectOffersEggMobsFirstAndEveryTab() {
        Game game = open();
        assertTrue(Studio.shows(game, "Drops") && Studio.shows(game, "Phases"));
        // With a connected, authorized helper the Give egg label is drawn in this bright colour;
        // the offline test expects PanelScreen.MUTED instead.
        assertEquals(0xFFF2F3F5, text(game, "Give egg").color());
        // The helper's egg mobs come before the other summonable types, which are sorted.
        List<String> choices = Studio.run(game, "click Mob type").frame().texts.stream().map(Text::text).toList();
        assertTrue(choices.contains("Pig") && choices.indexOf("Pig") < choices.indexOf("Armor Stand"),
                choices.toString());
    }

    @Test
    void capabilitiesDecideTheTabs() {
        // Each row holds the capability string, whether Phases is expected and whether Drops is
        // expected. mob_behaviors alone shows neither tab, adding mob_design shows only Phases,
        // and adding mob-drops-v1 shows both.
        for (String[] server : new String[][] {{"mob_behaviors=1", "false", "false"},
                {"mob_behaviors=1;mob_design=1", "true", "false"}, {"mob_behaviors=1;mob-drops-v1", "true", "true"}}) {
            Game game = open(helper -> helper.capabilities = server[0]);
            assertEquals(Boolean.parseBoolean(server[1]), Studio.shows(game, "Phases"), server[0]);
            assertEquals(Boolean.parseBoolean(server[2]), Studio.shows(game, "Drops"), server[0]);
        }
    }

    @Test
    void offlineOrUnauthorizedStudioEditsLocally() {
        // absent=true turns the helper off, while false keeps it running but unauthorized; only
        // the second case shows the warning.
        for (boolean absent : new boolean[] {true, false}) {
            Game game = open(helper -> {
                if (absent) helper.mode = "off";
                else helper.authorized = false;
            });
            assertEquals(!absent, Studio.shows(game, "Not authorized on this server"));
            // Both cases still show every tab and let AI be edited locally, but Give egg is muted
            // and Presets report the helper as unavailable.
            assertTrue(Studio.shows(game, "Drops"));
            assertEquals(PanelScreen.MUTED, text(game, "Give egg").color());
            Studio.run(game, "click AI");
            assertTrue(Studio.shows(game, "Movement goal"));
            Studio.run(game, "click Presets");
            assertTrue(Studio.shows(game, "Server helper unavailable"));
        }
    }

    @Test
    void mobTabEditsReachTheGivenEgg() {
        Game game = open();
        // Each click, type, Enter group opens a row's editor and commits it; the last edits switch
        // the mob type to sheep.
        Studio.run(game, "click Name", "type &cBoss", "key Enter", "click Max health", "type 40", "key Enter",
                "click Health (", "type 30", "key Enter", "click Absorption", "type 8", "key Enter",
                "click Show name", "click Mob type", "type sheep", "key Enter");
        scrollTo(game, "Wool color");
        Studio.run(game, "click Wool color", "type red", "key Enter");
        scrollTo(game, "Death loot table");
        Studio.run(game, "click Browse", "type zombie", "key Enter");
        scrollTo(game, "Scoreboard tags");
        Studio.run(game, "click Scoreboard tags", "type boss", "click Apply");
        scrollTo(game, "Team");
        Studio.run(game, "click Team", "type Red", "key Enter", "click Give egg");
        // The given egg lands in slot 0, and its item follows the current mob type, sheep.
        assertTrue(Helper.expression(game.client.player.getInventory().getItem(0))
                .startsWith("minecraft:sheep_spawn_egg["));
        String egg = give(game);
        // &cBoss becomes the name Boss in red, absorption is stored as a float, the red wool
        // becomes Color:14b, Browse zombie resolves to the zombie entity loot table, and max
        // health 40 is written as a max_health attribute base.
        for (String field : List.of("CustomName:{text:\"Boss\",color:\"red\"", "AbsorptionAmount:8.0f",
                "Health:30.0f", "CustomNameVisible:true", "Color:14b", "DeathLootTable:\"minecraft:entities/zombie\"",
                "Tags:[\"boss\"]", "Team:\"Red\"", "{id:\"minecraft:max_health\",base:40.0}")) {
            assertTrue(egg.contains(field), field + " in " + egg);
        }
    }

    @Test
    void mobTabRejectsOutOfRangeMaxHealthAndStoresSpeciesFields() {
        Game game = open();
        // 2000 is refused, and the row keeps the default of 20 half hearts.
        Studio.run(game, "click Max health", "type 2000", "key Enter");
        assertTrue(Studio.shows(game, "Value outside the allowed range"));
        assertEquals("20", value(game, "Max health (half hearts)"));
        // Zombies store baby as IsBaby, cows as a negative Age; a profession fills in VillagerData.
        for (String next : List.of("cow", "villager")) {
            scrollTo(game, "Baby");
            Studio.run(game, "click Baby");
            scrollTo(game, "Mob type");
            Studio.run(game, "click Mob type", "type " + next, "key Enter");
        }
        scrollTo(game, "Profession");
        Studio.run(game, "click Profession", "type librarian", "key Enter", "click Mob type", "type creeper",
                "key Enter");
        scrollTo(game, "Fuse (ticks)");
        Studio.run(game, "click Fuse (ticks)", "type 45", "key Enter");
        String egg = give(game);
        // All of these fields are still in the creeper egg, so fields set for one species stay in
        // the entity data after the type moves on.
        for (String field : List.of("IsBaby:true", "Age:-24000", "Fuse:45s",
                "VillagerData:{profession:\"minecraft:librarian\",type:\"minecraft:plains\",level:1}")) {
            assertTrue(egg.contains(field), field + " in " + egg);
        }
    }

    @Test
    void equipmentSlotTakesAPickedItemAndItsRows() {
        Game game = open();
        // The search text iron sword resolves to minecraft:iron_sword, and the preview model wears
        // it in mainhand.
        Studio.run(game, "click Equipment", "click Main hand", "type iron sword", "key Enter");
        assertEquals(List.of("mainhand=minecraft:iron_sword"), model(game).equipment());
        // A drop chance of 50 is stored as 0.5f. After sharpness is picked, Backspace clears the
        // prefilled level so that 3 can be typed.
        Studio.run(game, "click Iron Sword", "click Count", "type 2", "key Enter", "click Drop chance", "type 50",
                "key Enter", "click Item name", "type &bSword", "key Enter", "click Unbreakable",
                "click Add enchantment", "type sharpness", "key Enter", "key Backspace", "type 3", "key Enter");
        scrollTo(game, "Armor trim pattern");
        // Take damage followed by Broadcast makes a single behavior chain, which the row
        // summarizes as 1 chain.
        Studio.run(game, "click Damage used", "type 5", "key Enter", "click Dye color", "type #FF8000", "key Enter",
                "click Armor trim pattern", "type bolt", "key Enter", "click Item behaviors", "click Take damage",
                "click Broadcast", "click Done");
        assertEquals("1 chain", value(game, "Item behaviors"));
        String egg = give(game);
        // #FF8000 is stored as 16744448 (255·65536 + 128·256). A trim material is filled in even
        // though only a pattern was chosen.
        for (String field : List.of("mainhand:{id:\"minecraft:iron_sword\",count:2", "drop_chances:{mainhand:0.5f}",
                "\"minecraft:custom_name\":{text:\"Sword\",color:\"aqua\"", "\"minecraft:unbreakable\":{}",
                "\"minecraft:enchantments\":{\"minecraft:sharpness\":3}", "\"minecraft:damage\":5",
                "\"minecraft:dyed_color\":16744448", "\"minecraft:trim\":{pattern:\"minecraft:bolt\",material:")) {
            assertTrue(egg.contains(field), field + " in " + egg);
        }
        // The dye editor opens with the stored colour, so emptying it removes the colour.
        scrollTo(game, "Dye color");
        Studio.run(game, "click Dye color");
        // One Backspace per digit, eight in all, empties the dye field.
        for (int i = 0; i < "16744448".length(); i++) Studio.run(game, "key Backspace");
        Studio.run(game, "key Enter");
        assertFalse(give(game).contains("minecraft:dyed_color"));
    }

    @Test
    void equipmentImportsFromInventoryPasteAndItemPreset() {
        Game game = Studio.run(Studio.join(), "hold 3 minecraft:diamond_sword[minecraft:custom_name=\"Blade\"] 1");
        saveItemPreset(Studio.run(game, "key J"));
        Studio.run(game, "click Equipment");
        // A right click opens an empty slot's rows; without a program, op 16 falls back to op 12.
        rightClick(game, "Off hand");
        // The inventory list shows the held sword by its custom name Blade, and the tick runs
        // before the row is read.
        Studio.run(game, "click From inventory", "click Blade", "tick");
        assertEquals("Diamond Sword", value(game, "Item type"));
        rightClick(Studio.run(game, "click ← Equipment"), "Head");
        // The paste editor starts from {id:"minecraft:stone",count:1}.
        Studio.run(game, "click Paste item", "key Backspace", "key Backspace", "type 3}", "click Apply");
        assertEquals("3", value(game, "Count"));
        rightClick(Studio.run(game, "click ← Equipment"), "Feet");
        // Enter loads the first item preset, Rock, which is the item studio's default stone.
        Studio.run(game, "click Load item preset", "key Enter", "tick");
        assertEquals("Stone", value(game, "Item type"));
        // Set.copyOf makes this check ignore the order of the slots.
        assertEquals(Set.of("offhand=minecraft:diamond_sword", "head=minecraft:stone", "feet=minecraft:stone"),
                Set.copyOf(model(game).equipment()));
    }

    @Test
    void behaviorsAiAndPhasesTabsEditTheMobProgram() {
        Game game = open();
        Studio.run(game, "click Behaviors", "click Edit mob behaviors", "click Mob spawns", "click Broadcast",
                "click Done", "click AI", "click Target acquisition", "type nearest", "key Enter");
        assertTrue(Studio.shows(game, "Target type"));
        // Export copies the AI settings, with the detection range stored as the string "40".
        Studio.run(game, "click Detection range", "type 40", "key Enter", "click Export");
        assertTrue(game.client.keyboardHandler.getClipboard().contains("\"detect_range\":\"40\""));
        Studio.run(game, "click Reset AI");
        // After the reset, the target options and the reset button itself are both gone.
        assertFalse(Studio.shows(game, "Target type") || Studio.shows(game, "Reset AI"));
        Studio.run(game, "click Phases", "click Edit phases", "click On spawn", "click Set active phase",
                "click Done");
        assertEquals("1 chain", value(game, "Edit phases"));
        // Phase rules are not mob behaviors.
        assertEquals("1 chain", value(Studio.run(game, "click Behaviors"), "Edit mob behaviors"));
    }

    @Test
    void attributesTabAddsBaseAndModifiers() {
        Game game = open();
        // A new entry starts at the mob's natural value (a zombie's armor is 2).
        Studio.run(game, "click Attributes", "click Add attribute", "type armor", "key Enter");
        assertEquals("2.0", value(game, "Base value"));
        // The words multiplied base map to the add_multiplied_base operation. The second
        // test:bonus on the same attribute is refused, so the egg keeps one modifier.
        Studio.run(game, "click Base value", "type 5", "key Enter", "click Add modifier", "type test:bonus",
                "key Enter", "click Amount", "type 3", "key Enter", "click Operation", "type multiplied base",
                "key Enter", "click ← Attribute", "click Add modifier", "type test:bonus", "key Enter");
        assertTrue(Studio.shows(game, "Modifier ID already used"));
        assertTrue(give(game).contains("attributes:[{id:\"minecraft:armor\",base:5.0,modifiers:[{id:\"test:bonus\","
                + "amount:3.0,operation:\"add_multiplied_base\"}]}]"));
    }

    @Test
    void effectsTabAddsLevelDurationFlagsAndSnbt() {
        Game game = open();
        // Level 3 becomes amplifier 2, and 2.5 s becomes 50 ticks (2.5 × 20). The later −0.5 is
        // refused, so 50 remains.
        Studio.run(game, "click Effects", "click Add effect", "type speed", "key Enter", "click Level", "type 3",
                "key Enter", "click Duration", "type 2.5", "key Enter", "click Ambient", "click Duration",
                "type -0.5", "key Enter");
        assertTrue(Studio.shows(game, "Enter positive seconds or −1"));
        // Backspace drops the closing brace so the typed text appends a field to the effect's
        // SNBT.
        Studio.run(game, "click Effect data", "key Backspace", "type ,hidden:1b}", "click Apply");
        assertTrue(give(game).contains(
                "active_effects:[{id:\"minecraft:speed\",duration:50,amplifier:2,ambient:true,hidden:1b}]"));
    }

    @Test
    void ridersTabAddsEntersMountsAndRemoves() {
        Game game = open();
        Studio.run(game, "click Riders", "click Add rider", "type chicken", "key Enter");
        assertTrue(Studio.shows(game, "Rider 1"));
        // While a rider is being edited, the preview shows the rider's type.
        assertEquals("minecraft:chicken", model(game).id());
        // The name goes to the rider, and ↑ Mount returns to the base mob, which removes the Rider
        // 1 label.
        Studio.run(game, "click Name", "type Jockey", "key Enter", "click ↑ Mount");
        assertFalse(Studio.shows(game, "Rider 1"));
        assertTrue(give(game).contains("Passengers:[{id:\"minecraft:chicken\",CustomName:{text:\"Jockey\""));
        // The rider list names each rider by its type, and clicking it reopens that rider's rows.
        Studio.run(game, "click Riders", "click Chicken");
        assertEquals("Jockey", value(game, "Name"));
        Studio.run(game, "click ↑ Mount", "click Riders");
        // × on the Chicken line removes that rider.
        clickOn(game, "Chicken", "×");
        assertFalse(give(game).contains("Passengers"));
    }

    @Test
    void advancedTabEditsEntityAndEggFields() {
        Game game = open();
        // Set entity field takes the key first, then the value. Changing the egg item to husk
        // changes only the item id; the entity stays a zombie, and the name gets italic:false.
        Studio.run(game, "click Advanced", "click Set entity field", "type Fire", "key Enter", "type 100s",
                "click Apply", "click Egg item name", "type &6Golden", "key Enter", "click Egg item", "type husk",
                "key Enter");
        assertEquals("/give Steve minecraft:husk_spawn_egg[minecraft:custom_name={text:\"Golden\",color:\"gold\","
                + "italic:false},minecraft:entity_data={id:\"minecraft:zombie\",Fire:100s}]", give(game));
        // Passengers is refused as a raw field because the Riders tab owns it.
        Studio.run(game, "click Set entity field", "type Passengers", "key Enter");
        assertTrue(Studio.shows(game, "Edit this field in its tab or full entity SNBT"));
        Studio.run(game, "click Full entity SNBT", "key Backspace", "type ,NoAI:1b}", "click Apply");
        assertTrue(give(game).contains("Fire:100s,NoAI:1b}"));
        // The Fire ticks row shows the value that was set through the raw field editor.
        scrollTo(game, "Fire ticks");
        assertEquals("100s", value(game, "Fire ticks"));
        scrollTo(game, "New egg");
        Studio.run(game, "click New egg", "type pig", "key Enter");
        // New egg for pig starts over, so neither the name nor Fire is carried into the new egg.
        assertEquals("/give Steve minecraft:pig_spawn_egg[minecraft:entity_data={id:\"minecraft:pig\"}]", give(game));
    }

    @Test
    void presetsSaveLoadShareAndDelete() {
        Game game = open();
        // plain is saved with only a name and smart after AI is set; importing /summon pig then
        // replaces the current egg before either preset is loaded.
        Studio.run(game, "click Name", "type Base", "key Enter", "click Presets", "click Save current egg",
                "type plain", "key Enter", "click AI", "click Target acquisition", "type nearest", "key Enter",
                "click Presets", "click Save current egg", "type smart", "key Enter", "click Import",
                "type /summon pig", "click Apply");
        // plain has no behaviors, so op 19 is answered "Use base mob import" and op 4 loads it.
        Studio.run(game, "click Presets", "click plain", "tick");
        assertEquals("Base", value(game, "Name"));
        assertTrue(Studio.shows(game, "Copy /give"));
        Studio.run(game, "click Presets", "click smart", "tick");
        // Loading smart, which has behaviors, changes the footer copy button to Copy base.
        assertTrue(Studio.shows(game, "Copy base"));
        // Searching sma hides plain, and the three Backspaces clear the search again.
        Studio.run(game, "click Presets", "click Search presets", "type sma");
        assertFalse(Studio.shows(game, "plain"));
        // With Public sharing open, clicking plain switches it to Public.
        Studio.run(game, "key Backspace", "key Backspace", "key Backspace", "click Public sharing", "click plain",
                "tick");
        assertEquals("Public", value(game, "plain"));
        Studio.run(game, "click Copy ID");
        // The copied ID is 36 hex digits or hyphens, a slash, then 64 hex digits.
        assertTrue(game.client.keyboardHandler.getClipboard().matches("[0-9a-f-]{36}/[0-9a-f]{64}"));
        Studio.run(game, "click ← Presets");
        // × asks for confirmation, which the Enter below gives.
        clickOn(game, "plain", "×");
        Studio.run(game, "key Enter", "tick");
        assertTrue(Studio.shows(game, "smart"));
        assertFalse(Studio.shows(game, "plain"));
    }

    @Test
    void dropsTabAddsImportsEditsAndRemoves() {
        Game game = Studio.run(Studio.join(), "hold 5 minecraft:diamond 3");
        saveItemPreset(Studio.run(game, "key J"));
        // 25% is accepted with its percent sign. The count 99 is refused with the 1–64 message, so
        // 5 stays.
        Studio.run(game, "click Drops", "click Add drop", "type apple", "key Enter", "click Chance %", "type 25%",
                "key Enter", "click Count", "type 5", "key Enter", "click Count", "type 99", "key Enter");
        assertTrue(Studio.shows(game, "Enter 1–64"));
        Studio.run(game, "click ← Drops", "click From inventory", "click Diamond", "click ← Drops",
                "click Paste item", "type minecraft:bread 2", "click Apply", "click ← Drops",
                "click Load item preset", "key Enter", "click ← Drops");
        // Each drop row reads ×count · chance: the apple keeps its edits, the held diamonds bring
        // their count of 3, and the stone preset brings 1.
        assertEquals("×5 · 25%", value(game, "Apple"));
        assertEquals("×3 · 100%", value(game, "Diamond"));
        assertEquals("×1 · 100%", value(game, "Stone"));
        clickOn(game, "Bread", "×");
        assertFalse(Studio.shows(game, "Bread"));
        Studio.run(game, "click Give egg");
        // Drops leave the egg item unchanged; replaceFirst cuts the component list off the
        // expression.
        assertEquals("minecraft:zombie_spawn_egg", Helper.expression(game.client.player.getInventory().getItem(0))
                .replaceFirst("\\[.*", ""));
    }

    @Test
    void footerImportsExportsCopiesAndGives() {
        Game game = open();
        // The position arguments are dropped and the NBT goes into entity_data.
        Studio.run(game, "click Import", "type /summon minecraft:creeper ~ ~1 ~ {powered:1b}", "click Apply");
        String command = give(game);
        assertEquals("/give Steve minecraft:creeper_spawn_egg[minecraft:entity_data={id:\"minecraft:creeper\","
                + "powered:1b}]", command);
        Studio.run(game, "click Export");
        String export = game.client.keyboardHandler.getClipboard();
        assertTrue(export.startsWith("NestStudio/Mob/1\n"));
        // Importing the export, and separately the /give command itself, after a pig import each
        // bring back the same egg.
        Studio.run(game, "click Import", "type /summon pig", "click Apply", "click Import", "type " + export,
                "click Apply");
        assertEquals(command, give(game));
        Studio.run(game, "click Import", "type /summon pig", "click Apply", "click Import", "type " + command,
                "click Apply", "click Give egg");
        // The item expression is the command without its /give and player prefix, with count 1
        // added at the end.
        assertEquals(command.substring("/give Steve ".length()) + " 1",
                Helper.expression(game.client.player.getInventory().getItem(0)));
    }

    @Test
    void previewDrawsTheMobZoomsRotatesAndCountsHearts() {
        Game game = open();
        EntityPreview zombie = model(game);
        assertEquals("minecraft:zombie", zombie.id());
        // The default zombie's 20 half hearts are drawn as 10 hearts, and it has no absorption.
        assertEquals(List.of("10", "0"), List.of(hearts(game, MAX), hearts(game, ABSORPTION)));
        Studio.run(game, "click Max health", "type 7", "key Enter", "click Absorption", "type 8", "key Enter");
        // 7 half hearts count as 3.5 hearts, and 8 absorption as 4 hearts.
        assertEquals(List.of("3.5", "4"), List.of(hearts(game, MAX), hearts(game, ABSORPTION)));
        // The point is the centre of the model's box; scrolling there zooms in, and a drag of 40
        // across and 10 down turns both yaw and pitch.
        int x = zombie.x() + zombie.width() / 2, y = zombie.y() + zombie.height() / 2;
        Studio.run(game, "scroll " + x + " " + y + " 1");
        assertTrue(model(game).scale() > zombie.scale());
        Studio.run(game, "drag " + x + " " + y + " " + (x + 40) + " " + (y + 10) + " 1");
        assertNotEquals(0, model(game).yaw());
        assertNotEquals(0, model(game).pitch());
        // A key that is no equipment slot leaves the model standing.
        Studio.run(game, "click Advanced", "click Full entity SNBT", "key Backspace",
                "type ,equipment:{hat:{id:\"minecraft:stone\"},head:{id:\"minecraft:iron_helmet\"}}}", "click Apply");
        assertEquals(List.of("head=minecraft:iron_helmet"), model(game).equipment());
        clickExactly(game, "Mob");
        // An item entity draws no preview model, so no heart count is drawn either.
        Studio.run(game, "click Mob type", "type item", "key Enter");
        assertTrue(game.frame().entities.isEmpty());
        assertNull(hearts(game, MAX));
    }

    private static Game open() {
        return open(helper -> {
        });
    }

    private static Game open(Consumer<Helper> settings) {
        // J opens the studio and Mobs switches to the mob studio; settings change the helper
        // before the join.
        return Studio.run(Studio.join(settings), "key J", "click Mobs");
    }

    /** Saves the item studio's default item as a preset, then returns to the mob studio. */
    private static void saveItemPreset(Game game) {
        Studio.run(game, "click Items", "click Presets", "click Save item preset", "type Rock", "key Enter",
                "click ← Studio", "click Mobs");
    }

    private static Text text(Game game, String text) {
        // Only an exact text match counts, and a failure lists every text drawn in the frame.
        return game.frame().texts.stream().filter(drawn -> drawn.text().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + text + " in " + game.frame().texts));
    }

    /** The first text drawn right of a row's label on its line, or "". */
    private static String value(Game game, String label) {
        Text row = text(game, label);
        // The result is the first match in draw order on the same y that lies right of the label,
        // which is not necessarily the nearest text.
        return game.frame().texts.stream().filter(drawn -> drawn.y() == row.y() && drawn.x() > row.x())
                .map(Text::text).findFirst().orElse("");
    }

    private static void clickOn(Game game, String label, String button) {
        Text row = text(game, label);
        // The button is found by its text on the label's line and clicked at its horizontal
        // centre, 4 px below its top.
        Text target = game.frame().texts.stream().filter(drawn -> drawn.y() == row.y() && drawn.text().equals(button))
                .findFirst().orElseThrow();
        Studio.run(game, "click " + (target.x() + target.width() / 2) + " " + (target.y() + 4));
    }

    private static void rightClick(Game game, String label) {
        Text card = text(game, label);
        // The click lands on the label's top-left corner rather than its centre.
        Studio.run(game, "click " + card.x() + " " + card.y() + " 3");
    }

    private static void clickExactly(Game game, String label) {
        // The click goes by the label's position and lands at its centre.
        Text target = text(game, label);
        Studio.run(game, "click " + (target.x() + target.width() / 2) + " " + (target.y() + 4));
    }

    /** Scrolls the rows down, then up, over a point inside them until the text is drawn. */
    private static void scrollTo(Game game, String label) {
        // The point sits 150 right of and 100 below the Mobs title. The first 10 steps scroll
        // down, the next 10 scroll up, and the loop stops once the label is drawn; after 20 steps
        // it stops without failing, so the next text() lookup reports the miss.
        Text title = text(game, "Mobs");
        for (int i = 0; i < 20 && !Studio.shows(game, label); i++) {
            Studio.run(game, "scroll " + (title.x() + 150) + " " + (title.y() + 100) + (i < 10 ? " -1" : " 1"));
        }
    }

    /** The egg as copied by Copy /give (or Copy base). */
    private static String give(Game game) {
        Studio.run(game, "click Copy");
        return game.client.keyboardHandler.getClipboard();
    }

    private static EntityPreview model(Game game) {
        // Returns null when the frame draws no entity.
        return game.frame().entities.isEmpty() ? null : game.frame().entities.getFirst();
    }

    /** The count drawn beside a heart sprite in the preview, or null without one. */
    private static String hearts(Game game, String sprite) {
        // The count is the text drawn 11 px right of and 1 px below the sprite. The result is ""
        // when the sprite has no such text and null when the sprite is not drawn.
        return game.frame().sprites.stream().filter(icon -> icon.id().equals(sprite)).findFirst()
                .map(icon -> game.frame().texts.stream().filter(t -> t.x() == icon.x() + 11 && t.y() == icon.y() + 1)
                        .map(Text::text).findFirst().orElse(""))
                .orElse(null);
    }
}
