/*
 * Serializes lists of bindings, each tying a behavior program to a numeric path and a slot name,
 * either alone or inside an egg document with an expression. Both directions share the same
 * checks: at most 64 bindings, a path matching PATH, a slot from SLOTS, no repeated path and slot
 * pair, and an item program for any slot other than MOB_SLOT. Each program passes through
 * BehaviorCodec in both directions, so it gets that codec's validation and size cap, while the
 * whole text is capped at 65535 UTF-8 bytes.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public final class MobBehaviorCodec {
    public static final String CAPABILITY = "mob_behaviors=1";
    public static final String LOOT_CAPABILITY = "mob-drops-v1";
    public static final String PUBLIC_CAPABILITY = "public-mob-presets-v1";
    public static final String BASE_MOB_REQUIRED = "Use base mob import";
    public static final String MOB_SLOT = "entity";

    private static final int MAX_BINDINGS = 64;
    private static final int MAX_BYTES = 0xFFFF;
    private static final Gson JSON = new GsonBuilder()
        .disableHtmlEscaping()
        .setStrictness(Strictness.STRICT)
        .create();
    /**
     * Either empty, or 1 to 16 slash-separated numbers from 0 to 9999 without leading zeros:
     * "0/12/3" matches, while "01" and "1//2" do not.
     */
    private static final Pattern PATH = Pattern.compile("(?:(?:0|[1-9][0-9]{0,3})(?:/(?:0|[1-9][0-9]{0,3})){0,15})?");
    private static final Set<String> SLOTS = Set.of(
        MOB_SLOT, "mainhand", "offhand", "feet", "legs", "chest", "head", "body", "saddle"
    );

    private MobBehaviorCodec() {
    }

    public static String encodeBindings(List<Binding> bindings) {
        return limit(JSON.toJson(array(bindings)));
    }

    public static List<Binding> decodeBindings(String input) {
        return bindings(parse(input));
    }

    public static String encodeDocument(String expression, List<Binding> bindings) {
        if (expression == null || expression.isBlank()) {
            throw invalid("Egg is empty");
        }
        JsonObject document = new JsonObject();
        document.addProperty("expression", expression);
        document.add("bindings", array(bindings));
        return limit(JSON.toJson(document));
    }

    public static Document decodeDocument(String input) {
        JsonObject document = object(parse(input), Set.of("expression", "bindings"));
        String expression = text(document.get("expression"));
        if (expression.isBlank()) {
            throw invalid("Egg is empty");
        }
        return new Document(expression, bindings(document.get("bindings")));
    }

    /**
     * Encoding mirrors decoding: the count limit, the location checks and the item-program rule
     * all run before anything is written.
     */
    private static JsonArray array(List<Binding> bindings) {
        if (bindings.size() > MAX_BINDINGS) {
            throw invalid("Too many mob behaviors");
        }
        // Holds path:slot keys. A path contains only digits and slashes, so joining with a colon
        // cannot make two different pairs collide.
        HashSet<String> locations = new HashSet<>();
        JsonArray array = new JsonArray();
        for (Binding binding : bindings) {
            validateKey(binding.path(), binding.slot(), locations);
            if (!binding.slot().equals(MOB_SLOT)) {
                BehaviorCatalog.requireItemProgram(binding.program());
            }
            JsonObject object = new JsonObject();
            object.addProperty("path", binding.path());
            object.addProperty("slot", binding.slot());
            // encode applies the 18000-byte cap to each program, and the reparse then checks that
            // program text against the 65535-byte limit before nesting it as an object.
            object.add("program", parse(BehaviorCodec.encode(binding.program())));
            array.add(object);
        }
        return array;
    }

    private static List<Binding> bindings(JsonElement element) {
        // A missing key, JSON null or any non-array all fail here with the same message.
        if (element == null || !element.isJsonArray()) {
            throw invalid("Expected mob behaviors");
        }
        JsonArray array = element.getAsJsonArray();
        if (array.size() > MAX_BINDINGS) {
            throw invalid("Too many mob behaviors");
        }
        HashSet<String> locations = new HashSet<>();
        ArrayList<Binding> bindings = new ArrayList<>();
        for (JsonElement item : array) {
            JsonObject object = object(item, Set.of("path", "slot", "program"));
            String path = text(object.get("path"));
            String slot = text(object.get("slot"));
            validateKey(path, slot, locations);
            // The program is turned back into text so that each one gets exactly the parsing,
            // validation and 18000-byte cap of a standalone program.
            BehaviorProgram program = BehaviorCodec.decode(JSON.toJson(object.get("program")));
            if (!slot.equals(MOB_SLOT)) {
                BehaviorCatalog.requireItemProgram(program);
            }
            bindings.add(new Binding(path, slot, program));
        }
        // The returned list is immutable, matching the records built from it.
        return List.copyOf(bindings);
    }

    private static void validateKey(String path, String slot, Set<String> locations) {
        // Both null checks come before the regex and set lookups. The location check runs before
        // the program is decoded, so a bad location is reported first.
        if (path == null || !PATH.matcher(path).matches() || slot == null || !SLOTS.contains(slot)) {
            throw invalid("Invalid mob behavior location");
        }
        if (!locations.add(path + ":" + slot)) {
            throw invalid("Duplicate mob behavior location");
        }
    }

    private static JsonElement parse(String input) {
        try {
            // limit runs first, so null input reports "Mob behaviors are empty" and oversize input
            // fails before Gson parses anything.
            return JSON.fromJson(limit(input), JsonElement.class);
        } catch (JsonParseException exception) {
            throw invalid("Invalid mob behaviors");
        }
    }

    private static JsonObject object(JsonElement element, Set<String> fields) {
        if (element == null || !element.isJsonObject() || !element.getAsJsonObject().keySet().equals(fields)) {
            throw invalid("Invalid mob behavior fields");
        }
        return element.getAsJsonObject();
    }

    private static String text(JsonElement element) {
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw invalid("Expected text");
        }
        return element.getAsString();
    }

    private static String limit(String input) {
        if (input == null) {
            throw invalid("Mob behaviors are empty");
        }
        // The same pattern as BehaviorCodec.limited: the cheap char count first, then the UTF-8
        // byte count.
        if (input.length() > MAX_BYTES || input.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw invalid("Egg and behaviors exceed the packet limit");
        }
        return input;
    }

    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }

    public record Binding(String path, String slot, BehaviorProgram program) {
    }

    public record Document(String expression, List<Binding> bindings) {
    }
}
