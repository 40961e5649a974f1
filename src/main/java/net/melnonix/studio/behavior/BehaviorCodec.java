/*
 * Converts behavior programs to and from strict JSON text, and wraps a program together with an
 * item expression in one item document. Encoding passes the program through
 * BehaviorCatalog.validate, serializes it with Gson and rejects output over the size cap. Decoding
 * parses with a strict Gson instance, then walks the tree through helpers that demand an exact key
 * set and exact JSON types before building records, and validates the result again. Every failure
 * surfaces as IllegalArgumentException carrying a short user-facing message. A lone program is
 * capped at MAX_PROGRAM_BYTES, while a whole item document gets the larger MAX_DOCUMENT_BYTES cap.
 */
package net.melnonix.studio.behavior;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.Strictness;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

public final class BehaviorCodec {
    public static final String CAPABILITY = "behaviors=1";
    public static final String ADVANCED_CAPABILITY = "advanced_behaviors=1";
    public static final String MOB_TARGETS_CAPABILITY = "mob_targets=1";
    public static final String AREA_PARTICLES_CAPABILITY = "area_particles=1";
    public static final String MOB_DESIGN_CAPABILITY = "mob_design=1";
    public static final String COMMAND_CAPABILITY = "commands=1";
    public static final String BASE_ITEM_REQUIRED = "Use base item import";
    /**
     * Checked both as a character count and as a UTF-8 byte count: 6000 three-byte characters
     * (18000 bytes) pass, but one more such character fails.
     */
    public static final int MAX_PROGRAM_BYTES = 18000;
    /**
     * 0xFFFF is 65535 bytes, the cap for a whole item document including its nested program.
     */
    private static final int MAX_DOCUMENT_BYTES = 0xFFFF;
    private static final Gson JSON = new GsonBuilder()
        .disableHtmlEscaping()
        .setStrictness(Strictness.STRICT)
        .create();
    /**
     * The exact top-level key set of a program: object() compares with equals, so both a missing
     * key and an extra key fail.
     */
    private static final Set<String> PROGRAM_KEYS = Set.of(
        "uses",
        "cooldownTicks",
        "showUses",
        "consumeClick",
        "rules"
    );

    private BehaviorCodec() {
    }

    public static String encode(BehaviorProgram program) {
        // Validation runs before serialization, so only programs the catalog accepts get
        // serialized. The size check has to come afterwards, because the UTF-8 length is known
        // only once the text exists.
        return limited(JSON.toJson(BehaviorCatalog.validate(program)), MAX_PROGRAM_BYTES, "Behavior program is too large");
    }

    public static BehaviorProgram decode(String input) {
        // parse applies the null and size checks before Gson sees the text, and decodeProgram then
        // builds and validates the records.
        return decodeProgram(parse(input, MAX_PROGRAM_BYTES, "Behavior program"));
    }

    public static String encodeItem(String expression, BehaviorProgram program) {
        if (expression == null || expression.isBlank()) {
            throw invalid("Item is empty");
        }

        JsonObject item = new JsonObject();
        item.addProperty("expression", expression);
        // The program is encoded (validated and size-checked) and then reparsed into a tree, so it
        // nests as a JSON object rather than as a quoted string.
        item.add("behavior", parse(encode(BehaviorCatalog.requireItemProgram(program)), MAX_PROGRAM_BYTES, "Behavior program"));
        return limited(JSON.toJson(item), MAX_DOCUMENT_BYTES, "Item and behaviors exceed the packet limit");
    }

    public static ItemDocument decodeItem(String input) {
        JsonObject root = object(parse(input, MAX_DOCUMENT_BYTES, "Item document"), Set.of("expression", "behavior"));
        String expression = text(root.get("expression"));
        if (expression.isBlank()) {
            throw invalid("Item is empty");
        }
        JsonElement behavior = root.get("behavior");
        // Re-serializing the nested behavior and checking it against the program cap means an item
        // document can never carry a program larger than a standalone decode would accept.
        limited(JSON.toJson(behavior), MAX_PROGRAM_BYTES, "Behavior program is too large");
        return new ItemDocument(expression, BehaviorCatalog.requireItemProgram(decodeProgram(behavior)));
    }

    /**
     * Walks rules, then the blocks inside each rule, rejecting block ids unknown to
     * BehaviorCatalog.block. The assembled program goes through the same validate call that encode
     * uses.
     */
    private static BehaviorProgram decodeProgram(JsonElement element) {
        JsonObject root = object(element, PROGRAM_KEYS);
        ArrayList<BehaviorProgram.Rule> rules = new ArrayList<>();
        for (JsonElement ruleElement : array(root.get("rules"), BehaviorProgram.MAX_RULES, "Too many event chains")) {
            JsonObject ruleObject = object(ruleElement, Set.of("trigger", "blocks"));
            ArrayList<BehaviorProgram.Block> blocks = new ArrayList<>();
            for (JsonElement blockElement : array(ruleObject.get("blocks"), BehaviorProgram.MAX_BLOCKS, "Too many blocks in a chain")) {
                JsonObject blockObject = object(blockElement, Set.of("id", "args"));
                String id = text(blockObject.get("id"));
                BehaviorCatalog.BlockType type = BehaviorCatalog.block(id);
                if (type == null) {
                    throw invalid("Unknown behavior block");
                }
                JsonElement argsElement = blockObject.get("args");
                // Only the number of entries is compared here: for a type with two fields, three
                // args fail, while two args with any names pass this check.
                if (!argsElement.isJsonObject() || argsElement.getAsJsonObject().size() > type.fields().size()) {
                    throw invalid("Invalid block fields");
                }
                LinkedHashMap<String, String> args = new LinkedHashMap<>();
                // LinkedHashMap keeps the JSON key order. Every value must be a JSON string, so a
                // number such as 5 in args is rejected by text().
                argsElement.getAsJsonObject().entrySet().forEach(entry -> args.put(entry.getKey(), text(entry.getValue())));
                blocks.add(new BehaviorProgram.Block(id, args));
            }
            rules.add(new BehaviorProgram.Rule(text(ruleObject.get("trigger")), blocks));
        }

        return BehaviorCatalog.validate(new BehaviorProgram(
            integer(root.get("uses")),
            integer(root.get("cooldownTicks")),
            bool(root.get("showUses")),
            bool(root.get("consumeClick")),
            rules
        ));
    }

    /**
     * A null input reports "<label> is empty", and size is checked before parsing. Parse errors
     * become "Invalid " plus the lowercased label, so "Item document" yields "Invalid item
     * document".
     */
    private static JsonElement parse(String input, int maxBytes, String label) {
        if (input == null) {
            throw invalid(label + " is empty");
        }
        limited(input, maxBytes, label + " is too large");
        try {
            return JSON.fromJson(input, JsonElement.class);
        } catch (JsonParseException exception) {
            throw invalid("Invalid " + label.toLowerCase(Locale.ROOT));
        }
    }

    private static String limited(String input, int maxBytes, String message) {
        // UTF-8 never uses fewer bytes than the string has chars, so the cheap length test never
        // rejects input that the byte count would allow.
        if (input.length() > maxBytes || input.getBytes(StandardCharsets.UTF_8).length > maxBytes) {
            throw invalid(message);
        }
        return input;
    }

    private static JsonObject object(JsonElement element, Set<String> keys) {
        // A null element fails too. Key order does not matter, since Set equality ignores it.
        if (element == null || !element.isJsonObject() || !element.getAsJsonObject().keySet().equals(keys)) {
            throw invalid("Invalid behavior fields");
        }
        return element.getAsJsonObject();
    }

    private static JsonArray array(JsonElement element, int maximum, String limitMessage) {
        // Rule lists and block lists both go through here, so both report "Expected a block list".
        if (!element.isJsonArray()) {
            throw invalid("Expected a block list");
        }
        JsonArray array = element.getAsJsonArray();
        if (array.size() > maximum) {
            throw invalid(limitMessage);
        }
        return array;
    }

    private static String text(JsonElement element) {
        // Numbers and booleans are rejected even though Gson could render them as strings.
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw invalid("Expected text");
        }
        return element.getAsString();
    }

    private static int integer(JsonElement element) {
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw invalid("Expected a whole number");
        }
        try {
            // Parsing the literal text makes 3.0, 1e3 and values beyond the int range fail,
            // instead of being truncated or wrapped.
            return Integer.parseInt(element.getAsString());
        } catch (NumberFormatException exception) {
            throw invalid("Expected a whole number");
        }
    }

    private static boolean bool(JsonElement element) {
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw invalid("Expected a checkbox value");
        }
        return element.getAsBoolean();
    }

    /**
     * Returns rather than throws, so callers write throw invalid(...) and the compiler sees that
     * the branch ends.
     */
    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }

    public record ItemDocument(String expression, BehaviorProgram behavior) {
    }
}
