/* Stand-in for the game's entity type: its size, default attributes (living types only) and factory. */
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private final BiFunction<EntityType<T>, Level, T> factory;
    private final float width, height;
    private final boolean summonable;
    private final AttributeSupplier attributes;

    public EntityType(BiFunction<EntityType<T>, Level, T> factory, float width, float height, boolean summonable,
            AttributeSupplier attributes) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.summonable = summonable;
        this.attributes = attributes;
    }

    public T create(Level level, EntitySpawnRequest request) {
        // Gives null when the type cannot be summoned unless the reason is LOAD; the game's create
        // does not look at that flag.
        return summonable || request.reason() == EntitySpawnReason.LOAD ? factory.apply(this, level) : null;
    }

    public Component getDescription() {
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return Component.translatable("entity." + id.getNamespace() + "." + id.getPath());
    }

    public boolean canSummon() {
        return summonable;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public AttributeSupplier attributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }
}
