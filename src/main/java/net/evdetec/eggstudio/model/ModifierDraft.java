/*
 * Wraps one attribute modifier as a map of raw SNBT values, either read from a compound by parse
 * or built from an id, an amount and an operation. Getters fall back to defaults for missing keys,
 * while setters convert and quote values before storing them. snbt() writes the map back
 * unchanged.
 */
package net.evdetec.eggstudio.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A single attribute modifier's editable fields. */
public final class ModifierDraft {

    /**
     * The only values operation(String) accepts; the first one is also the getter's default.
     */
    public static final List<String> OPERATIONS = List.of(
            "add_value", "add_multiplied_base", "add_multiplied_total");
    private final Map<String, String> fields;

    public ModifierDraft(String id, double amount, String operation) {
        this(new LinkedHashMap<>());
        id(id);
        amount(amount);
        operation(operation);
    }

    /**
     * Keeps the given map itself, so parse preserves every field, unknown ones included, and its
     * operation is never checked.
     */
    private ModifierDraft(Map<String, String> fields) {
        this.fields = fields;
    }

    static ModifierDraft parse(String snbt) {
        return new ModifierDraft(Snbt.readCompound(snbt));
    }

    public String id() {
        return Snbt.resourceId(Snbt.unquote(fields.getOrDefault("id", "modifier")));
    }
    public void id(String value) {
        fields.put("id", Snbt.quote(Snbt.resourceId(value)));
    }
    public double amount() {
        return Snbt.number(fields.getOrDefault("amount", "0"));
    }
    public void amount(double value) {
        fields.put("amount", Snbt.decimal(value));
    }
    public String operation() {
        return Snbt.unquote(fields.getOrDefault("operation", OPERATIONS.get(0)));
    }
    public void operation(String value) {
        if (!OPERATIONS.contains(value)) throw new IllegalArgumentException("Unknown modifier operation");
        fields.put("operation", Snbt.quote(value));
    }
    public Map<String, String> rawFields() {
        return fields;
    }
    public String snbt() {
        return Snbt.compound(fields);
    }
}
