/*
 * Holds one status effect entry as an ordered map of raw SNBT values, read and written through
 * typed accessors. snbt emits the map unchanged, so unknown fields from parse survive. Setters
 * validate before writing: duration must be -1 or at least 0, amplifier 0 to 255, and a rejected
 * value leaves the map untouched.
 */
package net.evdetec.eggstudio.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** One status effect entry. */
public final class EffectDraft {
    private final Map<String, String> fields;

    public EffectDraft(String effect, int duration, int amplifier) {
        this(new LinkedHashMap<>());
        id(effect);
        duration(duration);
        amplifier(amplifier);
    }

    private EffectDraft(Map<String, String> fields) {
        this.fields = fields;
    }

    static EffectDraft parse(String snbt) {
        return new EffectDraft(Snbt.readCompound(snbt));
    }

    public String id() {
        // Missing fields read as speed, duration 0 and amplifier 0.
        return Snbt.resourceId(Snbt.unquote(fields.getOrDefault("id", "speed")));
    }

    public void id(String effect) {
        fields.put("id", Snbt.quote(Snbt.resourceId(effect)));
    }

    public int duration() {
        return Snbt.integer(fields.getOrDefault("duration", "0"));
    }

    public void duration(int duration) {
        if (duration < -1) throw new IllegalArgumentException("Duration must be -1 or a nonnegative tick count");
        fields.put("duration", Integer.toString(duration));
    }

    public int amplifier() {
        return Snbt.integer(fields.getOrDefault("amplifier", "0"));
    }

    public void amplifier(int amplifier) {
        if (amplifier < 0 || amplifier > 255) throw new IllegalArgumentException("Amplifier must be 0–255");
        fields.put("amplifier", Integer.toString(amplifier));
    }

    /**
     * Optional flags go through Snbt.flag on the same map.
     */
    public Boolean flag(String name) {
        return Snbt.flag(fields, name);
    }

    public void flag(String name, Boolean value) {
        Snbt.flag(fields, name, value);
    }

    public Map<String, String> rawFields() {
        return fields;
    }

    public String snbt() {
        return Snbt.compound(fields);
    }
}
