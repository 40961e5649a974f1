/*
 * Models a spawn egg as an item id, its other item components and a MobDraft tree. It is read from
 * either a summon command or an item expression, and always written as an item expression. Entity
 * data is never kept in itemComponents: parse removes it and expression regenerates it from the
 * mob. The item id follows the mob id unless an override ending in _spawn_egg is held. Behavior
 * programs on the mob, its equipment and its passengers become path-addressed bindings that can be
 * applied to a tree of the same shape.
 */
package net.evdetec.eggstudio.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.melnonix.studio.behavior.BehaviorProgram;
import net.melnonix.studio.behavior.MobBehaviorCodec;

/** Complete spawn egg: item id, entity tree and item components. */
public final class EggDraft {
    private static final String ENTITY_DATA = "minecraft:entity_data";
    private static final String SUFFIX = "_spawn_egg";
    /**
     * One coordinate: a signed decimal with an optional ~ or ^ prefix, or a bare ~ or ^.
     */
    private static final String COORDINATE = "(?:[~^]?[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)|[~^])";
    /**
     * Matches an optional slash and minecraft: prefix, the entity id, up to three ignored
     * coordinates and an optional compound, which DOTALL lets span lines. "/summon zombie ~ ~1 ~
     * {NoAI:1b}" gives zombie and {NoAI:1b}.
     */
    private static final Pattern SUMMON = Pattern.compile(
        "^/?(?:minecraft:)?summon\\s+(\\S+)(?:\\s+(?:" + COORDINATE + ")){0,3}(?:\\s+(\\{.*\\}))?$",
        Pattern.DOTALL);

    private final Map<String, String> itemComponents = new LinkedHashMap<>();
    private MobDraft mob;
    /**
     * Null means the item id follows the mob id.
     */
    private String eggItemOverride;

    private EggDraft(MobDraft mob) {
        this.mob = mob;
    }

    /** Builds an egg for a fresh mob of the given id. */
    public static EggDraft create(String mobId) {
        return new EggDraft(MobDraft.create(mobId));
    }

    public static EggDraft parse(String value) {
        String text = value.strip();
        Matcher summon = SUMMON.matcher(text);
        if (summon.matches()) {
            String mobId = summon.group(1);
            if (summon.group(2) == null) return create(mobId);
            MobDraft mob = MobDraft.parse(summon.group(2), mobId);
            // Keep the entity id given in the command.
            mob.mobId(mobId);
            return new EggDraft(mob);
        }
        ItemDraft item = ItemDraft.parseExpression(text);
        String itemId = item.itemId();
        if (!itemId.endsWith(SUFFIX)) throw new IllegalArgumentException("Expected a spawn egg");
        // The mob id is the item id minus the suffix, so minecraft:zombie_spawn_egg gives
        // minecraft:zombie.
        String mobId = itemId.substring(0, itemId.length() - SUFFIX.length());
        Map<String, String> components = item.components();
        String entity = components.remove(ENTITY_DATA);
        // The removal marker is dropped too, since expression always writes the entity data.
        components.remove("!" + ENTITY_DATA);
        EggDraft result = new EggDraft(entity == null ? MobDraft.create(mobId) : MobDraft.parse(entity, mobId));
        // An override is kept only when the parsed mob would derive a different item id, so the
        // item id as read is written back.
        if (!result.eggItemId().equals(itemId)) result.eggItemOverride = itemId;
        result.itemComponents.putAll(components);
        return result;
    }

    public String eggItemId() {
        return eggItemOverride == null ? mob.mobId() + SUFFIX : eggItemOverride;
    }

    public void eggItemId(String itemId) {
        // A blank id clears the override.
        if (itemId == null || itemId.isBlank()) {
            eggItemOverride = null;
        } else {
            String resolved = Snbt.resourceId(itemId);
            if (!resolved.endsWith(SUFFIX)) throw new IllegalArgumentException("Expected a spawn egg");
            eggItemOverride = resolved;
        }
    }

    public MobDraft mob() {
        return mob;
    }

    public void mob(MobDraft mob) {
        this.mob = Objects.requireNonNull(mob);
    }

    public Map<String, String> itemComponents() {
        return itemComponents;
    }

    /** Behavior bindings in tree order, with passengers addressed by index paths. */
    public List<MobBehaviorCodec.Binding> behaviorBindings() {
        ArrayList<MobBehaviorCodec.Binding> result = new ArrayList<>();
        collectBehaviors(mob, "", result);
        return List.copyOf(result);
    }

    public boolean hasBehaviors() {
        return hasBehaviors(mob);
    }

    private static boolean hasBehaviors(MobDraft mob) {
        return !mob.behavior().equals(BehaviorProgram.EMPTY)
            || mob.equipment().values().stream().anyMatch(item -> !item.behavior().equals(BehaviorProgram.EMPTY))
            || mob.passengers().stream().anyMatch(EggDraft::hasBehaviors);
    }

    /**
     * A path is passenger indices joined by "/": the root is "", its second rider "1", and that
     * rider's first rider "1/0". Slot "entity" means the mob itself, any other slot an equipment
     * key.
     */
    private static void collectBehaviors(MobDraft mob, String path, List<MobBehaviorCodec.Binding> result) {
        if (!mob.behavior().equals(BehaviorProgram.EMPTY)) {
            result.add(new MobBehaviorCodec.Binding(path, MobBehaviorCodec.MOB_SLOT, mob.behavior()));
        }
        mob.equipment().forEach((slot, item) -> {
            if (!item.behavior().equals(BehaviorProgram.EMPTY)) {
                result.add(new MobBehaviorCodec.Binding(path, slot, item.behavior()));
            }
        });
        String prefix = path.isEmpty() ? "" : path + "/";
        for (int i = 0; i < mob.passengers().size(); ++i) {
            collectBehaviors(mob.passengers().get(i), prefix + i, result);
        }
    }

    public void applyBehaviorBindings(List<MobBehaviorCodec.Binding> bindings) {
        for (MobBehaviorCodec.Binding binding : bindings) {
            MobDraft target = mob;
            if (!binding.path().isEmpty()) {
                for (String segment : binding.path().split("/")) {
                    // Each index must exist in this tree, and a non-numeric segment throws
                    // NumberFormatException. Bindings applied before a failure stay applied.
                    int index = Integer.parseInt(segment);
                    if (index < 0 || index >= target.passengers().size()) {
                        throw new IllegalArgumentException("Missing rider in preset");
                    }
                    target = target.passengers().get(index);
                }
            }
            if (binding.slot().equals(MobBehaviorCodec.MOB_SLOT)) target.behavior(binding.program());
            else {
                ItemDraft item = target.equipment().get(binding.slot());
                if (item == null) throw new IllegalArgumentException("Missing equipment in preset");
                item.behavior(binding.program());
            }
        }
    }

    public String expression() {
        Map<String, String> components = new LinkedHashMap<>(itemComponents);
        // Drops any key that Snbt.resourceId maps to the entity data id, with or without a leading
        // "!", before writing the mob's current SNBT.
        components.keySet().removeIf(key -> ENTITY_DATA.equals(
            Snbt.resourceId(key.startsWith("!") ? key.substring(1) : key)));
        components.put(ENTITY_DATA, mob.snbt());
        return eggItemId() + Snbt.components(components);
    }
}
