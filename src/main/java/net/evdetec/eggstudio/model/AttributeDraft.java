/*
 * Holds one attribute entry as an ordered map of raw SNBT values plus a separate ModifierDraft
 * list. parse pulls modifiers out of the map so they live only in the list. snbt puts them back
 * only when the list is non-empty, while other fields keep their parsed text and order.
 */
package net.evdetec.eggstudio.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One attribute entry with its modifiers. */
public final class AttributeDraft {
    private final Map<String, String> fields;
    private final List<ModifierDraft> modifiers = new ArrayList<>();

    public AttributeDraft(String attribute, double base) {
        this(new LinkedHashMap<>());
        id(attribute);
        base(base);
    }

    private AttributeDraft(Map<String, String> fields) {
        this.fields = fields;
    }

    static AttributeDraft parse(String snbt) {
        AttributeDraft result = new AttributeDraft(Snbt.readCompound(snbt));
        String list = result.fields.remove("modifiers");
        if (list != null) {
            Snbt.readList(list).forEach(item -> result.modifiers.add(ModifierDraft.parse(item)));
        }
        return result;
    }

    public String id() {
        // A missing id reads as max_health, and a missing base as 0.
        return Snbt.resourceId(Snbt.unquote(fields.getOrDefault("id", "max_health")));
    }

    public void id(String attribute) {
        fields.put("id", Snbt.quote(Snbt.resourceId(attribute)));
    }

    public double base() {
        return Snbt.number(fields.getOrDefault("base", "0"));
    }

    public void base(double base) {
        fields.put("base", Snbt.decimal(base));
    }

    public List<ModifierDraft> modifiers() {
        return modifiers;
    }

    /**
     * This is the live map, so edits here change the snbt output; after parse it never holds
     * modifiers.
     */
    public Map<String, String> rawFields() {
        return fields;
    }

    public String snbt() {
        LinkedHashMap<String, String> result = new LinkedHashMap<>(fields);
        if (!modifiers.isEmpty()) {
            result.put("modifiers", Snbt.list(modifiers.stream().map(ModifierDraft::snbt).toList()));
        }
        return Snbt.compound(result);
    }
}
