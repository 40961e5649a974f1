/*
 * Checks the text format for sharing a mob egg and an item, each with its behavior programs.
 * Drafts are parsed, exported with StudioShare, imported again and compared by expression or SNBT
 * and by each bound program. The program helper builds a one-rule program whose only block
 * broadcasts the given text, so two helper programs differ only by trigger and text. The other
 * tests cover imports of plain command text, rejected headers, and which programs count as preset
 * references.
 */
package net.evdetec.eggstudio.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.melnonix.studio.behavior.BehaviorProgram;

class StudioShareTest {
    /**
     * Uses 3 and cooldown 20 are fixed; the argument order matches the uses and cooldown checks in
     * BehaviorCatalogTest.
     */
    private static BehaviorProgram program(String trigger, String text) {
        return new BehaviorProgram(3, 20, false, true, List.of(new BehaviorProgram.Rule(trigger,
                List.of(new BehaviorProgram.Block("broadcast", Map.of("text", text))))));
    }

    // Job 36: a mob export keeps the egg and every behavior binding (mob, equipment, rider of a
    // rider); an item export keeps the stack and its program; CRLF line ends are accepted.
    @Test
    void mobAndItemExportsRoundTripWithBehaviors() {
        // A zombie holding a stick, with two riders; the second rider carries a chicken, so
        // bindings sit at three depths.
        EggDraft egg = EggDraft.parse("/summon zombie ~ ~ ~ {CustomName:'Boss',equipment:{mainhand:"
                + "{id:\"stick\"}},Passengers:[{id:\"pig\"},{id:\"cow\",Passengers:[{id:\"chicken\"}]}]}");
        egg.mob().behavior(program("mob_spawn", "Root"));
        egg.mob().equipment().get("mainhand").behavior(program("right_click", "Stick"));
        // Rider 1's rider 0 is the chicken, whose binding path comes back as "1/0" below.
        egg.mob().passengers().get(1).passengers().get(0).behavior(program("mob_death", "Chick"));
        String export = StudioShare.exportMob(egg);
        // The export begins with a header line naming the kind and format number, then a body
        // starting with "{".
        assertTrue(export.startsWith("NestStudio/Mob/1\n{"));

        // Turning every "\n" into "\r\n" checks that import accepts CRLF line ends.
        EggDraft back = StudioShare.importMob(export.replace("\n", "\r\n"));
        assertEquals(egg.expression(), back.expression());
        // Bindings come back in the order mob, equipment, rider; an empty path is the root mob and
        // slot "entity" the mob itself.
        assertEquals(List.of("|entity", "|mainhand", "1/0|entity"), back.behaviorBindings().stream()
                .map(binding -> binding.path() + "|" + binding.slot()).toList());
        assertEquals(program("right_click", "Stick"), back.mob().equipment().get("mainhand").behavior());
        assertEquals(program("mob_death", "Chick"), back.mob().passengers().get(1).passengers().get(0).behavior());

        // The "!food" removal marker and count 2 must survive the export.
        ItemDraft item = ItemDraft.parseExpression("diamond_sword[custom_name='Blade',!food] 2");
        String itemExport = StudioShare.exportItem(item, program("hit_entity", "Hit"));
        assertTrue(itemExport.startsWith("NestStudio/Item/1\n{"));
        ItemDraft itemBack = StudioShare.importItem(itemExport);
        assertEquals(item.snbt(), itemBack.snbt());
        assertEquals(program("hit_entity", "Hit"), itemBack.behavior());
    }

    // Unprefixed text is a plain expression; a header of the other kind or another format fails.
    @Test
    void importTakesBareExpressionsAndRejectsOtherHeaders() {
        // Text without a header reads as a plain command, even with spaces around it.
        assertEquals("minecraft:pig", StudioShare.importMob(" summon pig ").mob().mobId());
        assertEquals(4, StudioShare.importItem("give @p stone 4").count());
        String item = StudioShare.exportItem(new ItemDraft("stone"), BehaviorProgram.EMPTY);
        // An item export fails as a mob import, and a changed format number fails as an item
        // import.
        assertThrows(IllegalArgumentException.class, () -> StudioShare.importMob(item));
        assertThrows(IllegalArgumentException.class,
                () -> StudioShare.importItem(item.replace("Item/1", "Item/2")));
        // A correct item header does not save a body holding only an expression field.
        assertThrows(IllegalArgumentException.class,
                () -> StudioShare.importItem("NestStudio/Item/1\n{\"expression\":\"stone\"}"));
    }

    // A spawned mob drawn from a saved or shared preset is a reference the export cannot carry.
    @Test
    void presetReferencesAreFound() {
        // A spawn_entity block whose entity starts with "preset:" counts as a reference.
        BehaviorProgram spawn = new BehaviorProgram(0, 0, true, true, List.of(new BehaviorProgram.Rule(
                "right_click", List.of(new BehaviorProgram.Block("spawn_entity", Map.of("entity", "preset:Boss"))))));
        assertTrue(StudioShare.hasPresetReference(spawn));
        // The same text inside a broadcast does not count, so the block kind matters, not just the
        // argument text.
        assertEquals(false, StudioShare.hasPresetReference(program("right_click", "preset:Boss")));
    }
}
