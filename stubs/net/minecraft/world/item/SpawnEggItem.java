/* Stand-in for the game's spawn egg lookup: the egg item named after the entity type. */
package net.minecraft.world.item;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;

public final class SpawnEggItem {
    private SpawnEggItem() {
    }

    public static Optional<Holder<Item>> byId(EntityType<?> type) {
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return id == null ? Optional.empty()
                : BuiltInRegistries.ITEM.get(id.withPath(id.getPath() + "_spawn_egg")).map(holder -> holder);
    }
}
