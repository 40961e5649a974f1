/*
 * Stand-in for the registries a server sends on joining: the data-driven ones (enchantments,
 * damage types, trims, variants, loot tables, dimensions) with a small set of vanilla entries,
 * and the built-in ones behind them.
 */
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

public final class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    public RegistryAccess() {
        add(Registries.ENCHANTMENT, "sharpness smite bane_of_arthropods knockback fire_aspect looting sweeping_edge "
                + "protection fire_protection blast_protection projectile_protection feather_falling thorns unbreaking "
                + "mending efficiency silk_touch fortune power punch flame infinity density breach wind_burst");
        add(Registries.DAMAGE_TYPE, "generic player_attack mob_attack magic on_fire fall explosion arrow thorns wither");
        add(Registries.TRIM_PATTERN, "sentry dune coast wild ward eye vex tide snout rib spire wayfinder shaper silence "
                + "raiser host flow bolt");
        add(Registries.TRIM_MATERIAL, "quartz iron netherite redstone copper gold emerald diamond lapis amethyst resin");
        add(Registries.CAT_VARIANT, "tabby black red siamese british_shorthair calico persian ragdoll white jellie all_black");
        add(Registries.WOLF_VARIANT, "pale spotted snowy black ashen rusty woods chestnut striped");
        for (var key : java.util.List.of(Registries.FROG_VARIANT, Registries.COW_VARIANT, Registries.PIG_VARIANT,
                Registries.CHICKEN_VARIANT)) add(key, "temperate warm cold");
        add(Registries.LOOT_TABLE, "entities/zombie entities/skeleton entities/creeper entities/pig entities/cow "
                + "entities/sheep chests/simple_dungeon chests/desert_pyramid gameplay/fishing");
    }

    private void add(ResourceKey<Registry<Object>> key, String ids) {
        Registry<Object> registry = new Registry<>(key);
        // Each entry's value is its own id string, while the game's registries hold Enchantment,
        // DamageType and similar objects.
        for (String id : ids.split(" ")) registry.register(id, id);
        registries.put(key, registry);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> registry = registries.get(key);
        if (registry == null) registry = BuiltInRegistries.REGISTRY.getValue(key.identifier());
        return Optional.ofNullable((Registry<T>) registry);
    }

    public <T> RegistryOps<T> createSerializationContext(DynamicOps<T> ops) {
        return new RegistryOps<>(ops, this);
    }
}
