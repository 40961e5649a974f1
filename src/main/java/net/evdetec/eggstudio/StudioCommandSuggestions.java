/*
 * Produces Tab completions and usage text for behavior commands typed into a text box, with or
 * without a leading slash. complete splits the input into the command word, the finished words
 * before the last space, and the word being typed. The count of finished words decides what is
 * offered: command names, a self/other target, or per-command argument values from arguments and
 * position. Each suggestion keeps the typed text up to the last space and adds the candidate and a
 * trailing space, so accepting one leaves the box ready for the next word. label and usage turn a
 * bare command name into its syntax line.
 */
package net.evdetec.eggstudio;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.melnonix.studio.behavior.BehaviorCommand;

/**
 * Tab suggestions for behavior commands, chosen by the position of the word being typed.
 */
final class StudioCommandSuggestions {
    /**
     * Known command names; complete and usage return nothing for a first word outside this list.
     */
    private static final List<String> ROOTS = BehaviorCommand.names();
    private static final List<String> TARGETS = List.of("self", "other");

    private StudioCommandSuggestions() {}

    static List<String> complete(String input) {
        String text = input.stripLeading();
        String slash = text.startsWith("/") ? "/" : "";
        String bare = text.substring(slash.length());
        // The last space separates finished words from the one being typed; a trailing space makes
        // the typed word empty, so "give self " asks for slot 0 of give.
        int separator = bare.lastIndexOf(' ');
        String root = root(bare);
        if (separator < 0) {
            // Names containing the typed text are kept; those that start with it sort first, then
            // alphabetically, so "gi" lists a name beginning with "gi" before one that only
            // contains it.
            return ROOTS.stream()
                .filter(name -> name.contains(root))
                .sorted(Comparator.comparing((String name) -> !name.startsWith(root))
                    .thenComparing(name -> name))
                .map(name -> slash + name + " ")
                .toList();
        }
        // Arguments are offered only for known commands, and say gets none.
        if (!ROOTS.contains(root) || root.equals("say")) return List.of();
        String value = bare.substring(separator + 1).toLowerCase(Locale.ROOT);
        String[] previous = bare.substring(0, separator).strip().split(" +");
        // Cut from text rather than bare so any slash stays in every returned suggestion; the +1
        // keeps the separating space.
        String prefix = text.substring(0, separator + slash.length() + 1);
        // One finished word means the target is being typed; typing "@s" also brings up self.
        List<String> suggestions = previous.length == 1
            ? TARGETS.stream()
                .filter(candidate -> candidate.startsWith(value)
                    || candidate.equals("self") && "@s".startsWith(value))
                .toList()
            : arguments(root, previous, value);
        return suggestions.stream().map(candidate -> prefix + candidate + " ").toList();
    }

    private static List<String> arguments(String root, String[] previous, String input) {
        // Slot counts arguments after the command word and target: typing the 1 in "give self
        // diamond 1" leaves previous as give, self, diamond, so slot is 1.
        int slot = previous.length - 2;
        return switch (root) {
            case "give" -> slot == 0 ? registry("item", input) : at(slot, 1, input, "1", "4", "16");
            case "cb-sound", "cb-stopsound" ->
                slot == 0 ? registry("sound", input)
                    : root.equals("cb-sound") && slot < 3 ? matching(input, "1", "0.5", "2") : List.of();
            case "cb-particle", "cb-particle-force" -> switch (slot) {
                case 0 -> registry("particle", input);
                case 1 -> matching(input, "24", "64", "100", "200");
                case 2 -> matching(input, "0.2", "0.4", "1", "1,0.2,1");
                case 3 -> matching(input, "0", "0.1", "0.5", "1");
                default -> List.of();
            };
            case "cb-effect", "cb-remove-effect" -> {
                if (slot == 0) yield registry("effect", input);
                if (root.equals("cb-remove-effect")) yield List.of();
                yield switch (slot) {
                    case 1 -> matching(input, "100", "200", "600", "1200");
                    case 2 -> matching(input, "1", "2", "3", "4", "5");
                    case 3 -> matching(input, "false", "true");
                    default -> List.of();
                };
            }
            case "cb-glow" -> at(slot, 0, input, "true", "false");
            case "cb-weather" -> at(slot, 0, input, "clear", "rain");
            case "cb-velocity" -> slot < 3 ? matching(input, "0", "1", "-1", "0.5") : List.of();
            case "cb-push", "cb-look", "cb-tp" -> position(root, slot, previous, input);
            case "cb-heal", "cb-feed", "cb-saturation" -> at(slot, 0, input, "4", "10", "20");
            case "cb-fire", "cb-freeze" -> at(slot, 0, input, "0", "60", "100", "200");
            case "cb-air" -> at(slot, 0, input, "0", "150", "300");
            case "cb-time" -> at(slot, 0, input, "0", "6000", "12000", "18000");
            case "cb-fall-distance" -> at(slot, 0, input, "0", "5", "20", "32");
            default -> List.of();
        };
    }

    /**
     * The first argument sets how later slots are read: "location" shifts the coordinates two
     * slots (a world comes first) and "relative" one; any other word counts as the first value
     * itself.
     */
    private static List<String> position(String root, int slot, String[] previous, String input) {
        boolean teleport = root.equals("cb-tp");
        if (slot == 0) return teleport ? matching(input, "~", "relative", "0") : matching(input, "0", "relative", "location");
        String mode = previous[2]; // previous[0] is the root and previous[1] is the target.
        int offset = mode.equals("location") ? 2 : mode.equals("relative") ? 1 : 0;
        if (mode.equals("location") && slot == 1) return registry("world", input);
        // For cb-tp with "relative", slots 1 to 3 get coordinates and slots 4 and 5 angles; with a
        // plain first word, slots 0 to 2 are coordinates and 3 and 4 angles.
        if (offset > 0 && slot < offset + 3 || teleport && slot < 3) {
            return matching(input, "~", "0", "1", "-1");
        }
        if (teleport && slot - offset < 5) return matching(input, "0", "90", "-90");
        if (root.equals("cb-push") && slot - offset < (offset > 0 ? 5 : 2)) {
            return matching(input, "0.5", "0", "1", "-1");
        }
        if (root.equals("cb-look") && offset == 0) {
            return at(slot, 1, input, "0", "45", "-45", "90", "-90");
        }
        return List.of();
    }

    /**
     * Only minecraft: namespaced entries are offered, except worlds, which are kept as returned.
     */
    private static List<String> registry(String field, String input) {
        return StudioBehaviorSuggestions.registryValues(field, input).stream()
            .filter(value -> field.equals("world") || value.startsWith("minecraft:"))
            .toList();
    }

    /**
     * Offers choices at a single slot only, so any other slot gets nothing.
     */
    private static List<String> at(int slot, int expected, String input, String... choices) {
        return slot == expected ? matching(input, choices) : List.of();
    }

    private static List<String> matching(String input, String... choices) {
        return List.of(choices).stream().filter(value -> value.startsWith(input)).toList();
    }

    /**
     * A single word is a bare command name and is shown as its full usage; longer suggestions are
     * shown as they are.
     */
    static String label(String suggestion) {
        String text = suggestion.strip();
        String usage = usage(text);
        return text.indexOf(' ') < 0 && !usage.isEmpty() ? usage : text;
    }

    /**
     * Returns the syntax with a leading slash, or an empty string when the first word is no known
     * command; a syntax that already starts with the name is not prefixed twice.
     */
    static String usage(String input) {
        String text = input.stripLeading();
        String root = root(text.startsWith("/") ? text.substring(1) : text);
        if (!ROOTS.contains(root)) return "";
        String syntax = BehaviorCommand.usage(root);
        if (syntax == null || syntax.isBlank()) return "/" + root;
        return "/" + (syntax.equals(root) || syntax.startsWith(root + " ") ? syntax : root + " " + syntax);
    }

    private static String root(String text) {
        int end = text.indexOf(' ');
        String root = (end < 0 ? text : text.substring(0, end)).toLowerCase(Locale.ROOT);
        // The minecraft: prefix is dropped only for say and give, so those two match their plain
        // names; substring(10) removes exactly that prefix.
        return root.equals("minecraft:say") || root.equals("minecraft:give") ? root.substring(10) : root;
    }
}
