/*
 * Produces ranked autocomplete suggestions for behavior-block fields. Candidates come either from
 * a field's fixed choices in BehaviorCatalog or from game registries and client state. complete
 * looks up the field and sends selector fields to selectors and particle fields to particles;
 * everything else goes through ranked. ranked scores each distinct candidate with rank, drops
 * non-matches and sorts by score, then alphabetically. All members are static, and the only state
 * is the constant pattern and key sets.
 */
package net.evdetec.eggstudio;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.melnonix.studio.behavior.BehaviorCatalog;

final class StudioBehaviorSuggestions {

    /**
     * Matches runs of underscores, dots, spaces, slashes, whitespace and hyphens. words turns each
     * run into a single space, so the path "zombie_villager" becomes "zombie villager".
     */
    private static final Pattern SEPARATORS = Pattern.compile("[_. /\\s-]+");
    /**
     * Field keys that have a registry source in registry. rank also compares bare values from
     * these fields as if they were prefixed with "minecraft:".
     */
    private static final Set<String> REGISTRIES =
        Set.of("sound", "world", "item", "entity", "attribute", "block", "effect", "particle");

    private StudioBehaviorSuggestions() {
    }

    /**
     * Gives false for an unknown block type or field key. Otherwise it gives true when the field
     * has catalog choices, a registry source or selector handling.
     */
    static boolean supports(String blockType, String fieldKey) {
        BehaviorCatalog.Field field = field(blockType, fieldKey);
        return field != null && (!field.choices().isEmpty() || REGISTRIES.contains(fieldKey) || isSelector(fieldKey));
    }

    /**
     * Gives an empty list for unknown fields. Catalog choices, when present, take precedence over
     * the registry as the candidate source.
     */
    static List<String> complete(String blockType, String fieldKey, String query) {
        BehaviorCatalog.Field field = field(blockType, fieldKey);
        if (field == null) {
            return List.of();
        }
        if (isSelector(fieldKey)) {
            return selectors(query);
        }

        Stream<String> values = field.choices().isEmpty() ? registry(fieldKey) : field.choices().stream();
        if (fieldKey.equals("effect")) {
            // Drops candidates that are not registered mob effects.
            values = values.filter(value -> BuiltInRegistries.MOB_EFFECT.containsKey(Identifier.parse(value)));
        }
        // Particle fields are always answered from the expanded particle list, whatever the
        // catalog choices are.
        if (fieldKey.equals("particle")) {
            return particles(query, true);
        }
        return ranked(fieldKey, query, values);
    }

    /**
     * With expanded set, offers the synthetic "mace_smash" entry plus every minecraft-namespace
     * SimpleParticleType. Otherwise it offers only the legacy particles that resolve to a
     * SimpleParticleType. After ranking, "mace_smash" is moved to the front if it survived the
     * query.
     */
    static List<String> particles(String query, boolean expanded) {
        Stream<String> values = expanded
            ? Stream.concat(Stream.of(BehaviorCatalog.MACE_SMASH_PARTICLE), registry("particle"))
            : BehaviorCatalog.LEGACY_PARTICLES.stream()
                .filter(value -> BuiltInRegistries.PARTICLE_TYPE.getOptional(Identifier.parse(value)).orElse(null)
                    instanceof SimpleParticleType);
        List<String> matches = ranked("particle", query, values);
        if (!matches.contains(BehaviorCatalog.MACE_SMASH_PARTICLE)) {
            return matches;
        }
        return Stream.concat(
            Stream.of(BehaviorCatalog.MACE_SMASH_PARTICLE),
            matches.stream().filter(value -> !value.equals(BehaviorCatalog.MACE_SMASH_PARTICLE))
        ).toList();
    }

    /**
     * Display text for a particle value; only the synthetic mace_smash entry gets a friendly name.
     */
    static String particleLabel(String value) {
        return value.equals(BehaviorCatalog.MACE_SMASH_PARTICLE) ? "Mace ground slam" : value;
    }

    static List<String> registryValues(String fieldKey, String query) {
        return ranked(fieldKey, query, registry(fieldKey));
    }

    private static boolean isSelector(String fieldKey) {
        return fieldKey.equals("kind") || fieldKey.equals("selector");
    }

    /**
     * Fixed aliases, filtered by prefix and listed before the entity-type selectors.
     */
    private static final List<String> SELECTORS = List.of("any", "player", "mob", "@a", "@player", "@e");

    private static List<String> selectors(String query) {
        String input = query.strip().toLowerCase(Locale.ROOT);
        String prefix = "@e[type=";
        if (input.startsWith(prefix)) {
            String tail = input.substring(prefix.length());
            if (tail.endsWith("]")) {
                tail = tail.substring(0, tail.length() - 1);
            }
            return registryValues("entity", tail).stream().map(id -> prefix + id + "]").toList();
        }
        Stream<String> aliases = SELECTORS.stream().filter(value -> value.startsWith(input));
        if (input.startsWith("@") && !prefix.startsWith(input)) {
            return aliases.toList();
        }
        // An "@" input such as "@e[ty" names no entity, so every entity type is listed unfiltered.
        String entity = input.startsWith("@") ? "" : input;
        Stream<String> types = registryValues("entity", entity).stream().map(id -> prefix + id + "]");
        return Stream.concat(aliases, types).toList();
    }

    /**
     * Removes duplicates, drops rank -1 and sorts by ascending rank, breaking ties by value text.
     * An empty query makes words() split into [""], but rank returns 0 before it reads the words.
     */
    private static List<String> ranked(String fieldKey, String query, Stream<String> values) {
        String input = query.strip().toLowerCase(Locale.ROOT);
        String[] words = words(input).split(" ");
        // Projectile values are compared with the "minecraft:" prefix even though registry gives
        // no candidates for them.
        boolean namespaced = REGISTRIES.contains(fieldKey) || fieldKey.equals("projectile");
        return values.distinct()
            .map(value -> new Match(value, rank(value, fieldKey, input, words, namespaced)))
            .filter(match -> match.rank() >= 0)
            .sorted(Comparator.comparingInt(Match::rank).thenComparing(Match::value))
            .map(Match::value)
            .toList();
    }

    /**
     * Gives null when the block type or field key is unknown. If keys repeat, the first matching
     * field wins.
     */
    private static BehaviorCatalog.Field field(String blockType, String fieldKey) {
        BehaviorCatalog.BlockType type = BehaviorCatalog.block(blockType);
        if (type == null) {
            return null;
        }
        return type.fields().stream()
            .filter(field -> field.key().equals(fieldKey))
            .findFirst()
            .orElse(null);
    }

    /**
     * Keys without a case give an empty stream. Sound candidates join registered sound events with
     * the sound manager's available sounds, and ranked removes the overlap.
     */
    private static Stream<String> registry(String fieldKey) {
        return switch (fieldKey) {
            case "particle" -> BuiltInRegistries.PARTICLE_TYPE.entrySet().stream()
                .filter(entry -> entry.getValue() instanceof SimpleParticleType)
                .map(entry -> entry.getKey().identifier())
                .filter(id -> id.getNamespace().equals("minecraft"))
                .map(Identifier::toString);
            case "sound" -> Stream.concat(
                    BuiltInRegistries.SOUND_EVENT.keySet().stream(),
                    Minecraft.getInstance().getSoundManager().getAvailableSounds().stream())
                .map(Identifier::toString);
            case "world" -> worlds();
            case "item" -> BuiltInRegistries.ITEM.keySet().stream().map(Identifier::toString);
            case "block" -> BuiltInRegistries.BLOCK.keySet().stream().map(Identifier::toString);
            case "effect" -> BuiltInRegistries.MOB_EFFECT.keySet().stream().map(Identifier::toString);
            case "attribute" -> BuiltInRegistries.ATTRIBUTE.keySet().stream().map(Identifier::toString);
            case "entity" -> BuiltInRegistries.ENTITY_TYPE.keySet().stream().map(Identifier::toString);
            default -> Stream.empty();
        };
    }

    /**
     * With no connection, offers the three vanilla dimensions. When connected, offers the
     * connection's levels with the current dimension prepended; a repeat is removed later by
     * ranked.
     */
    private static Stream<String> worlds() {
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener connection = client.getConnection();
        if (connection == null) {
            return Stream.of(Level.OVERWORLD, Level.NETHER, Level.END)
                .map(ResourceKey::identifier)
                .map(Identifier::toString);
        }
        Stream<ResourceKey<Level>> worlds = connection.levels().stream();
        if (client.level != null) {
            worlds = Stream.concat(Stream.of(client.level.dimension()), worlds);
        }
        return worlds.map(ResourceKey::identifier).map(Identifier::toString);
    }

    /**
     * Lower ranks are better. 0 means an empty query or an exact id or path match. 1 means a
     * prefix of the path or id. 2 means all query words are in the path words and the path words
     * start with the first one. 3 means the words are present in any order. 4 means the words are
     * found in the localized label, and -1 drops the value. For example, query "zomb vill" against
     * "minecraft:zombie_villager" ranks 2.
     */
    private static int rank(String value, String fieldKey, String query, String[] queryWords, boolean namespaced) {
        if (query.isEmpty()) {
            return 0;
        }
        int colon = value.indexOf(':');
        String path = value.substring(colon + 1);
        // For example, catalog value "stone" in a namespaced field equals the query
        // "minecraft:stone".
        String id = namespaced && colon < 0 ? "minecraft:" + value : value;
        if (id.equals(query) || path.equals(query)) {
            return 0;
        }
        // A query with a colon is read as an id and matched only by id prefix, never by words or
        // labels.
        if (query.indexOf(':') >= 0) {
            return id.startsWith(query) ? 1 : -1;
        }
        if (path.startsWith(query) || id.startsWith(query)) {
            return 1;
        }
        String pathWords = words(path);
        if (matches(pathWords, queryWords)) {
            return pathWords.startsWith(queryWords[0]) ? 2 : 3;
        }
        Component label = localizedLabel(fieldKey, value);
        return label != null && matches(words(label.getString()), queryWords) ? 4 : -1;
    }

    /**
     * Checks substring containment, not whole words: "vill" matches "villager", and word order is
     * ignored.
     */
    private static boolean matches(String value, String[] queryWords) {
        for (String part : queryWords) {
            if (!value.contains(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives null when no label source applies, which makes rank drop the value. Only effect, item,
     * entity and sound fields and the mace_smash particle have labels.
     */
    private static Component localizedLabel(String fieldKey, String value) {
        if (fieldKey.equals("effect")) {
            return BuiltInRegistries.MOB_EFFECT.getOptional(Identifier.parse(value))
                .map(effect -> effect.getDisplayName())
                .orElse(null);
        }
        if (fieldKey.equals("item")) {
            return Component.literal(StudioLabels.item(value));
        }
        if (fieldKey.equals("entity")) {
            return Component.literal(StudioLabels.mob(value));
        }
        if (fieldKey.equals("particle") && value.equals(BehaviorCatalog.MACE_SMASH_PARTICLE)) {
            return Component.literal(particleLabel(value));
        }
        if (fieldKey.equals("sound")) {
            WeighedSoundEvents sound = Minecraft.getInstance().getSoundManager()
                .getSoundEvent(Identifier.parse(value));
            return sound == null ? null : sound.getSubtitle();
        }
        return null;
    }

    /**
     * Lowercases, collapses separators to single spaces and trims; "Zombie_Villager" gives "zombie
     * villager".
     */
    private static String words(String value) {
        return SEPARATORS.matcher(value.toLowerCase(Locale.ROOT)).replaceAll(" ").strip();
    }

    private record Match(String value, int rank) {
    }
}
