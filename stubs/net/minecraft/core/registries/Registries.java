/*
 * Stand-in for the game's registry keys. Registries whose entries the project never reads hold
 * plain Object values here.
 */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public final class Registries {
    public static final ResourceKey<Registry<Registry<?>>> ROOT = key("root");
    public static final ResourceKey<Registry<Item>> ITEM = key("item");
    public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE = key("entity_type");
    public static final ResourceKey<Registry<Attribute>> ATTRIBUTE = key("attribute");
    public static final ResourceKey<Registry<MobEffect>> MOB_EFFECT = key("mob_effect");
    public static final ResourceKey<Registry<ParticleType<?>>> PARTICLE_TYPE = key("particle_type");
    /**
     * Entries are plain Identifiers here, while the game's sound registry holds SoundEvent values.
     */
    public static final ResourceKey<Registry<Identifier>> SOUND_EVENT = key("sound_event");
    public static final ResourceKey<Registry<Object>> BLOCK = key("block");
    public static final ResourceKey<Registry<DataComponentType<?>>> DATA_COMPONENT_TYPE = key("data_component_type");
    public static final ResourceKey<Registry<Object>> POTION = key("potion");
    public static final ResourceKey<Registry<Object>> VILLAGER_TYPE = key("villager_type");
    public static final ResourceKey<Registry<Object>> VILLAGER_PROFESSION = key("villager_profession");
    public static final ResourceKey<Registry<Object>> ENCHANTMENT = key("enchantment");
    public static final ResourceKey<Registry<Object>> DAMAGE_TYPE = key("damage_type");
    public static final ResourceKey<Registry<Object>> TRIM_PATTERN = key("trim_pattern");
    public static final ResourceKey<Registry<Object>> TRIM_MATERIAL = key("trim_material");
    public static final ResourceKey<Registry<Object>> LOOT_TABLE = key("loot_table");
    public static final ResourceKey<Registry<Object>> CAT_VARIANT = key("cat_variant");
    public static final ResourceKey<Registry<Object>> WOLF_VARIANT = key("wolf_variant");
    public static final ResourceKey<Registry<Object>> FROG_VARIANT = key("frog_variant");
    public static final ResourceKey<Registry<Object>> COW_VARIANT = key("cow_variant");
    public static final ResourceKey<Registry<Object>> PIG_VARIANT = key("pig_variant");
    public static final ResourceKey<Registry<Object>> CHICKEN_VARIANT = key("chicken_variant");
    public static final ResourceKey<Registry<Level>> DIMENSION = key("dimension");

    private Registries() {
    }

    private static <T> ResourceKey<Registry<T>> key(String id) {
        return ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(id));
    }
}
