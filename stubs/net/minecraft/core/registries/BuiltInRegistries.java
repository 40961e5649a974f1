/*
 * Stand-in for the game's built-in registries, holding a small set of vanilla entries: items with
 * their default components, entity types with sizes and default attributes, attributes,
 * effects, particles, sounds, blocks, component types, potions, villager types and professions.
 * Each entry's English name is given to the stand-in Language.
 */
package net.minecraft.core.registries;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY = new Registry<>(Registries.ROOT);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = root(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<Attribute> ATTRIBUTE = root(Registries.ATTRIBUTE);
    public static final Registry<Item> ITEM = root(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = root(Registries.ENTITY_TYPE);
    public static final Registry<MobEffect> MOB_EFFECT = root(Registries.MOB_EFFECT);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = root(Registries.PARTICLE_TYPE);
    public static final Registry<Identifier> SOUND_EVENT = root(Registries.SOUND_EVENT);
    public static final Registry<Object> BLOCK = root(Registries.BLOCK);
    public static final Registry<Object> POTION = root(Registries.POTION);
    public static final Registry<Object> VILLAGER_TYPE = root(Registries.VILLAGER_TYPE);
    public static final Registry<Object> VILLAGER_PROFESSION = root(Registries.VILLAGER_PROFESSION);

    private static final Map<String, Double> HEALTH = new HashMap<>();
    private static final Codec<Tag> TAG = codec((ops, input) -> DataResult.success(input));
    private static final Codec<Tag> UNIT = codec((ops, input) -> input instanceof CompoundTag compound
            && compound.values().isEmpty() ? DataResult.success(input) : DataResult.error("Expected {}"));
    private static final Codec<Boolean> BOOLEAN = codec((ops, input) -> input instanceof NumericTag flag
            ? DataResult.success(flag.value().intValue() != 0) : DataResult.error("Expected true or false"));
    private static final Codec<Tag> RARITY = codec((ops, input) -> input instanceof StringTag text
            && text.value().matches("common|uncommon|rare|epic") ? DataResult.success(input) : DataResult.error("Unknown rarity"));
    private static final Codec<Tag> LORE = codec((ops, input) -> {
        // There is no cap on the line count here, while the game's lore codec rejects more than
        // 256 lines.
        if (!(input instanceof ListTag lines)) return DataResult.error("Lore must be a list");
        for (Tag line : lines.values()) {
            var decoded = ComponentSerialization.CODEC.parse(ops, line);
            if (decoded.error().isPresent()) return DataResult.error(decoded.error().get());
        }
        return DataResult.success(input);
    });
    /** Enchantment ids must name entries of the connection's enchantment registry, so plain NBT cannot read them. */
    private static final Codec<Tag> ENCHANTMENTS = codec((ops, input) -> {
        if (!(ops instanceof RegistryOps<?> registries)) return DataResult.error("Enchantments need the server's registries");
        var known = registries.lookup(Registries.ENCHANTMENT).orElse(null);
        if (!(input instanceof CompoundTag levels) || known == null) return DataResult.error("Expected enchantment levels");
        for (var entry : levels.values().entrySet()) {
            if (!known.containsKey(Identifier.tryParse(entry.getKey()))) return DataResult.error("Unknown enchantment " + entry.getKey());
            if (!(entry.getValue() instanceof NumericTag level) || level.value().intValue() < 1 || level.value().intValue() > 255) {
                return DataResult.error("Enchantment level must be 1 to 255");
            }
        }
        return DataResult.success(input);
    });

    static {
        // Only these component ids are registered, so looking up any other id the game knows gives
        // null here.
        for (String id : ("custom_name item_name lore rarity enchantments stored_enchantments enchantment_glint_override "
                + "tooltip_display max_stack_size damage max_damage unbreakable repair_cost weapon minimum_attack_charge "
                + "damage_type attack_range tool blocks_attacks kinetic_weapon piercing_weapon damage_resistant "
                + "charged_projectiles intangible_projectile food consumable use_remainder use_cooldown potion_contents "
                + "potion_duration_scale death_protection use_effects suspicious_stew_effects item_model custom_model_data "
                + "trim dyed_color equippable glider profile banner_patterns tooltip_style attribute_modifiers "
                + "entity_data custom_data enchantable").split(" ")) {
            Codec<?> codec = switch (id) {
                case "custom_name", "item_name" -> ComponentSerialization.CODEC;
                case "lore" -> LORE;
                case "rarity" -> RARITY;
                case "enchantments", "stored_enchantments" -> ENCHANTMENTS;
                case "enchantment_glint_override" -> BOOLEAN;
                case "max_stack_size" -> range(1, 99);
                case "damage", "repair_cost" -> range(0, Integer.MAX_VALUE);
                case "max_damage" -> range(1, Integer.MAX_VALUE);
                case "unbreakable", "glider", "intangible_projectile" -> UNIT;
                // Every other component accepts any NBT unchanged here, while the game's codecs
                // decode the value and reject malformed input.
                default -> TAG;
            };
            DATA_COMPONENT_TYPE.register(id, type(codec));
        }
        attributes("max_health=20 max_absorption=0 movement_speed=0.7 attack_damage=2 attack_speed=4 "
                + "attack_knockback=0 armor=0 armor_toughness=0 knockback_resistance=0 follow_range=32 scale=1 "
                + "luck=0 gravity=0.08 jump_strength=0.42 safe_fall_distance=3 step_height=0.6 flying_speed=0.4");
        items("", 64, "common", "stone grass_block dirt oak_planks stick paper diamond arrow item_frame");
        items("", 16, "common", "oak_sign");
        items("", 1, "common", "saddle iron_horse_armor");
        items("{max_damage:250,damage:0,weapon:{},tool:{rules:[],damage_per_block:2}}", 1, "common", "iron_sword");
        items("{max_damage:1561,damage:0,weapon:{},tool:{rules:[],damage_per_block:2}}", 1, "common", "diamond_sword");
        items("{max_damage:500,damage:0,weapon:{item_damage_per_attack:1},tool:{rules:[],damage_per_block:2}}", 1, "epic", "mace");
        items("{max_damage:384,damage:0,enchantable:{value:1}}", 1, "common", "bow");
        items("{max_damage:465,charged_projectiles:[],enchantable:{value:1}}", 1, "common", "crossbow");
        items("{max_damage:336,damage:0,blocks_attacks:{}}", 1, "common", "shield");
        items("{max_damage:432,damage:0,glider:{},equippable:{slot:\"chest\"}}", 1, "rare", "elytra");
        for (String piece : "helmet:head chestplate:chest leggings:legs boots:feet".split(" ")) {
            String[] parts = piece.split(":");
            // Every iron piece gets 165 durability here. In the game only the helmet has 165, with
            // chestplate 240, leggings 225 and boots 195.
            items("{max_damage:165,damage:0,equippable:{slot:\"" + parts[1] + "\"}}", 1, "common", "iron_" + parts[0]);
        }
        items("{max_damage:55,damage:0,equippable:{slot:\"head\"},dyed_color:10511680}", 1, "common", "leather_helmet");
        items("{food:{nutrition:4,saturation:2.4f},consumable:{consume_seconds:1.6f}}", 64, "common", "apple");
        items("{food:{nutrition:5,saturation:6f},consumable:{consume_seconds:1.6f}}", 64, "common", "bread");
        items("{food:{nutrition:4,saturation:9.6f,can_always_eat:true},consumable:{consume_seconds:1.6f}}", 64, "rare", "golden_apple");
        items("{potion_contents:{},consumable:{consume_seconds:1.6f,animation:\"drink\"}}", 1, "common", "potion");
        items("{stored_enchantments:{},enchantment_glint_override:true}", 1, "uncommon", "enchanted_book");
        items("{death_protection:{death_effects:[]}}", 1, "uncommon", "totem_of_undying");
        items("{equippable:{slot:\"head\"}}", 64, "uncommon", "player_head");
        items("", 64, "common", "air");
        health("zombie husk drowned zombie_villager skeleton creeper villager phantom player armor_stand "
                + "piglin zombified_piglin piglin_brute hoglin", 20);
        health("pig cow mooshroom cat wolf horse donkey mule llama goat camel fox rabbit", 10);
        // Several health values differ from the game's, which gives piglin 16, piglin brute 50,
        // hoglin 40, camel 32, rabbit 3, wolf 8 and axolotl 14, and rolls horses between 15 and
        // 30.
        health("sheep axolotl", 8, "frog bee", 10, "chicken", 4, "slime magma_cube", 16, "turtle", 30, "iron_golem", 100);
        float[][] sizes = {{0.6f, 1.95f}, {0.9f, 1.4f}, {0.4f, 0.7f}, {1.4f, 2.7f}, {0.9f, 0.5f}};
        // The player gets a 1.95 height here, while the game's standing player is 0.6 by 1.8.
        entities(sizes[0], "zombie husk drowned zombie_villager skeleton villager player piglin zombified_piglin piglin_brute");
        entities(new float[]{0.6f, 1.7f}, "creeper");
        // One 0.9 by 1.4 box covers all of these, while the game sizes many differently, such as
        // pig 0.9 by 0.9 and wolf 0.6 by 0.85.
        entities(sizes[1], "pig cow mooshroom sheep wolf cat goat fox rabbit hoglin donkey mule llama camel turtle horse");
        entities(sizes[2], "chicken axolotl frog bee");
        entities(new float[]{0.52f, 0.52f}, "slime magma_cube");
        entities(sizes[3], "iron_golem");
        entities(sizes[4], "phantom");
        entities(new float[]{0.5f, 1.975f}, "armor_stand");
        for (String id : "item falling_block block_display item_display text_display command_block_minecart spawner_minecart".split(" ")) {
            // Each of these gets a 0.5 by 0.5 box here. In the game an item entity is 0.25 by
            // 0.25, a falling block 0.98 by 0.98, and displays are 0 by 0.
            ENTITY_TYPE.register(id, new EntityType<>(Entity::new, 0.5f, 0.5f, true, null));
            name("entity", id);
        }
        for (String id : "zombie pig creeper skeleton sheep cow chicken villager cat wolf slime husk horse".split(" ")) {
            items("", 64, "common", id + "_spawn_egg");
        }
        for (String id : ("speed slowness haste mining_fatigue strength jump_boost regeneration resistance fire_resistance "
                + "water_breathing invisibility blindness night_vision hunger weakness poison wither glowing levitation "
                + "slow_falling darkness dolphins_grace luck unluck absorption health_boost conduit_power hero_of_the_village "
                + "bad_omen trial_omen raid_omen wind_charged weaving oozing infested nausea instant_health instant_damage "
                + "saturation").split(" ")) {
            MOB_EFFECT.register(id, new MobEffect("effect.minecraft." + id, id.startsWith("instant_") || id.equals("saturation")));
            name("effect", id);
        }
        for (String id : ("end_rod crit flame smoke portal heart cloud happy_villager enchant soul witch electric_spark splash "
                + "campfire_cosy_smoke glow dragon_breath explosion poof note angry_villager totem_of_undying").split(" ")) {
            PARTICLE_TYPE.register(id, new SimpleParticleType());
        }
        for (String id : "dust item block entity_effect".split(" ")) PARTICLE_TYPE.register(id, new ParticleType<ParticleOptions>());
        for (String id : ("block.note_block.pling block.note_block.bell entity.zombie.ambient entity.player.levelup "
                + "entity.experience_orb.pickup ui.button.click entity.generic.explode item.totem.use entity.item.pickup "
                + "block.anvil.land entity.ender_dragon.growl item.mace.smash_ground item.armor.equip_iron").split(" ")) {
            SOUND_EVENT.register(id, Identifier.withDefaultNamespace(id));
            // Subtitles are the id title-cased, so entity.zombie.ambient reads Entity Zombie
            // Ambient, while the game's language files give written phrases.
            Language.getInstance().define("subtitles." + id, title(id.replace('.', '_')));
        }
        // Blocks, potions, villager types and professions hold their id strings here, not the
        // game's objects.
        for (String id : "air stone grass_block dirt oak_planks bedrock glass water".split(" ")) BLOCK.register(id, id);
        for (String id : ("water awkward mundane thick swiftness strength healing regeneration poison fire_resistance "
                + "invisibility night_vision").split(" ")) POTION.register(id, id);
        for (String id : "desert jungle plains savanna snow swamp taiga".split(" ")) VILLAGER_TYPE.register(id, id);
        for (String id : ("none armorer butcher cartographer cleric farmer fisherman fletcher leatherworker librarian mason "
                + "nitwit shepherd toolsmith weaponsmith").split(" ")) VILLAGER_PROFESSION.register(id, id);
    }

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> root(net.minecraft.resources.ResourceKey<Registry<T>> key) {
        return REGISTRY.register(key.identifier().toString(), new Registry<>(key));
    }

    private interface Check {
        DataResult<?> apply(DynamicOps<Tag> ops, Tag input);
    }

    private static <T> DataComponentType<T> type(Codec<T> codec) {
        return new DataComponentType<>(codec);
    }

    @SuppressWarnings("unchecked")
    private static <A> Codec<A> codec(Check check) {
        return new Codec<>() {
            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return input instanceof Tag tag ? (DataResult<A>) check.apply((DynamicOps<Tag>) ops, tag) : DataResult.error("Not NBT");
            }
        };
    }

    private static Codec<Integer> range(int min, int max) {
        // Float and double tags are rejected here, while the game's int codecs read any numeric
        // tag and truncate it, so 2.0f gives 2.
        return codec((ops, input) -> input instanceof NumericTag number && number.value().doubleValue() >= min
                && number.value().doubleValue() <= max && number.type() != 'f' && number.type() != 'd'
                ? DataResult.success(number.value().intValue()) : DataResult.error("Expected a whole number " + min + " to " + max));
    }

    private static String title(String path) {
        return Arrays.stream(path.split("_")).filter(part -> !part.isEmpty())
                .map(part -> Character.toUpperCase(part.charAt(0)) + part.substring(1)).collect(Collectors.joining(" "));
    }

    private static void name(String kind, String id) {
        Language.getInstance().define(kind + ".minecraft." + id, title(id));
    }

    private static void attributes(String defaults) {
        for (String entry : defaults.split(" ")) {
            String[] parts = entry.split("=");
            ATTRIBUTE.register(parts[0], new Attribute(Double.parseDouble(parts[1])));
            name("attribute.name", parts[0]);
        }
    }

    /** Alternating lists of living entity ids and their default max health. */
    private static void health(Object... idsAndHealth) {
        for (int i = 0; i < idsAndHealth.length; i += 2) {
            for (String id : ((String) idsAndHealth[i]).split(" ")) HEALTH.put(id, ((Number) idsAndHealth[i + 1]).doubleValue());
        }
    }

    private static void entities(float[] size, String ids) {
        for (String id : ids.split(" ")) {
            Map<Attribute, Double> values = new LinkedHashMap<>();
            values.put(ATTRIBUTE.getValue(Identifier.withDefaultNamespace("max_health")), HEALTH.get(id));
            // Speed, follow range and armor are flat here: speed is 0.23 for ids containing zombie
            // and 0.25 otherwise, follow range is 16, and armor is 0 except the zombie's 2. The
            // game sets them per mob, e.g. a player speed of 0.1 and a zombie follow range of 35.
            values.put(ATTRIBUTE.getValue(Identifier.withDefaultNamespace("movement_speed")), id.contains("zombie") ? 0.23 : 0.25);
            values.put(ATTRIBUTE.getValue(Identifier.withDefaultNamespace("follow_range")), 16.0);
            values.put(ATTRIBUTE.getValue(Identifier.withDefaultNamespace("armor")), id.equals("zombie") ? 2.0 : 0.0);
            ENTITY_TYPE.register(id, new EntityType<>(LivingEntity::new, size[0], size[1], !id.equals("player"),
                    new AttributeSupplier(values)));
            name("entity", id);
        }
    }

    private static void items(String extra, int stack, String rarity, String ids) {
        for (String id : ids.split(" ")) {
            Map<DataComponentType<?>, Tag> values = new LinkedHashMap<>();
            String base = "{item_name:{translate:\"item.minecraft." + id + "\"},item_model:\"minecraft:" + id + "\","
                    + "max_stack_size:" + stack + ",rarity:\"" + rarity + "\",lore:[],enchantments:{},repair_cost:0,"
                    + "attribute_modifiers:[],tooltip_display:{}}";
            try {
                for (String snbt : extra.isEmpty() ? new String[]{base} : new String[]{base, extra}) {
                    TagParser.parseCompoundFully(snbt).values().forEach((key, value) ->
                            values.put(DATA_COMPONENT_TYPE.getValue(Identifier.withDefaultNamespace(key.toLowerCase(Locale.ROOT))), value));
                }
            } catch (CommandSyntaxException invalid) {
                throw new IllegalStateException(invalid);
            }
            ITEM.register(id, new Item(new DataComponentMap(values)));
            name("item", id);
        }
    }
}
