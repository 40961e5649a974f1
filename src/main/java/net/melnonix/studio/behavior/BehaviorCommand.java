/*
 * Parses one user-entered command line into a normalized Parsed value, checked against a fixed,
 * insertion-ordered table of allowed commands. parse strips an optional leading slash and maps the
 * minecraft: forms of say and give. It then looks up the Syntax and branches: say keeps its raw
 * message, text commands keep everything after the target, give is rewritten with a namespaced
 * item, and the rest are split into arguments and checked against count ranges and per-command
 * patterns. Rejections throw IllegalArgumentException, usually with the command's usage string as
 * the message.
 */
package net.melnonix.studio.behavior;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class BehaviorCommand {
    /**
     * Applied to the raw input, before the whitespace and the leading slash are stripped.
     */
    private static final int MAX_LENGTH = 768;
    private static final String TARGET = "<self|other>";
    private static final Pattern MATERIAL = Pattern.compile("(?:minecraft:)?[a-z0-9_]{1,64}");
    private static final Pattern COUNT = Pattern.compile("[0-9]{1,2}");
    private static final Pattern PARTICLE_COUNT = Pattern.compile("[0-9]{1,3}");
    private static final Pattern ARGUMENT = Pattern.compile("[a-zA-Z0-9_.,:/~+-]+");
    /**
     * Accepts forms such as -1, 2. and .5, but not a lone - or a lone dot.
     */
    private static final String DECIMAL = "-?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)";
    /**
     * Either an absolute number or a tilde with an optional offset: 10, ~ and ~-2.5 all match.
     */
    private static final Pattern COORDINATE = Pattern.compile(DECIMAL + "|~(?:" + DECIMAL + ")?");
    private static final Pattern ROTATION = Pattern.compile(DECIMAL);
    /**
     * Built once at class initialization; its insertion order is the order names() reports.
     */
    private static final Map<String, Syntax> COMMANDS = commands();

    private BehaviorCommand() {
    }

    public static List<String> names() {
        return List.copyOf(COMMANDS.keySet());
    }

    public static String usage(String name) {
        Syntax syntax = COMMANDS.get(name);
        return syntax == null ? null : syntax.usage();
    }

    public static Parsed parse(String raw) {
        // isISOControl covers tab, newline and carriage return. Together with U+2028 and U+2029,
        // this keeps the input to a single line.
        if (raw == null || raw.length() > MAX_LENGTH || raw.codePoints().anyMatch(BehaviorCommand::invalidCharacter)) {
            throw new IllegalArgumentException("Enter one command line");
        }

        String source = raw.strip();
        if (source.startsWith("/")) {
            source = source.substring(1);
        }

        // A limit of 3 yields the name, the target and the untouched remainder: "cb-sound self a.b
        // 1 2" gives ["cb-sound", "self", "a.b 1 2"].
        String[] parts = source.split(" +", 3);
        String name = parts[0].toLowerCase(Locale.ROOT);
        // Only say and give accept the minecraft: prefix; the cb- names are looked up exactly as
        // typed, after lowercasing.
        if (name.equals("minecraft:say") || name.equals("minecraft:give")) {
            name = name.substring("minecraft:".length());
        }

        Syntax syntax = COMMANDS.get(name);
        if (syntax == null) {
            throw new IllegalArgumentException("Command unavailable");
        }
        // say has no target. Because source is stripped, "say   " splits to one part and fails,
        // while any real text is kept with its inner spacing.
        if (name.equals("say")) {
            if (parts.length < 2) {
                throw invalid(syntax);
            }
            String message = source.substring(parts[0].length()).stripLeading();
            return new Parsed(name, null, message);
        }
        if (parts.length < 2) {
            throw invalid(syntax);
        }

        // @s is accepted as an alias, and the stored target is always the normalized word.
        String target = switch (parts[1]) {
            case "self", "@s" -> "self";
            case "other" -> "other";
            default -> throw new IllegalArgumentException("Target must be self or other");
        };
        String tail = parts.length == 3 ? parts[2] : "";
        // Text commands keep the tail verbatim, including repeated spaces, and skip every argument
        // check below.
        if (syntax.text()) {
            if (tail.isBlank()) {
                throw invalid(syntax);
            }
            return new Parsed(name, target, tail);
        }

        // The first split already consumed the spaces before the tail, so the tail never starts
        // with a space, and splitting it yields no empty leading argument.
        String[] arguments = tail.isEmpty() ? new String[0] : tail.split(" +");
        if (name.equals("give")) {
            return new Parsed(name, target, give(syntax, arguments));
        }
        // A leading keyword shifts the allowed counts: cb-tp with "relative" takes 4 to 6
        // arguments, cb-look with "location" exactly 5, and cb-push with "relative" 5 or 6. Any
        // other command given a keyword fails.
        int prefix = arguments.length == 0 ? 0 : switch (arguments[0]) {
            case "location" -> 5;
            case "relative" -> 4;
            default -> 0;
        };
        int minimum, maximum;
        if (prefix == 0) {
            minimum = syntax.minimum();
            maximum = syntax.maximum();
        } else {
            switch (name) {
                case "cb-tp" -> {
                    if (prefix != 4) {
                        throw invalid(syntax);
                    }
                    minimum = prefix;
                    maximum = prefix + 2;
                }
                case "cb-look" -> {
                    if (prefix != 5) {
                        throw invalid(syntax);
                    }
                    minimum = prefix;
                    maximum = prefix;
                }
                case "cb-push" -> {
                    if (prefix != 4) {
                        throw invalid(syntax);
                    }
                    minimum = prefix + 1;
                    maximum = prefix + 2;
                }
                default -> throw invalid(syntax);
            }
        }
        if (arguments.length < minimum || arguments.length > maximum) {
            throw invalid(syntax);
        }
        // The character check also covers the keyword itself, and it runs after the count check.
        for (String argument : arguments) {
            if (!ARGUMENT.matcher(argument).matches()) {
                throw invalid(syntax);
            }
        }
        if (name.equals("cb-tp")) {
            // A start of 1 skips the "relative" keyword: in "relative ~ ~1 ~ 90" the three tildes
            // are coordinates and 90 is a rotation.
            validateTeleport(syntax, arguments, prefix == 0 ? 0 : 1);
        }
        // arguments[1] always exists here, because a keyword leads to rejection for these commands
        // and their minimum count is 2.
        if (name.equals("cb-particle") || name.equals("cb-particle-force")) {
            int maximumCount = name.equals("cb-particle") ? 200 : 400;
            // Matching at most three digits before parseInt rules out signs and overflow. A count
            // of 0 then fails the range check, and 250 fails it for cb-particle but passes for
            // cb-particle-force.
            if (!PARTICLE_COUNT.matcher(arguments[1]).matches()) {
                throw invalid(syntax);
            }
            int count = Integer.parseInt(arguments[1]);
            if (count < 1 || count > maximumCount) {
                throw invalid(syntax);
            }
        }
        // Joining with single spaces collapses the runs of spaces in the input.
        return new Parsed(name, target, String.join(" ", arguments));
    }

    private static void validateTeleport(Syntax syntax, String[] arguments, int start) {
        for (int index = start; index < arguments.length; index++) {
            // The first three arguments from start must be coordinates, and any later ones must be
            // plain decimals.
            Pattern pattern = index < start + 3 ? COORDINATE : ROTATION;
            if (!pattern.matcher(arguments[index]).matches()) {
                throw invalid(syntax);
            }
        }
    }

    private static boolean invalidCharacter(int point) {
        return Character.isISOControl(point) || point == 0x2028 || point == 0x2029;
    }

    private static String give(Syntax syntax, String[] arguments) {
        // give skips the generic ARGUMENT check, since MATERIAL and COUNT already constrain both
        // of its arguments.
        if (arguments.length < 1 || arguments.length > 2 || !MATERIAL.matcher(arguments[0]).matches()) {
            throw invalid(syntax);
        }
        // A bare name gets the namespace: "diamond 01" becomes "minecraft:diamond 1", because
        // parseInt also drops the leading zero.
        String item = arguments[0].contains(":") ? arguments[0] : "minecraft:" + arguments[0];
        if (arguments.length == 1) {
            return item;
        }
        if (!COUNT.matcher(arguments[1]).matches()) {
            throw invalid(syntax);
        }
        int count = Integer.parseInt(arguments[1]);
        if (count < 1 || count > 16) {
            throw invalid(syntax);
        }
        return item + " " + count;
    }

    private static IllegalArgumentException invalid(Syntax syntax) {
        return new IllegalArgumentException(syntax.usage());
    }

    private static Map<String, Syntax> commands() {
        LinkedHashMap<String, Syntax> commands = new LinkedHashMap<>();
        // Text commands never reach the count check, so their minimum and maximum are 0.
        commands.put("say", new Syntax("say <text>", 0, 0, true));
        commands.put("give", new Syntax("give <self|other> <item> [count 1..16]", 1, 2, false));
        for (String name : List.of("msg", "title", "subtitle", "actionbar")) {
            String command = "cb-" + name;
            commands.put(command, new Syntax(command + " " + TARGET + " <text>", 0, 0, true));
        }
        for (String name : List.of("clear-title", "clear-effects", "extinguish", "reset-weather", "reset-time")) {
            add(commands, name, "", 0, 0);
        }
        add(commands, "sound", "<sound> [volume] [pitch]", 1, 3);
        add(commands, "stopsound", "[sound]", 0, 1);
        add(commands, "particle", "<particle> <count 1..200> [spread] [speed]", 2, 4);
        add(commands, "particle-force", "<particle> <count 1..400> [spread] [speed]", 2, 4);
        add(commands, "effect", "<effect> <ticks> [level] [hide particles]", 2, 4);
        add(commands, "remove-effect", "<effect>", 1, 1);
        add(commands, "heal", "[amount]", 0, 1);
        add(commands, "feed", "[food]", 0, 1);
        add(commands, "fire", "<ticks>", 1, 1);
        add(commands, "glow", "<true|false>", 1, 1);
        add(commands, "velocity", "<x> <y> <z>", 3, 3);
        add(commands, "push", "[position] <strength> [vertical]", 1, 2);
        add(commands, "look", "<yaw pitch|position>", 2, 2);
        add(commands, "tp", "[relative] <x> <y> <z> [yaw] [pitch]", 3, 5);
        add(commands, "tag-add", "<tag>", 1, 1);
        add(commands, "tag-remove", "<tag>", 1, 1);
        add(commands, "freeze", "<ticks>", 1, 1);
        add(commands, "fall-distance", "<distance>", 1, 1);
        add(commands, "weather", "<clear|rain>", 1, 1);
        add(commands, "time", "<ticks>", 1, 1);
        add(commands, "air", "<ticks>", 1, 1);
        add(commands, "saturation", "<amount>", 1, 1);
        return Collections.unmodifiableMap(commands);
    }

    /**
     * Prefixes "cb-" and inserts the target placeholder, giving for example "cb-heal <self|other>
     * [amount]". An empty argument string leaves just "cb-extinguish <self|other>".
     */
    private static void add(Map<String, Syntax> commands, String name, String arguments, int minimum, int maximum) {
        String command = "cb-" + name;
        String usage = command + " " + TARGET + (arguments.isEmpty() ? "" : " " + arguments);
        commands.put(command, new Syntax(usage, minimum, maximum, false));
    }

    private record Syntax(String usage, int minimum, int maximum, boolean text) {
    }

    /**
     * target is null only for say. line() rebuilds the normalized text, so a give result prints as
     * "give self minecraft:diamond 3" and empty arguments leave no trailing space.
     */
    public record Parsed(String name, String target, String arguments) {
        public String line() {
            String prefix = target == null ? name : name + " " + target;
            return arguments.isEmpty() ? prefix : prefix + " " + arguments;
        }
    }
}
