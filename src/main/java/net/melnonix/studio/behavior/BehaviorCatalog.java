/*
 * Defines the fixed set of behavior triggers and block types an editor offers, and turns
 * user-supplied behavior programs into a checked, canonical form. Each BlockType lists Field
 * descriptors. create builds a fresh block from those defaults. normalize(Block) rewrites one
 * block's arguments by passing each field through the private per-key normalize. validate walks a
 * whole program, normalizing every block and enforcing per-chain placement rules through
 * validatePhase. All catalog tables are static and immutable, so the class holds no mutable state
 * and its methods can be called in any order; every rejection is an IllegalArgumentException
 * carrying a short user-facing message.
 */
package net.melnonix.studio.behavior;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class BehaviorCatalog {
    private BehaviorCatalog() {}

    public static final String MACE_SMASH_PARTICLE = "mace_smash";
    public static final int MACE_SMASH_COUNTS = 750;
    public static final String LOOT_TRIGGER = "mob_loot";
    public static final String LOOT_DROP = "mob_loot_drop";
    public static final List<String> LEGACY_PARTICLES = List.of(
            "end_rod",
            "crit",
            "flame",
            "smoke",
            "portal",
            "heart",
            "cloud",
            "happy_villager",
            "enchant",
            "soul",
            "witch",
            "electric_spark",
            "splash",
            "campfire_cosy_smoke",
            "glow",
            "dragon_breath");

    /**
     * Trigger pairs the id stored in rules and checked by validate with the label shown to users.
     */
    public record Trigger(String id, String label) {}
    /**
     * A Field with an empty choices list is free-form and is checked by key in the private
     * normalize; a non-empty list makes it a fixed choice that must match one entry after trimming
     * and lowercasing. Records compare by value, so the RADIUS, SELECTOR and EXCLUDE_SELF checks
     * match any Field with the same four components.
     */
    public record Field(String key, String label, String defaultValue, List<String> choices) {}
    /**
     * condition is true for guard blocks and false for actions; validate requires each chain to
     * contain at least one block whose type has condition false.
     */
    public record BlockType(String id, String label, boolean condition, List<Field> fields) {
        public BehaviorProgram.Block create() {
            // LinkedHashMap keeps the catalog's field order, e.g. a new sound block holds target,
            // sound, volume and pitch in that order.
            LinkedHashMap<String, String> args = new LinkedHashMap<>();
            for (Field field : fields) {
                // The area-targeting extras are left out of new blocks so a fresh block holds only
                // its own settings; normalize keeps radius only for area targets, and keeps
                // selector or exclude_self only when they are given and not at their defaults.
                if (!field.equals(RADIUS) && !field.equals(SELECTOR) && !field.equals(EXCLUDE_SELF))
                    args.put(field.key(), field.defaultValue());
            }
            return new BehaviorProgram.Block(id, args);
        }
    }

    /**
     * Resource IDs are namespace:path in lowercase letters, digits and . _ -, with / allowed only
     * in the path; resource adds the minecraft namespace before matching.
     */
    private static final Pattern RESOURCE = Pattern.compile("[a-z0-9._-]+:[a-z0-9/._-]+");
    /**
     * DECIMAL needs digits on both sides of an optional point, so "1.", ".5" and "+1" are
     * rejected; INTEGER allows no point at all.
     */
    private static final Pattern DECIMAL = Pattern.compile("-?[0-9]+(?:\\.[0-9]+)?");
    private static final Pattern INTEGER = Pattern.compile("-?[0-9]+");
    /**
     * Matches a lowercase hyphenated 8-4-4-4-12 hex group, a slash and 64 lowercase hex digits;
     * mobSource checks the first two slash-separated parts of a preset-ref value against it.
     */
    private static final Pattern PRESET_REFERENCE = Pattern.compile(
            "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}/[0-9a-f]{64}");
    /**
     * Player names for disguises: 1 to 16 letters, digits or underscores.
     */
    private static final Pattern PLAYER_SKIN = Pattern.compile("[A-Za-z0-9_]{1,16}");

    /**
     * TARGET offers area modes, so action appends RADIUS, SELECTOR and EXCLUDE_SELF to any block
     * that uses it; DIRECT_TARGET shares the key "target" but offers only single-entity choices
     * and gets no extras.
     */
    private static final Field TARGET = choice("target", "Target", "self",
            "self", "other", "area", "area_other");
    private static final Field DIRECT_TARGET = choice("target", "Target", "self", "self", "other");
    /**
     * The default "any" means no filter; normalize drops a selector that normalizes to any.
     */
    private static final Field SELECTOR = field("selector", "Entity filter", "any");
    /**
     * The default of 4 lies inside the 0.5 to 12 range enforced in normalize.
     */
    private static final Field RADIUS = field("radius", "Radius (blocks)", "4");
    private static final Field EXCLUDE_SELF = field("exclude_self", "Exclude user", "false");
    private static final Field ENTITY = field("entity", "Entity type", "minecraft:zombie");
    private static final Field PROJECTILE = choice("projectile", "Projectile", "arrow",
            "arrow", "spectral_arrow", "snowball", "egg", "llama_spit", "trident", "small_fireball",
            "fireball", "dragon_fireball", "wind_charge", "wither_skull", "shulker_bullet");
    private static final Field TEXT = field("text", "Text", "Hello");
    /**
     * Choice fields under the keys effect and projectile also accept a minecraft: prefix, which
     * normalize strips before matching, so "Minecraft:Speed" is stored as "speed".
     */
    private static final Field EFFECT = choice("effect", "Effect", "speed", "speed", "slowness",
            "haste", "mining_fatigue", "strength", "jump_boost", "regeneration", "resistance",
            "fire_resistance", "water_breathing", "invisibility", "blindness", "night_vision",
            "hunger", "weakness", "poison", "wither", "glowing", "levitation", "slow_falling",
            "darkness", "dolphins_grace", "luck", "unluck", "absorption", "health_boost",
            "conduit_power", "hero_of_the_village", "bad_omen", "trial_omen",
            "raid_omen", "wind_charged", "weaving", "oozing", "infested", "nausea",
            "instant_health", "instant_damage", "saturation");

    /**
     * Rules may only use these ids; validate rejects any other trigger. Ids beginning mob_phase_
     * count as phase triggers, and requireItemProgram reserves mob_ai, the phase triggers and
     * mob_loot for mob behaviors.
     */
    private static final List<Trigger> TRIGGERS = List.of(
            new Trigger("right_click", "Right click"),
            new Trigger("hit_entity", "Melee hit"),
            new Trigger("hit_player", "Melee hit player"),
            new Trigger("damaged", "Take damage"),
            new Trigger("hurt_by_player", "Hurt by player"),
            new Trigger("sneak", "Start sneaking"),
            new Trigger("right_click_block", "Right click block"),
            new Trigger("right_click_entity", "Right click entity"),
            new Trigger("bow_shoot", "Shoot bow or crossbow"),
            new Trigger("projectile_launch", "Launch projectile"),
            new Trigger("projectile_hit", "Projectile lands"),
            new Trigger("projectile_hit_entity", "Projectile hits entity"),
            new Trigger("projectile_damage", "Projectile damages entity"),
            new Trigger("mob_spawn", "Mob spawns"),
            new Trigger("mob_death", "Mob dies"),
            new Trigger("mob_target", "Mob acquires target"),
            new Trigger("mob_ai", "AI settings"),
            new Trigger("mob_phase_start", "On spawn"),
            new Trigger("mob_phase_health", "Health falls below %"),
            new Trigger("mob_phase_rider_lost", "Loses a rider"),
            new Trigger("mob_phase_resurrect", "Uses death protection"),
            new Trigger(LOOT_TRIGGER, "Drops"));

    /**
     * Only chains on these triggers may hold a damage_scale block.
     */
    private static final Set<String> DAMAGE_EVENTS = Set.of("hit_entity", "hit_player",
            "damaged", "hurt_by_player", "projectile_damage");
    /**
     * Only chains on these triggers may hold a cancel_event block; sneak, mob_spawn, mob_death and
     * the mob design triggers are absent.
     */
    private static final Set<String> CANCELLABLE_EVENTS = Set.of("right_click", "right_click_block",
            "right_click_entity", "hit_entity", "hit_player", "damaged", "hurt_by_player",
            "bow_shoot", "projectile_launch", "projectile_hit", "projectile_hit_entity",
            "projectile_damage", "mob_target");

    /**
     * Guards come first, then actions; block finds types by linear search in this order, so the
     * first matching id wins.
     */
    private static final List<BlockType> BLOCKS = List.of(
            guard("if_sneaking", "If sneaking"),
            guard("if_target", "If target type", field("kind", "Entity filter", "player")),
            guard("if_holding", "If holding", DIRECT_TARGET, field("item", "Item type", "minecraft:stick"),
                    choice("hand", "Hand", "either", "main", "off", "either")),
            guard("if_world", "If in world", field("world", "World ID", "minecraft:overworld")),
            guard("if_chance", "Chance", field("percent", "Chance %", "50")),
            guard("if_health_below", "If health below", DIRECT_TARGET, field("health", "Health (HP)", "10")),
            guard("if_uses_left", "If uses left", field("minimum", "At least", "1")),
            guard("if_phase", "If active phase", choice("phase_match", "Match",
                            "is", "is", "is_not"),
                    field("stage", "Phase name", "Enraged")),
            guard("if_gamemode", "If game mode",
                    choice("mode", "Mode", "survival", "survival", "adventure", "creative", "spectator")),
            guard("phase_at_health", "Health threshold", field("percent", "Threshold %", "50"),
                    choice("phase_repeat", "Repeat after healing", "false", "false", "true"),
                    field("phase_rearm", "Rearm above %", "65")),

            action("mob_ai_settings", "AI settings", movementGoal(),
                    choice("target_mode", "Target acquisition", "vanilla", "vanilla", "nearest", "retaliate", "none"),
                    choice("target_kind", "Target type", "players", "players", "mobs", "hostile", "living"),
                    field("enemy_team", "Target team", ""), field("ally_team", "Ignore team", ""),
                    field("target_tag", "Required entity tag", ""), field("detect_range", "Detection range (blocks)", "24"),
                    field("leash_range", "Leash range (0 = off)", "32"),
                    choice("require_los", "Require line of sight", "true", "false", "true"),
                    choice("retaliate", "Retaliate when hit", "true", "false", "true"),
                    field("wander_radius", "Patrol radius (blocks)", "6"), field("move_speed", "Path speed multiplier", "1"),
                    field("preferred_range", "Hold distance (blocks)", "8"), field("flee_health", "Flee below %", "25"),
                    field("orbit_radius", "Orbit radius (blocks)", "6"), field("orbit_height", "Orbit height (blocks)", "3"),
                    field("dive_ticks", "Dive interval (ticks)", "80"),
                    field("glide_ticks", "Glide duration (ticks)", "40")),
            action("phase_boss_bar", "Set boss bar", choice("mode", "Mode", "show", "show", "clear"),
                    field("text", "Title", "Boss"),
                    choice("bar_color", "Color", "purple", "purple", "red", "blue", "green", "yellow", "pink", "white"),
                    field("bar_radius", "Viewer radius (blocks)", "24")),
            action("phase_equipment", "Change equipment", choice("slot", "Slot",
                            "mainhand", "mainhand", "offhand", "head", "chest", "legs", "feet", "body", "saddle"),
                    field("item", "Item (air clears slot)", "minecraft:iron_sword")),
            action("phase_set_health", "Set health", field("percent", "Health %", "100")),
            action("phase_set_stage", "Set active phase", field("stage", "Phase name", "Enraged")),
            action("phase_ai", "Change movement goal", movementGoal()),
            action(LOOT_DROP, "Drop item", field("item", "Drop item", "minecraft:stone"),
                    field("chance", "Chance %", "100")),
            action("message", "Send message", TARGET, TEXT),
            action("broadcast", "Broadcast", TEXT),
            action("action_bar", "Action bar", TARGET, TEXT),
            action("title", "Show title", TARGET, TEXT, field("subtitle", "Subtitle", ""),
                    field("ticks", "Ticks", "60")),
            action("sound", "Play sound", TARGET, field("sound", "Sound ID",
                    "minecraft:block.note_block.pling"), field("volume", "Volume", "1"),
                    field("pitch", "Pitch", "1")),
            action("particle", "Spawn particles", TARGET, field("particle", "Particle", "end_rod"),
                    field("count", "Count", "12"), field("spread", "Spread", "0.3")),
            action("potion", "Apply potion effect", TARGET, EFFECT,
                    field("ticks", "Ticks (-1 = infinite)", "100"), field("amplifier", "Amplifier (0 = I)", "0")),
            action("clear_effect", "Remove potion effect", TARGET, EFFECT),
            action("heal", "Heal", TARGET, field("amount", "Health (HP)", "4")),
            action("food", "Change hunger", TARGET, field("amount", "Food change", "4")),
            action("absorption", "Set absorption", TARGET, field("amount", "Absorption (HP)", "4")),
            action("fire", "Set fire time", TARGET, field("ticks", "Ticks (0 extinguishes)", "60")),
            action("push", "Push", TARGET, field("forward", "Forward", "0.5"), field("up", "Up", "0.35")),
            action("damage", "Deal damage", TARGET, field("amount", "Damage (HP)", "4")),
            action("attribute", "Change attribute", TARGET,
                    field("attribute", "Attribute ID", "minecraft:movement_speed"),
                    choice("operation", "Operation", "add_value", "add_value", "add_multiplied_base", "add_multiplied_total"),
                    field("modifier", "Amount", "0.05"), field("ticks", "Ticks (-1 until unload)", "100")),
            action("launch_projectile", "Launch projectile", TARGET, PROJECTILE,
                    field("speed", "Speed", "2")),
            action("replace_projectile", "Replace projectile", PROJECTILE, field("speed", "Speed multiplier", "1")),
            action("move_relative", "Move relative", TARGET, choice("anchor", "Relative to",
                            "self", "self", "other"), field("forward", "Forward", "3"),
                    field("left", "Left", "0"), field("up", "Up", "0")),
            action("spawn_entity", "Spawn mob", TARGET, ENTITY),
            action("place_block", "Place block", TARGET, field("block", "Block type", "minecraft:stone")),
            action("disguise", "Disguise", TARGET, ENTITY,
                    field("ticks", "Ticks (-1 until removed)", "200")),
            action("clear_disguise", "Remove disguise", TARGET),
            action("command", "Run command", field("command", "Command", "say Hello")),
            action("damage_scale", "Scale event damage", field("factor", "Multiplier", "1.5")),
            action("cancel_event", "Cancel event"));

    /**
     * Returns the shared list itself; it was built with List.of and rejects modification.
     */
    public static List<Trigger> triggers() {
        return TRIGGERS;
    }

    public static List<BlockType> blocks() {
        return BLOCKS;
    }

    /**
     * All four phase trigger ids share this prefix; validatePhase allows phase_ blocks only under
     * a trigger that passes this test.
     */
    public static boolean phaseTrigger(String trigger) {
        return trigger.startsWith("mob_phase_");
    }

    /**
     * Triggers that make sense only for mob behaviors: the AI settings, every phase trigger and
     * the drop list.
     */
    public static boolean mobDesignTrigger(String trigger) {
        return trigger.equals("mob_ai") || phaseTrigger(trigger) || trigger.equals(LOOT_TRIGGER);
    }

    /**
     * Rejects item programs that use mob-only triggers and otherwise returns the same instance
     * unchanged. The drop check runs first only to give a more specific message, since
     * mobDesignTrigger would also catch mob_loot.
     */
    public static BehaviorProgram requireItemProgram(BehaviorProgram program) {
        if (program.rules().stream().anyMatch(rule -> rule.trigger().equals(LOOT_TRIGGER)))
            throw invalid("Custom drops require a mob");
        if (program.rules().stream().anyMatch(rule -> mobDesignTrigger(rule.trigger())))
            throw invalid("AI and phases require a mob behavior");
        return program;
    }

    /**
     * Linear scan over BLOCKS; returns null for unknown ids, which normalize turns into an error.
     */
    public static BlockType block(String id) {
        for (BlockType type : BLOCKS)
            if (type.id().equals(id)) return type;
        return null;
    }

    /**
     * Rebuilds one block's arguments in the type's field order, filling missing fields with
     * defaults and normalizing each value; keys the type does not declare cause an error. Unknown
     * block ids fail before any argument is read.
     */
    public static BehaviorProgram.Block normalize(BehaviorProgram.Block original) {
        BlockType type = block(original.id());
        if (type == null) throw invalid("Unknown behavior block");
        var args = new LinkedHashMap<String, String>();
        // The target is read raw here, before its own field is checked, only to decide whether the
        // area extras apply; the default self counts as non-area. For example, " Area_Other "
        // becomes "area_other" and keeps a given radius.
        String target = original.args().getOrDefault("target", "self").strip().toLowerCase(Locale.ROOT);
        for (Field field : type.fields()) {
            if (field.equals(RADIUS) && !target.startsWith("area")) {
                // Radius is still validated but only kept for area targets
                if (original.args().containsKey("radius"))
                    normalize(type.id(), field, original.args().get("radius"));
                continue;
            }
            // A missing selector is not filled with its default, so blocks without a filter stay
            // without one.
            if (field.equals(SELECTOR) && !original.args().containsKey("selector")) continue;
            if (field.equals(EXCLUDE_SELF)) {
                if (!original.args().containsKey("exclude_self")) continue;
                // exclude_self is checked whenever it is given but stored only as true on an area
                // target; false, or any non-area target, leaves it out, so false is never written.
                String setting = normalize(type.id(), field, original.args().get("exclude_self"));
                if (target.startsWith("area") && setting.equals("true")) args.put("exclude_self", setting);
                continue;
            }
            // Absent arguments take the field default and are still normalized, so every default
            // must pass its own checks.
            String value = original.args().getOrDefault(field.key(), field.defaultValue());
            String cleaned = normalize(type.id(), field, value);
            // A selector given as "@e" or "any" normalizes to any and is then dropped like a
            // missing one.
            if (field.equals(SELECTOR) && cleaned.equals("any")) continue;
            args.put(field.key(), cleaned);
        }
        // This check runs after the loop, so a bad value in a known field is reported before an
        // unknown key is.
        if (original.args().keySet().stream()
                .anyMatch(key -> type.fields().stream().noneMatch(field -> field.key().equals(key))))
            throw invalid("Unknown block field");
        return new BehaviorProgram.Block(type.id(), args);
    }

    /**
     * Returns a new program with every block normalized and the uses, cooldown, showUses and
     * consumeClick settings copied; the first broken rule throws and nothing is returned. Limits:
     * 0 to 999 uses, 0 to 12000 cooldown ticks, at most 10 chains and at most 16 blocks per chain.
     */
    public static BehaviorProgram validate(BehaviorProgram program) {
        if (program.uses() < 0 || program.uses() > BehaviorProgram.MAX_USES) throw invalid("Uses: 0–999");
        if (program.cooldownTicks() < 0 || program.cooldownTicks() > BehaviorProgram.MAX_COOLDOWN_TICKS)
            throw invalid("Cooldown: 0–12000 ticks");
        if (program.rules().size() > BehaviorProgram.MAX_RULES) throw invalid("Too many event chains");
        var rules = new ArrayList<BehaviorProgram.Rule>();
        // These flags make a second mob_ai or mob_loot chain fail, so each mob has at most one AI
        // settings chain and one drop list.
        boolean aiConfigured = false;
        boolean lootConfigured = false;
        for (BehaviorProgram.Rule rule : program.rules()) {
            if (TRIGGERS.stream().noneMatch(trigger -> trigger.id().equals(rule.trigger())))
                throw invalid("Unknown behavior event");
            if (rule.blocks().size() > BehaviorProgram.MAX_BLOCKS) throw invalid("Too many blocks in a chain");
            // Normalizing first also rejects unknown block ids, so block(id) below never returns
            // null.
            List<BehaviorProgram.Block> blocks = rule.blocks().stream()
                    .map(BehaviorCatalog::normalize).toList();
            if (rule.trigger().equals("mob_ai")) {
                // An AI chain must consist of exactly one mob_ai_settings block and nothing else.
                if (aiConfigured || blocks.size() != 1
                        || !blocks.getFirst().id().equals("mob_ai_settings"))
                    throw invalid("Use one AI settings block per mob");
                aiConfigured = true;
            }
            if (rule.trigger().equals(LOOT_TRIGGER)) {
                // A drop chain needs at least one block and may hold only mob_loot_drop blocks,
                // which, being actions, also satisfy the action check below.
                if (lootConfigured || blocks.isEmpty() || blocks.stream().anyMatch(
                        block -> !block.id().equals(LOOT_DROP)))
                    throw invalid("Use one custom drop list per mob");
                lootConfigured = true;
            }
            validatePhase(rule.trigger(), blocks);
            // A chain made only of guards does nothing, so at least one block whose type is not a
            // condition is required; an empty chain fails here too.
            if (blocks.stream().noneMatch(block -> !block(block.id()).condition()))
                throw invalid("Add an action to each chain");
            // Each event-dependent block type is tied to the triggers that supply its event: drops
            // to mob_loot, damage scaling to DAMAGE_EVENTS, cancelling to CANCELLABLE_EVENTS, and
            // projectile replacement to bow_shoot or projectile_launch.
            for (BehaviorProgram.Block block : blocks) {
                if (block.id().equals(LOOT_DROP) && !rule.trigger().equals(LOOT_TRIGGER))
                    throw invalid("Add custom drops in the Drops tab");
                if (block.id().equals("damage_scale") && !DAMAGE_EVENTS.contains(rule.trigger()))
                    throw invalid("Scale damage requires a damage event");
                if (block.id().equals("cancel_event") && !CANCELLABLE_EVENTS.contains(rule.trigger()))
                    throw invalid("This event cannot be cancelled");
                if (block.id().equals("replace_projectile") && !Set.of("bow_shoot", "projectile_launch")
                        .contains(rule.trigger()))
                    throw invalid("Replace requires a projectile launch event");
            }
            rules.add(new BehaviorProgram.Rule(rule.trigger(), blocks));
        }
        return new BehaviorProgram(program.uses(), program.cooldownTicks(), program.showUses(),
                program.consumeClick(), rules);
    }

    /**
     * Enforces phase placement on already normalized blocks: mob_ai_settings only under mob_ai,
     * phase_ blocks only under phase triggers, and for mob_phase_health a phase_at_health block
     * first and nowhere else.
     */
    private static void validatePhase(String trigger, List<BehaviorProgram.Block> blocks) {
        boolean atHealth = trigger.equals("mob_phase_health");
        if (atHealth && (blocks.isEmpty() || !blocks.getFirst().id().equals("phase_at_health")))
            throw invalid("Set the phase's health threshold first");
        for (int i = 0; i < blocks.size(); i++) {
            BehaviorProgram.Block block = blocks.get(i);
            if (block.id().equals("mob_ai_settings") && !trigger.equals("mob_ai"))
                throw invalid("Edit these settings in the AI tab");
            if (block.id().startsWith("phase_") && !phaseTrigger(trigger))
                throw invalid("Use phase blocks in the Phases tab");
            // phase_at_health starts with phase_, so the prefix check above already limits it to
            // phase triggers; this adds that it must be the first block of a health phase.
            if (block.id().equals("phase_at_health")) {
                if (!atHealth || i != 0)
                    throw invalid("Use one threshold at the start of a health phase");
                // After normalize these three keys are always present, as plain numbers or as true
                // or false, because each field has a default.
                Map<String, String> args = block.args();
                // With repeat on, the rearm level must lie strictly above the threshold: threshold
                // 50 with rearm 65 passes, but rearm 50 fails. With repeat off, rearm is not
                // compared.
                if (Boolean.parseBoolean(args.get("phase_repeat"))
                        && Double.parseDouble(args.get("phase_rearm"))
                                <= Double.parseDouble(args.get("percent")))
                    throw invalid("Rearm health must be above the threshold");
            }
        }
    }

    /**
     * Checks and canonicalizes one field value for a block of type kind, choosing the rule by
     * field key and sometimes by kind; returns the stored string or throws.
     */
    private static String normalize(String kind, Field field, String value) {
        // Drop items skip every other check here: any non-blank value up to 12000 characters is
        // accepted and only stripped, not lowercased or checked as a resource ID.
        if (kind.equals(LOOT_DROP) && field.key().equals("item")) {
            if (value == null || value.isBlank()) throw invalid("Drop item is empty");
            if (value.length() > 12000)
                throw invalid("Drop item is too large");
            return value.strip();
        }
        // All other values are limited to 768 characters, and a null value fails here.
        if (value == null || value.length() > 768) throw invalid(field.label() + " is too long");
        String key = field.key();
        // Commands are handed to BehaviorCommand.parse and stored as its line() result.
        if (key.equals("command")) return BehaviorCommand.parse(value).line();
        if (key.equals("text") || key.equals("subtitle")) {
            // Text keeps its case and inner spaces. CRLF and lone CR both become LF, so LF is the
            // only line break left, and any other control character is rejected; only text, not
            // subtitle, must be non-blank.
            String text = value.replace("\r\n", "\n").replace('\r', '\n');
            if (text.codePoints().anyMatch(codePoint -> Character.isISOControl(codePoint)
                    && codePoint != '\n')) throw invalid("Invalid " + field.label().toLowerCase(Locale.ROOT));
            if (key.equals("text") && text.isBlank()) throw invalid("Enter text");
            return text;
        }
        // Every remaining value is trimmed and lowercased before matching, e.g. " Minecraft:Stone
        // " becomes "minecraft:stone".
        String trimmed = value.strip().toLowerCase(Locale.ROOT);
        if (!field.choices().isEmpty()) {
            if (Set.of("effect", "projectile").contains(key) && trimmed.startsWith("minecraft:"))
                trimmed = trimmed.substring("minecraft:".length());
            if (!field.choices().contains(trimmed)) throw invalid("Invalid " + field.label().toLowerCase(Locale.ROOT));
            return trimmed;
        }
        // Free-form fields are routed by key; any key without a case here is rejected, so a new
        // free-form Field needs a matching case.
        return switch (key) {
            case "selector", "kind" -> selector(trimmed);
            case "sound", "world", "item", "attribute", "block" -> resource(trimmed);
            case "entity" -> mobSource(kind, value.strip());
            case "particle" -> particle(trimmed);
            case "minimum" -> number(field, trimmed, 1, 999, true);
            case "ticks" -> ticks(kind, field, trimmed);
            // The amount range depends on kind: food takes whole numbers from -20 to 20,
            // absorption takes decimals from 0 to 40, and every other kind takes decimals from 1
            // to 40.
            case "amount" -> number(field, trimmed, kind.equals("food") ? -20 : kind.equals("absorption") ? 0 : 1,
                    kind.equals("food") ? 20 : 40, kind.equals("food"));
            // Percent ranges: phase_at_health takes 1 to 99, phase_set_health 1 to 100 and other
            // kinds 0 to 100, with decimals allowed in all of them.
            case "percent" -> number(field, trimmed, kind.equals("phase_at_health") || kind.equals("phase_set_health") ? 1 : 0,
                    kind.equals("phase_at_health") ? 99 : 100, false);
            case "chance", "phase_rearm", "flee_health" -> number(field, trimmed, 0, 100, false);
            case "health" -> number(field, trimmed, 0, 2048, false);
            case "amplifier" -> number(field, trimmed, 0, 255, true);
            case "count" -> number(field, trimmed, 1, 96, true);
            case "detect_range" -> number(field, trimmed, 1, 48, false);
            case "leash_range" -> number(field, trimmed, 0, 64, false);
            case "wander_radius" -> number(field, trimmed, 0, 24, false);
            case "move_speed" -> number(field, trimmed, 0.1, 2, false);
            case "preferred_range" -> number(field, trimmed, 2, 24, false);
            case "bar_radius" -> number(field, trimmed, 4, 48, false);
            case "orbit_radius" -> number(field, trimmed, 2, 16, false);
            case "orbit_height" -> number(field, trimmed, 1, 12, false);
            case "dive_ticks" -> number(field, trimmed, 20, 400, true);
            case "glide_ticks" -> number(field, trimmed, 10, 160, true);
            case "factor" -> number(field, trimmed, 0, 3, false);
            case "volume" -> number(field, trimmed, 0.05, 2, false);
            case "pitch" -> number(field, trimmed, 0.5, 2, false);
            case "spread" -> number(field, trimmed, 0, 3, false);
            // Offsets allow -16 to 16 for move_relative and -2 to 2 for push.
            case "forward", "up", "left" -> number(field, trimmed,
                    kind.equals("move_relative") ? -16 : -2, kind.equals("move_relative") ? 16 : 2, false);
            // Phase names keep their case and may not be blank, while the teams and tag below may
            // be empty.
            case "stage" -> {
                if (value.isBlank()) throw invalid("Enter a phase name");
                yield filterName(field, value.strip());
            }
            case "enemy_team", "ally_team", "target_tag" -> filterName(field, value.strip());
            case "radius" -> number(field, trimmed, 0.5, 12, false);
            case "speed" -> number(field, trimmed, 0.1, 4, false);
            case "modifier" -> number(field, trimmed, -64, 64, false);
            // After trimming and lowercasing, only exactly true or false is accepted.
            case "exclude_self" -> {
                if (!trimmed.equals("true") && !trimmed.equals("false"))
                    throw invalid("Invalid Exclude user setting");
                yield trimmed;
            }
            default -> throw invalid("Unknown block field");
        };
    }

    /**
     * Accepts only particles in the minecraft namespace and stores them without the prefix:
     * "flame" becomes "minecraft:flame" in resource and is returned as "flame".
     */
    private static String particle(String value) {
        String key = resource(value);
        if (!key.startsWith("minecraft:"))
            throw invalid("Choose a Minecraft particle");
        return key.substring("minecraft:".length());
    }

    /**
     * Limits names to 48 characters with no control characters; case and inner spaces are kept.
     */
    private static String filterName(Field field, String value) {
        if (value.length() > 48 || value.codePoints().anyMatch(Character::isISOControl))
            throw invalid("Invalid " + field.label().toLowerCase(Locale.ROOT));
        return value;
    }

    /**
     * Entity sources take one of four forms: player:name for disguises only, preset:name,
     * preset-ref:reference/name, or a resource ID. The value arrives stripped but not lowercased,
     * so preset names keep their case and only the plain resource form is lowercased.
     */
    private static String mobSource(String kind, String value) {
        if (kind.equals("disguise") && value.startsWith("player:")) {
            String name = value.substring("player:".length()).strip();
            if (!PLAYER_SKIN.matcher(name).matches()) throw invalid("Invalid Minecraft username");
            return "player:" + name;
        }
        if (value.startsWith("preset:"))
            return "preset:" + presetName(value.substring("preset:".length()));
        if (value.startsWith("preset-ref:")) {
            // Splitting with a limit of 3 keeps any further slashes in the name part; fewer than
            // three parts fails the length check.
            String[] reference = value.substring("preset-ref:".length()).split("/", 3);
            if (reference.length != 3
                    || !PRESET_REFERENCE.matcher(reference[0] + "/" + reference[1]).matches())
                throw invalid("Invalid mob preset reference");
            return "preset-ref:" + reference[0] + "/" + reference[1] + "/" + presetName(reference[2]);
        }
        return resource(value.toLowerCase(Locale.ROOT));
    }

    /**
     * A preset name must be non-empty after stripping, at most 96 bytes in UTF-8, and free of
     * control characters and of the line and paragraph separators U+2028 and U+2029. Because bytes
     * are counted, multi-byte letters lower the limit: 48 two-byte characters already reach 96.
     */
    private static String presetName(String value) {
        String name = value.strip();
        if (name.isEmpty() || name.getBytes(StandardCharsets.UTF_8).length > 96
                || name.codePoints().anyMatch(point -> Character.isISOControl(point)
                || point == 0x2028 || point == 0x2029))
            throw invalid("Invalid preset name");
        return name;
    }

    private static String ticks(String kind, Field field, String value) {
        // -1 passes through for potion, attribute and disguise; for other kinds it falls through
        // to number and fails the lower bound.
        if (value.equals("-1") && Set.of("potion", "attribute", "disguise").contains(kind)) return value;
        int max = switch (kind) {
            case "title" -> 240;
            case "attribute", "potion", "disguise" -> 12000;
            default -> 600;
        };
        // fire allows 0, which extinguishes; all other kinds need at least one tick, e.g. a title
        // accepts 1 to 240.
        return number(field, value, kind.equals("fire") ? 0 : 1, max, true);
    }

    private static String selector(String value) {
        return switch (value) {
            case "any", "@e" -> "any";
            case "player", "@player", "@a" -> "player";
            case "mob", "mobs" -> "mob";
            default -> resource(value.startsWith("@e[type=") && value.endsWith("]")
                    ? value.substring(8, value.length() - 1) : value);
        };
    }

    private static String resource(String value) {
        // An ID without a colon gets the minecraft namespace, so "stone" becomes
        // "minecraft:stone"; the 128-character limit counts that prefix.
        String key = value.contains(":") ? value : "minecraft:" + value;
        if (key.length() > 128 || !RESOURCE.matcher(key).matches())
            throw invalid("Invalid resource ID");
        return key;
    }

    /**
     * Matches the value against its pattern, then compares it exactly as a BigDecimal against
     * inclusive min and max, and returns a canonical form.
     */
    private static String number(Field field, String value, double min, double max, boolean whole) {
        // The 24-character cap bounds the BigDecimal parse; whole selects the stricter integer
        // pattern.
        if (value.length() > 24 || !(whole ? INTEGER : DECIMAL).matcher(value).matches())
            throw invalid("Invalid " + field.label().toLowerCase(Locale.ROOT));
        var decimal = new BigDecimal(value);
        if (decimal.compareTo(BigDecimal.valueOf(min)) < 0
                || decimal.compareTo(BigDecimal.valueOf(max)) > 0)
            throw invalid(field.label() + " out of range");
        // Trailing zeros are stripped and plain notation avoids exponents: "1.50" becomes "1.5",
        // "100" stays "100" rather than "1E+2", and "-0" becomes "0".
        return decimal.stripTrailingZeros().toPlainString();
    }

    /**
     * Action blocks using TARGET get RADIUS, SELECTOR and EXCLUDE_SELF appended after their own
     * fields, so those three always end an area-capable block's field list.
     */
    private static BlockType action(String id, String label, Field... fields) {
        var list = new ArrayList<>(List.of(fields));
        if (list.contains(TARGET)) {
            list.add(RADIUS);
            list.add(SELECTOR);
            list.add(EXCLUDE_SELF);
        }
        return new BlockType(id, label, false, List.copyOf(list));
    }

    /**
     * Guards are condition blocks and never get the area extras, even if given TARGET.
     */
    private static BlockType guard(String id, String label, Field... fields) {
        return new BlockType(id, label, true, List.of(fields));
    }

    private static Field field(String key, String label, String defaultValue) {
        return new Field(key, label, defaultValue, List.of());
    }

    /**
     * defaultValue is not checked against choices here; normalize rejects any default that is not
     * among them once the default is used.
     */
    private static Field choice(String key, String label, String defaultValue, String... choices) {
        return new Field(key, label, defaultValue, List.of(choices));
    }

    /**
     * Builds a new, equal Field on each call; mob_ai_settings and phase_ai both use it.
     */
    private static Field movementGoal() {
        return choice("goal", "Movement goal", "vanilla", "vanilla", "chase", "guard", "patrol", "ranged", "flee",
                "orbit_dive", "glide");
    }

    /**
     * Returns the exception rather than throwing it, so each caller writes throw invalid(...) and
     * the check still ends the method wherever it sits.
     */
    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }
}
