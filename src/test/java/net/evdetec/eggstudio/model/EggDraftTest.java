package net.evdetec.eggstudio.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.melnonix.studio.behavior.BehaviorProgram;
import net.melnonix.studio.behavior.MobBehaviorCodec;

class EggDraftTest {
    private static void rejects(String message, Runnable action) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, action::run).getMessage());
    }

    // /give forms lose the command and target, a trailing count of 1 or more is taken off, and
    // removal markers become stack SNBT "!id":{} entries; stack SNBT keeps its other fields.
    @Test
    void itemExpressionsReadGiveFormsAndCounts() {
        ItemDraft item = ItemDraft.parseExpression("/minecraft:give @p Diamond_Sword[custom_name='x y',!food]  12");
        assertEquals("{id:\"minecraft:diamond_sword\",count:12,components:"
                + "{\"minecraft:custom_name\":'x y',\"!minecraft:food\":{}}}", item.snbt());
        assertEquals(item.snbt(), ItemDraft.parseExpression(item.snbt()).snbt());
        assertEquals("{Slot:3b,id:\"minecraft:stone\",count:2}",
                ItemDraft.parseExpression("{Slot:3b,id:'stone',count:2b}").snbt());
        rejects("Invalid ID: stone 05", () -> ItemDraft.parseExpression("stone 05"));
        rejects("Item count must be positive", () -> ItemDraft.parseExpression("{id:\"stone\",count:0}"));
        rejects("Missing item ID", () -> ItemDraft.parseExpression("{count:2}"));
    }

    // /summon keeps its entity id over one in the compound; a /give egg takes the mob from its
    // entity data (dropping any removal marker for it) and keeps an item id the mob would not give.
    @Test
    void eggsParseSummonAndGiveForms() {
        EggDraft summon = EggDraft.parse("/summon husk ~ ~1 ~-2.5 {id:\"zombie\",NoAI:1b}");
        assertEquals("minecraft:husk_spawn_egg[minecraft:entity_data={id:\"minecraft:husk\",NoAI:1b}]",
                summon.expression());
        assertEquals("minecraft:pig_spawn_egg[minecraft:entity_data={id:\"minecraft:pig\"}]",
                EggDraft.parse("summon minecraft:pig ^ ^ ^1").expression());

        EggDraft give = EggDraft.parse("give @s zombie_spawn_egg[custom_name='Egg',!entity_data,"
                + "entity_data={id:\"skeleton\",Health:4f}] 3");
        assertEquals("minecraft:skeleton", give.mob().mobId());
        assertEquals(4.0, give.mob().health());
        String expression = "minecraft:zombie_spawn_egg[minecraft:custom_name='Egg',"
                + "minecraft:entity_data={id:\"minecraft:skeleton\",Health:4f}]";
        assertEquals(expression, give.expression());
        assertEquals(expression, EggDraft.parse(expression).expression());
        give.eggItemId(" ");
        assertEquals("minecraft:skeleton_spawn_egg", give.eggItemId());
        rejects("Expected a spawn egg", () -> EggDraft.parse("stone"));
        rejects("Expected a spawn egg", () -> give.eggItemId("stone"));
    }

    // Bindings address riders by index path and equipment by slot; a binding for a rider or item
    // the tree lacks fails.
    @Test
    void bindingsNeedTheRiderAndEquipmentTheyName() {
        EggDraft egg = EggDraft.parse("summon zombie ~ ~ ~ {Passengers:[{id:\"pig\",equipment:{saddle:{id:\"saddle\"}}}]}");
        BehaviorProgram program = new BehaviorProgram(1, 0, true, true, List.of());
        egg.applyBehaviorBindings(List.of(new MobBehaviorCodec.Binding("0", "saddle", program)));
        assertEquals(program, egg.mob().passengers().get(0).equipment().get("saddle").behavior());
        assertEquals(List.of(new MobBehaviorCodec.Binding("0", "saddle", program)), egg.behaviorBindings());
        rejects("Missing rider in preset", () -> egg.applyBehaviorBindings(
                List.of(new MobBehaviorCodec.Binding("1", "entity", program))));
        rejects("Missing rider in preset", () -> egg.applyBehaviorBindings(
                List.of(new MobBehaviorCodec.Binding("0/0", "entity", program))));
        rejects("Missing equipment in preset", () -> egg.applyBehaviorBindings(
                List.of(new MobBehaviorCodec.Binding("", "head", program))));
    }

    // Explicitly empty sections survive a round trip; absent ones are not invented.
    @Test
    void mobSectionsReadInAreWrittenBack() {
        MobDraft mob = MobDraft.parse("{id:\"zombie\",equipment:{},Passengers:[],Tags:[\"a\"]}");
        assertEquals("{id:\"minecraft:zombie\",Tags:[\"a\"],equipment:{},Passengers:[]}", mob.snbt());
        mob.health(20);
        mob.customName("Bob");
        assertEquals(Map.of("Tags", "[\"a\"]", "Health", "20.0f", "CustomName", "{text:\"Bob\"}"), mob.rawFields());
        rejects("Health is out of range", () -> mob.health(-1));
        rejects("Missing mob ID", () -> MobDraft.parse("{Passengers:[]}"));
    }
}
