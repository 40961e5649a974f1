/* Stand-in for the game's default attribute table: living entity types have one, others none. */
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.world.entity.EntityType;

public final class DefaultAttributes {
    private DefaultAttributes() {
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return type.attributes() != null;
    }

    public static AttributeSupplier getSupplier(EntityType<?> type) {
        if (type.attributes() == null) throw new IllegalArgumentException("No attributes for " + type);
        return type.attributes();
    }
}
