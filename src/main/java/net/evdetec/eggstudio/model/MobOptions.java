/*
 * Supplies the catalogue of editable mob fields: a fixed list that every mob gets and, through
 * species, an extra list chosen by the mob's id. Each entry pairs a readable label with the NBT
 * key it edits and an example written as an SNBT literal. Typed examples therefore carry suffixes
 * such as b, s, L, f or d, and integer arrays use the [I;...] form. Fields shared by many species
 * are built once and reused across the switch arms.
 */
package net.evdetec.eggstudio.model;

import java.util.List;

/** General and mob-specific NBT fields offered for editing, each with an example value. */
public final class MobOptions {

    /**
     * key is the exact NBT field name, and example is an SNBT value for that key, kept as text.
     */
    public record Field(String label, String key, String example) {}

    /**
     * Offered for any mob regardless of species; the list is immutable, so callers cannot add to
     * it.
     */
    public static final List<Field> GENERAL = List.of(
            field("Name visible", "CustomNameVisible", "true"),
            field("No AI", "NoAI", "true"),
            field("Silent", "Silent", "true"),
            field("No gravity", "NoGravity", "true"),
            field("Glowing", "Glowing", "true"),
            field("Invulnerable", "Invulnerable", "true"),
            field("Invulnerable ticks", "invulnerable_time", "100"),
            field("Persistent", "PersistenceRequired", "true"),
            field("Can pick up loot", "CanPickUpLoot", "true"),
            field("Left handed", "LeftHanded", "true"),
            field("Absorption points", "AbsorptionAmount", "10f"),
            field("Fire ticks", "Fire", "100s"),
            field("Frozen ticks", "TicksFrozen", "100"),
            field("Air ticks", "Air", "300s"),
            field("Fall flying", "FallFlying", "true"),
            field("Velocity (XYZ)", "Motion", "[0.0d,0.2d,0.0d]"),
            field("Rotation (yaw, pitch)", "Rotation", "[90f,0f]"),
            field("Scoreboard tags", "Tags", "[\"custom_mob\"]"),
            field("Scoreboard team", "Team", "\"TheShow\""),
            field("Loot table", "DeathLootTable", "\"minecraft:entities/zombie\""),
            field("Loot seed", "DeathLootTableSeed", "42L"));

    /**
     * AGE and LOCK_AGE are always listed together and in that order, ahead of any species fields.
     */
    private static final Field AGE = field("Age in ticks", "Age", "-24000");
    private static final Field LOCK_AGE = field("Lock age", "AgeLocked", "true");
    /**
     * The arms that list BABY never also list AGE.
     */
    private static final Field BABY = field("Baby", "IsBaby", "true");
    /**
     * Shared by cat and wolf.
     */
    private static final Field COLLAR_COLOR = field("Collar dye (0–15)", "CollarColor", "14");
    /**
     * Shared by chicken, cow and pig; frog builds an equal field of its own.
     */
    private static final Field BIOME_VARIANT = field("Variant", "variant", "\"minecraft:warm\"");

    private MobOptions() {}

    /**
     * Returns an empty list for an unlisted id or for any namespace other than minecraft. All
     * returned lists are immutable.
     */
    public static List<Field> species(String mobId) {
        String id = Snbt.resourceId(mobId);
        // Ids in other namespaces get no species fields, even when their path matches a case
        // below.
        if (!id.startsWith("minecraft:")) return List.of();
        // Only the path after the namespace is compared. Example: "minecraft:sheep" switches on
        // "sheep" and yields age, age lock, wool dye and sheared.
        return switch (id.substring("minecraft:".length())) {
            case "allay" -> List.of(field("Duplication cooldown", "DuplicationCooldown", "6000L"));
            case "armadillo" -> List.of(AGE, LOCK_AGE, field("Scute timer", "scute_time", "6000"));
            case "axolotl" -> List.of(AGE, LOCK_AGE,
                    field("Color (0–4)", "Variant", "4"),
                    field("From bucket", "FromBucket", "true"));
            case "bee" -> List.of(AGE, LOCK_AGE,
                    field("Has nectar", "HasNectar", "true"),
                    field("Has stung", "HasStung", "true"),
                    field("Hive position", "hive_pos", "[I;0,64,0]"),
                    field("Flower position", "flower_pos", "[I;0,64,0]"));
            case "bogged" -> List.of(field("Sheared", "sheared", "true"));
            // Several ids under one case label share the same list.
            case "camel", "camel_husk" -> List.of(AGE, LOCK_AGE,
                    field("Last pose tick", "LastPoseTick", "-1L"));
            // Cat and wolf each offer a coat under the key variant plus the shared collar field;
            // only their coat examples differ.
            case "cat" -> List.of(AGE, LOCK_AGE,
                    field("Coat", "variant", "\"minecraft:jellie\""), COLLAR_COLOR,
                    field("Sitting", "Sitting", "true"));
            case "chicken" -> List.of(AGE, LOCK_AGE, BIOME_VARIANT,
                    field("Egg lay timer", "EggLayTime", "6000"),
                    field("Chicken jockey", "IsChickenJockey", "true"));
            case "copper_golem" -> List.of(
                    field("Weathering", "weather_state", "\"weathered\""),
                    field("Weathering timer", "next_weather_age", "6000L"));
            case "cow", "pig" -> List.of(AGE, LOCK_AGE, BIOME_VARIANT);
            case "creeper" -> List.of(
                    field("Charged", "powered", "true"),
                    field("Ignited", "ignited", "true"),
                    field("Fuse ticks", "Fuse", "30s"),
                    field("Explosion radius", "ExplosionRadius", "3b"));
            case "dolphin" -> List.of(field("Has fish", "GotFish", "true"),
                    field("Moistness", "Moistness", "2400"));
            case "ender_dragon" -> List.of(field("Dragon phase", "DragonPhase", "0"));
            case "enderman" -> List.of(field("Carried block", "carriedBlockState",
                    "{Name:\"minecraft:grass_block\"}"));
            case "fox" -> List.of(AGE, LOCK_AGE,
                    field("Coat", "Type", "\"snow\""),
                    field("Sitting", "Sitting", "true"),
                    field("Crouching", "Crouching", "true"),
                    field("Sleeping", "Sleeping", "true"));
            case "frog" -> List.of(field("Variant", "variant", "\"minecraft:warm\""));
            case "ghast" -> List.of(field("Explosion power", "ExplosionPower", "1b"));
            case "goat" -> List.of(AGE, LOCK_AGE,
                    field("Screaming", "IsScreamingGoat", "true"),
                    field("Left horn", "HasLeftHorn", "true"),
                    field("Right horn", "HasRightHorn", "true"));
            case "hoglin" -> List.of(AGE, LOCK_AGE,
                    field("Cannot be hunted", "CannotBeHunted", "true"),
                    field("Immune to zombification", "IsImmuneToZombification", "true"));
            case "horse" -> List.of(AGE, LOCK_AGE,
                    field("Coat and markings code", "Variant", "515"),
                    field("Tamed", "Tame", "true"));
            // These species offer only the age pair.
            case "donkey", "mule", "skeleton_horse", "zombie_horse", "strider",
                    "sniffer", "happy_ghast", "nautilus", "zombie_nautilus", "polar_bear", "ocelot" ->
                    List.of(AGE, LOCK_AGE);
            case "llama", "trader_llama" -> List.of(AGE, LOCK_AGE,
                    field("Coat (0–3)", "Variant", "3"),
                    field("Strength (1–5)", "Strength", "5"),
                    field("Tamed", "Tame", "true"));
            // Slime and magma cube share one size field.
            case "magma_cube", "slime" -> List.of(field("Size (0 is smallest)", "Size", "3"));
            case "mooshroom" -> List.of(AGE, LOCK_AGE, field("Variant", "Type", "\"brown\""));
            case "panda" -> List.of(AGE, LOCK_AGE,
                    field("Main gene", "MainGene", "\"playful\""),
                    field("Hidden gene", "HiddenGene", "\"normal\""));
            // Parrot uses the key Variant with the same example as axolotl, but it has no age
            // fields.
            case "parrot" -> List.of(field("Color (0–4)", "Variant", "4"),
                    field("Sitting", "Sitting", "true"));
            case "phantom" -> List.of(field("Size", "size", "3"));
            // Piglin gets BABY and no age pair.
            case "piglin" -> List.of(BABY,
                    field("Immune to zombification", "IsImmuneToZombification", "true"),
                    field("Cannot hunt", "CannotHunt", "true"));
            case "piglin_brute" -> List.of(field("Immune to zombification",
                    "IsImmuneToZombification", "true"));
            case "pufferfish" -> List.of(field("Puff state (0–2)", "PuffState", "2"));
            case "rabbit" -> List.of(AGE, LOCK_AGE, field("Rabbit type", "RabbitType", "99"));
            // The salmon size is written as a quoted string under the key type, not as a number.
            case "salmon" -> List.of(field("Size", "type", "\"large\""));
            case "sheep" -> List.of(AGE, LOCK_AGE,
                    field("Wool dye (0–15)", "Color", "14b"), field("Sheared", "Sheared", "true"));
            case "shulker" -> List.of(
                    field("Shell dye (0–16)", "Color", "16b"),
                    field("Open amount", "Peek", "100b"),
                    field("Attachment face", "AttachFace", "0b"));
            // The snow golem example is false, unlike the true examples of most flag fields.
            case "snow_golem" -> List.of(field("Pumpkin present", "Pumpkin", "false"));
            case "tropical_fish" -> List.of(field("Pattern and dyes code", "Variant", "65536"));
            case "turtle" -> List.of(AGE, LOCK_AGE, field("Has egg", "has_egg", "true"));
            case "vex" -> List.of(field("Life ticks", "life_ticks", "200"));
            // The first entry is chosen by suffix. "minecraft:villager" ends with ":villager" and
            // gets AGE, while "minecraft:zombie_villager" ends with "_villager" and gets BABY.
            // Both then share the data, XP and trade fields.
            case "villager", "zombie_villager" -> List.of(
                    id.endsWith(":villager") ? AGE : BABY,
                    field("Biome, profession, level", "VillagerData",
                            "{type:\"minecraft:plains\",profession:\"minecraft:librarian\",level:5}"),
                    field("Villager XP", "Xp", "100"),
                    field("Trade recipes", "Offers",
                            "{Recipes:[{buy:{id:\"minecraft:emerald\",count:1},"
                            + "sell:{id:\"minecraft:bread\",count:1},maxUses:12}]}"));
            case "wandering_trader" -> List.of(field("Despawn timer", "DespawnDelay", "48000"));
            case "wither" -> List.of(field("Spawn invulnerability ticks", "Invul", "220"));
            case "wolf" -> List.of(AGE, LOCK_AGE,
                    field("Coat", "variant", "\"minecraft:black\""), COLLAR_COLOR,
                    field("Sitting", "Sitting", "true"));
            // The four zombie-type ids share the baby flag and door breaking.
            case "zombie", "husk", "drowned", "zombified_piglin" -> List.of(BABY,
                    field("Break doors", "CanBreakDoors", "true"));
            case "zoglin" -> List.of(BABY);
            // Any other path, including mob ids not listed above, gets no species fields.
            default -> List.of();
        };
    }

    /**
     * Shorthand constructor that keeps the long lists readable.
     */
    private static Field field(String label, String key, String example) {
        return new Field(label, key, example);
    }
}
