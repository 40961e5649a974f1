/*
 * Holds a mob entity as an id plus separate members for equipment items, drop chances, attributes,
 * effects and riding passengers, with every other top-level field kept as raw SNBT. parse splits a
 * compound into these members, recursing through ItemDraft, AttributeDraft, EffectDraft and
 * itself. snbt() rebuilds the compound from the members, so edits made through the returned live
 * collections are what get written. explicitFields links the two directions: it remembers which
 * structured keys the source had, so an empty section that was read in is written back.
 */
package net.evdetec.eggstudio.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.melnonix.studio.behavior.BehaviorProgram;

/**
 * A mob entity interpreted enough to expose its children, slots, and editable fields.
 */
public final class MobDraft {

    /**
     * Slot names offered for equipment; parse stores whatever slot keys the source has without
     * checking them against this list.
     */
    public static final List<String> EQUIPMENT_SLOTS = List.of(
            "mainhand", "offhand", "head", "chest", "legs", "feet", "body", "saddle");
    /**
     * Keys that have their own members; snbt() skips these in rawFields, so the member's content
     * always wins.
     */
    private static final Set<String> STRUCTURED = Set.of(
            "id", "equipment", "drop_chances", "attributes", "active_effects", "Passengers");

    private String mobId;
    private final Map<String, String> rawFields = new LinkedHashMap<>();
    /**
     * Records the structured keys present in the parsed source, so snbt() can keep a section that
     * is now empty. Example: parsing {id:"zombie",equipment:{}} records equipment here, and snbt()
     * still writes equipment:{}.
     */
    private final Set<String> explicitFields = new HashSet<>();
    private final Map<String, ItemDraft> equipment = new LinkedHashMap<>();
    private final Map<String, String> dropChances = new LinkedHashMap<>();
    private final List<AttributeDraft> attributes = new ArrayList<>();
    private final List<EffectDraft> effects = new ArrayList<>();
    private final List<MobDraft> passengers = new ArrayList<>();
    private BehaviorProgram behavior = BehaviorProgram.EMPTY;

    private MobDraft(String mobId) {
        mobId(mobId);
    }

    public static MobDraft create(String mobId) {
        return new MobDraft(mobId);
    }

    public static MobDraft parse(String snbt) {
        return parse(snbt, null);
    }

    /**
     * fallbackId is used only when the compound has no id; with neither one, parse throws.
     */
    static MobDraft parse(String snbt, String fallbackId) {
        Map<String, String> fields = Snbt.readCompound(snbt);
        String id = fields.remove("id");
        String value = id == null ? fallbackId : Snbt.unquote(id);
        if (value == null) throw new IllegalArgumentException("Missing mob ID");
        MobDraft mob = create(value);
        // Intersecting with STRUCTURED keeps only section keys. id was removed just before, so it
        // never lands here.
        mob.explicitFields.addAll(fields.keySet());
        mob.explicitFields.retainAll(STRUCTURED);
        String slots = fields.remove("equipment");
        // Each slot is parsed as a full item, so a slot item without an id throws.
        if (slots != null) Snbt.readCompound(slots).forEach((slot, item) ->
                mob.equipment.put(slot, ItemDraft.parse(item)));
        String chances = fields.remove("drop_chances");
        // Drop-chance values stay as raw SNBT strings.
        if (chances != null) mob.dropChances.putAll(Snbt.readCompound(chances));
        String attributes = fields.remove("attributes");
        if (attributes != null) Snbt.readList(attributes).forEach(item ->
                mob.attributes.add(AttributeDraft.parse(item)));
        String effects = fields.remove("active_effects");
        if (effects != null) Snbt.readList(effects).forEach(item ->
                mob.effects.add(EffectDraft.parse(item)));
        String children = fields.remove("Passengers");
        // Passengers are parsed without a fallback, so each one needs its own id; the recursion
        // follows nesting to any depth.
        if (children != null) Snbt.readList(children).forEach(item ->
                mob.passengers.add(MobDraft.parse(item)));
        // Whatever remains after the structured keys are taken out is kept verbatim.
        mob.rawFields.putAll(fields);
        return mob;
    }

    public String mobId() { return mobId; }
    public void mobId(String value) { mobId = Snbt.resourceId(value); }
    public Map<String, String> rawFields() { return rawFields; }
    public Map<String, ItemDraft> equipment() { return equipment; }
    public Map<String, String> dropChances() { return dropChances; }
    public List<AttributeDraft> attributes() { return attributes; }
    public List<EffectDraft> effects() { return effects; }
    public List<MobDraft> passengers() { return passengers; }
    public BehaviorProgram behavior() { return behavior; }
    public void behavior(BehaviorProgram value) { behavior = value; }

    public void customName(String text) {
        // Stored in rawFields as a plain text compound, without the italic flag that ItemDraft
        // adds.
        if (text == null || text.isEmpty()) rawFields.remove("CustomName");
        else rawFields.put("CustomName", Snbt.compound(Map.of("text", Snbt.quote(text))));
    }

    public Double health() {
        // Returns null when no Health field is set.
        String value = rawFields.get("Health");
        return value == null ? null : Snbt.number(value);
    }

    public void health(double value) {
        // Rejects negatives and values beyond float range, because the value is written with an f
        // suffix as a float literal.
        if (value < 0 || value > Float.MAX_VALUE)
            throw new IllegalArgumentException("Health is out of range");
        rawFields.put("Health", Snbt.decimal(value) + "f");
    }

    public Boolean flag(String name) {
        return Snbt.flag(rawFields, name);
    }

    public void flag(String name, Boolean value) {
        Snbt.flag(rawFields, name, value);
    }

    /**
     * Writes id first, then the raw fields minus structured keys, then the sections in a fixed
     * order. Each section is written when it has content or was present in the source; behavior is
     * not written.
     */
    public String snbt() {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("id", Snbt.quote(mobId));
        rawFields.forEach((name, value) -> {
            if (!STRUCTURED.contains(name)) fields.put(name, value);
        });
        if (!equipment.isEmpty() || explicitFields.contains("equipment")) {
            Map<String, String> slots = new LinkedHashMap<>();
            equipment.forEach((slot, item) -> slots.put(slot, item.snbt()));
            fields.put("equipment", Snbt.compound(slots));
        }
        if (!dropChances.isEmpty() || explicitFields.contains("drop_chances"))
            fields.put("drop_chances", Snbt.compound(dropChances));
        if (!attributes.isEmpty() || explicitFields.contains("attributes"))
            fields.put("attributes", Snbt.list(attributes.stream().map(AttributeDraft::snbt).toList()));
        if (!effects.isEmpty() || explicitFields.contains("active_effects"))
            fields.put("active_effects", Snbt.list(effects.stream().map(EffectDraft::snbt).toList()));
        if (!passengers.isEmpty() || explicitFields.contains("Passengers"))
            fields.put("Passengers", Snbt.list(passengers.stream().map(MobDraft::snbt).toList()));
        return Snbt.compound(fields);
    }
}
