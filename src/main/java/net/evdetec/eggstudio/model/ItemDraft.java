/*
 * Holds an item stack as an id, a positive count, component name to raw SNBT value, and any other
 * top-level fields, and turns it back into SNBT. Input comes through parse, which splits an SNBT
 * compound, or through parseExpression, which also accepts a give-command style id with bracketed
 * components. Both fill the same maps that the editing methods change, and snbt() rebuilds the
 * compound from those maps. The enchantment, name and lore helpers write into the components map,
 * so they and direct components() edits see each other's changes.
 */
package net.evdetec.eggstudio.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.melnonix.studio.behavior.BehaviorProgram;

/**
 * An item stack's SNBT with structural helpers only where the data model defines safe defaults,
 * such as a missing {@code count}.
 */
public final class ItemDraft {

    private static final String ENCHANTMENTS = "minecraft:enchantments";
    private static final String STORED_ENCHANTMENTS = "minecraft:stored_enchantments";
    private static final String CUSTOM_NAME = "minecraft:custom_name";
    private static final String LORE = "minecraft:lore";
    /**
     * Matches a leading give command: an optional slash, an optional minecraft: namespace, the
     * word give, then one target token with no whitespace in it. Only the text after the match is
     * kept.
     */
    private static final Pattern GIVE = Pattern.compile(
            "^/?(?:minecraft:)?give\\s+\\S+\\s+");
    /**
     * Matches a trailing amount of 1 or more, set off by whitespace and written without a leading
     * zero, so a trailing " 0" or " 05" is not taken as a count.
     */
    private static final Pattern AMOUNT = Pattern.compile(
            "\\s+([1-9][0-9]*)$");

    private String itemId;
    private int count = 1;
    /**
     * Keyed by component name in insertion order; a name starting with ! is kept as its own key,
     * separate from the plain name.
     */
    private final Map<String, String> components = new LinkedHashMap<>();
    /**
     * Holds the top-level fields other than id, count and components verbatim and in order, so
     * snbt() writes them back.
     */
    private final Map<String, String> rawFields = new LinkedHashMap<>();
    /**
     * Carried with the draft but never written by snbt().
     */
    private BehaviorProgram behavior = BehaviorProgram.EMPTY;

    public ItemDraft(String itemId) {
        itemId(itemId);
    }

    /**
     * Pulls out id, which is required, plus count and components, and leaves everything else in
     * rawFields. The count goes through count(int), so a value below 1 throws. Component names go
     * through Snbt.resourceId, with a leading ! put back in front of the converted rest.
     */
    public static ItemDraft parse(String snbt) {
        Map<String, String> fields = Snbt.readCompound(snbt);
        String id = fields.remove("id");
        if (id == null) throw new IllegalArgumentException("Missing item ID");
        ItemDraft item = new ItemDraft(Snbt.unquote(id));
        String count = fields.remove("count");
        if (count != null) item.count(Snbt.integer(count));
        String components = fields.remove("components");
        if (components != null) Snbt.readCompound(components).forEach((name, value) ->
                item.components.put(name.startsWith("!") ? "!" + Snbt.resourceId(name.substring(1))
                        : Snbt.resourceId(name), value));
        item.rawFields.putAll(fields);
        return item;
    }

    public static ItemDraft parseExpression(String expression) {
        String text = expression.strip();
        if (text.startsWith("{")) return parse(text);
        Matcher give = GIVE.matcher(text);
        if (give.find()) text = text.substring(give.end());
        Matcher amount = AMOUNT.matcher(text);
        int count = 1;
        if (amount.find()) {
            // A digit run beyond int range makes Integer.parseInt throw NumberFormatException.
            count = Integer.parseInt(amount.group(1));
            text = text.substring(0, amount.start()).stripTrailing();
        }
        int bracket = text.indexOf('[');
        ItemDraft item = new ItemDraft(bracket < 0 ? text : text.substring(0, bracket));
        item.count(count);
        if (bracket >= 0) Snbt.readComponents(text.substring(bracket))
                .forEach((name, value) -> item.components.put(name, name.startsWith("!") ? "{}" : value));
        return item;
    }

    public String itemId() { return itemId; }
    public void itemId(String value) { itemId = Snbt.resourceId(value); }
    public int count() { return count; }
    public void count(int value) {
        if (value < 1) throw new IllegalArgumentException("Item count must be positive");
        count = value;
    }
    /**
     * Returns the live map rather than a copy, so edits by callers show up in snbt().
     */
    public Map<String, String> components() { return components; }
    public Map<String, String> rawFields() { return rawFields; }
    public BehaviorProgram behavior() { return behavior; }
    public void behavior(BehaviorProgram value) { behavior = value; }

    /**
     * Builds a fresh map from the plain or stored component on each call; it is empty when the
     * component is absent, and changing it does not touch the draft.
     */
    public Map<String, Integer> enchantments(boolean stored) {
        Map<String, Integer> values = new LinkedHashMap<>();
        String data = components.get(stored ? STORED_ENCHANTMENTS : ENCHANTMENTS);
        if (data != null) Snbt.readCompound(data).forEach((id, level) ->
                values.put(Snbt.resourceId(id), Snbt.integer(level)));
        return values;
    }

    public void enchantment(String id, int level) {
        enchantment(id, level, false);
    }

    public void enchantment(String id, int level, boolean stored) {
        if (level < 0) throw new IllegalArgumentException("Enchantment level must be nonnegative");
        String component = stored ? STORED_ENCHANTMENTS : ENCHANTMENTS;
        String enchantmentId = Snbt.resourceId(id);
        // Example: enchantment("sharpness", 5) on a bare item leaves one entry with the value "5"
        // under minecraft:enchantments.
        Map<String, Integer> values = enchantments(stored);
        if (level == 0) values.remove(enchantmentId);
        else values.put(enchantmentId, level);
        // When no enchantment is left, the whole component is dropped rather than written as an
        // empty compound.
        if (values.isEmpty()) {
            components.remove(component);
            return;
        }
        Map<String, String> serialized = new LinkedHashMap<>();
        values.forEach((name, value) -> serialized.put(name, value.toString()));
        // Clears the !-prefixed key for the same component, so after a write the draft never holds
        // both that key and the plain one.
        components.remove("!" + component);
        components.put(component, Snbt.compound(serialized));
    }

    public void customName(String text) {
        // Null or empty text removes the name; any other text is written as a text compound with
        // italic set to false.
        if (text == null || text.isEmpty()) components.remove(CUSTOM_NAME);
        else components.put(CUSTOM_NAME, Snbt.compound(Map.of(
                "text", Snbt.quote(text), "italic", "false")));
    }

    public void lore(List<String> lines) {
        // An empty list removes the lore; otherwise each line becomes its own non-italic text
        // compound.
        if (lines.isEmpty()) components.remove(LORE);
        else components.put(LORE, Snbt.list(lines.stream().map(line -> Snbt.compound(Map.of(
                "text", Snbt.quote(line), "italic", "false"))).toList()));
    }

    /**
     * The copy of rawFields comes first in the output. id and count are then put, and a raw key of
     * the same name is replaced where it stands. count is always written, even when it is 1, while
     * components appears only when the map is not empty.
     */
    public String snbt() {
        Map<String, String> fields = new LinkedHashMap<>(rawFields);
        fields.put("id", Snbt.quote(itemId));
        fields.put("count", Integer.toString(count));
        if (!components.isEmpty()) fields.put("components", Snbt.compound(components));
        return Snbt.compound(fields);
    }
}
