/* Stand-in for the game's item constants the project names. */
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = get("air");
    public static final Item ZOMBIE_SPAWN_EGG = get("zombie_spawn_egg");
    public static final Item MACE = get("mace");

    private Items() {
    }

    private static Item get(String id) {
        return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(id));
    }
}
