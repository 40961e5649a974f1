package net.evdetec.eggstudio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import standin.Game;

class StudioDialogTest {
    private static final Pattern RANGE = Pattern.compile("(\\d+)–(\\d+) / (\\d+)");

    private static String valueOf(Game game, String label) {
        var row = game.frame().texts.stream().filter(t -> t.text().equals(label)).findFirst().orElseThrow();
        return game.frame().texts.stream().filter(t -> t.y() == row.y() && t.x() > row.x() + row.width())
                .map(GuiGraphicsExtractor.Text::text).findFirst().orElse("");
    }

    private static Matcher range(Game game) {
        return game.frame().texts.stream().map(t -> RANGE.matcher(t.text())).filter(Matcher::matches)
                .findFirst().orElseThrow();
    }

    /** Opens the item behavior board with a Right click chain holding the named action. */
    private static Game board(String action, int scrolls) {
        Game game = Studio.join();
        Studio.run(game, "key J", "click Items", "tick 2", "click Behaviors", "click Right click", "click Do");
        for (int i = 0; i < scrolls; i++) Studio.run(game, "scroll 200 300 -1");
        return Studio.run(game, "click " + action);
    }

    // Job 8: multi-line and single-line text; a rejected value keeps the dialog open with its
    // message; the saved preset then shows in the preset list of an equipment slot.
    @Test
    void textDialogsApplyOrKeepOpenAndPresetListLoads() {
        Game game = Studio.join();
        Studio.run(game, "key J", "click Items", "tick 2", "click Lore", "type one", "key Enter", "type two",
                "key Enter");
        assertInstanceOf(StudioDialog.class, game.screen());
        Studio.run(game, "key Backspace", "click Apply");
        assertEquals("2 lines", valueOf(game, "Lore"));
        Studio.run(game, "click Presets", "click Save item preset", "key Enter");
        assertInstanceOf(StudioDialog.class, game.screen());
        assertTrue(Studio.shows(game, "Enter a preset name"));
        Studio.run(game, "type Rock", "key KeypadEnter", "tick 2");
        assertInstanceOf(StudioItemsScreen.class, game.screen());
        Studio.run(game, "click ← Studio", "click Mobs", "tick 2", "click Equipment", "click Main hand",
                "type diamond sw", "key Enter", "click Diamond Sword", "click Load item preset", "tick 2");
        assertTrue(Studio.shows(game, "Rock"));
        Studio.run(game, "click Rock", "tick 3");
        assertEquals("Stone", valueOf(game, "Item type"));
    }

    // Job 8: the equipment picker offers From inventory; the inventory picker refuses a stack that
    // changed since it opened, Back returns to the studio, and a pick imports the stack.
    @Test
    void equipmentPickerFromInventoryAndInventoryPicker() {
        Game game = Studio.join();
        Studio.run(game, "hold 0 diamond_sword 1", "hold 5 apple 3", "key J", "click Mobs", "tick 2",
                "click Equipment", "click Main hand", "click From invento");
        assertTrue(Studio.shows(game, "Apple · Hotbar") && Studio.shows(game, "Diamond Sword"));
        Studio.run(game, "hold 5 bread 2", "click Apple");
        assertTrue(Studio.shows(game, "Inventory changed"));
        Studio.run(game, "click Back");
        assertInstanceOf(StudioScreen.class, game.screen());
        Studio.run(game, "click From inventory", "type bread", "key Enter", "tick 3");
        assertEquals("Bread", valueOf(game, "Item type"));
        assertEquals("2", valueOf(game, "Count"));
    }

    // Job 8: completions move with Up and Down, Tab fills, Enter applies the typed text, and
    // Preview auditions the highlighted sound through the sound manager.
    @Test
    void soundPickerCompletesWithKeysAndAuditions() {
        Game game = board("Play sound", 0);
        Studio.run(game, "click block.note_block.pling", "click Sound ID", "key Down", "key Down", "click Preview");
        assertTrue(game.client.getSoundManager().log().getLast().startsWith("play minecraft:entity.experience_orb.pickup"));
        Studio.run(game, "key Up", "key Tab");
        assertTrue(Studio.shows(game, "minecraft:entity.ender_dragon.growl"));
        Studio.run(game, "key Enter");
        assertEquals("minecraft:entity.ender_dragon.growl", valueOf(game, "Sound ID"));
    }

    // Job 8: the command input shows the usage line of the typed command, keeps a rejected command
    // open with its message, and Escape returns to the board; the particle picker completes.
    @Test
    void commandInputShowsUsageAndParticlePickerCompletes() {
        Game game = board("Run command", 8);
        Studio.run(game, "click say Hello", "type bogus", "key Enter");
        assertTrue(Studio.shows(game, "Command unavailable"));
        for (int i = 0; i < 5; i++) Studio.run(game, "key Backspace");
        Studio.run(game, "type give @s dia");
        assertTrue(Studio.shows(game, "/give <self|other> <item> [count 1..16]"));
        Studio.run(game, "key Escape");
        assertInstanceOf(StudioBehaviorsScreen.class, game.screen());
        game = board("Spawn particles", 0);
        Studio.run(game, "click end_rod", "click Particle", "type fla", "key Tab", "key Enter");
        assertEquals("minecraft:flame", valueOf(game, "Particle"));
    }

    // Job 8: a choice list and a card grid count the shown range, scroll by rows and search.
    @Test
    void choiceListAndCardGridSearchAndShowRange() {
        Game game = Studio.join();
        Studio.run(game, "key J", "click Items", "tick 2", "click Enchantments", "click Add enchantment");
        Matcher list = range(game);
        assertEquals("1", list.group(1));
        Studio.run(game, "scroll 400 250 -1");
        assertEquals("4", range(game).group(1));
        assertEquals(list.group(3), range(game).group(3));
        Studio.run(game, "type sharp", "key Enter");
        assertEquals("1", valueOf(game, "Sharpness"));

        Studio.run(game, "click ← Studio", "click Mobs", "tick 2", "click Mob type");
        int top = game.frame().items.getFirst().y();
        long columns = game.frame().items.stream().filter(icon -> icon.y() == top).count();
        Studio.run(game, "scroll 400 250 -1");
        assertEquals(columns + 1, Long.parseLong(range(game).group(1)));
        Studio.run(game, "type cow", "click Cow");
        assertEquals("Cow", valueOf(game, "Mob type"));
    }
}
