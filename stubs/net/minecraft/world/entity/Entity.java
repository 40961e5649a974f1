/* Stand-in for the game's entity: type, id, position and custom name. */
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final EntityType<?> type;
    private final Level level;
    /**
     * Starts at 0 for every entity here; the game's Entity takes a new id from a shared counter
     * when it is built.
     */
    private int id;
    private Vec3 position = Vec3.ZERO;
    private Component customName;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public void setId(int value) {
        id = value;
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(Vec3 value) {
        position = value;
    }

    public BlockPos getOnPos() {
        return new BlockPos((int) Math.floor(position.x()), (int) Math.floor(position.y() - 0.2), (int) Math.floor(position.z()));
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component value) {
        customName = value;
    }
}
