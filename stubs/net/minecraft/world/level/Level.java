/*
 * Stand-in for the game's world: flat, with stone up to y 63 and air above. clip walks the ray in
 * small steps and reports the first stone block and the face it entered.
 */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
    private static final int GROUND = 64;

    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    public BlockState getBlockState(BlockPos pos) {
        return new BlockState(pos.y() < GROUND ? "minecraft:stone" : "minecraft:air");
    }

    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.from(), to = context.to();
        int steps = (int) Math.ceil(from.distanceTo(to) * 20);
        for (int i = 1; i <= steps; i++) {
            Vec3 point = from.add(to.add(from.scale(-1)).scale((double) i / steps));
            BlockPos pos = new BlockPos((int) Math.floor(point.x()), (int) Math.floor(point.y()), (int) Math.floor(point.z()));
            if (!getBlockState(pos).isAir()) {
                Vec3 before = from.add(to.add(from.scale(-1)).scale((double) (i - 1) / steps));
                // The face is UP when the ray came down from a higher block and NORTH in every
                // other case; the game's clip reports the face the ray actually entered.
                Direction face = Math.floor(before.y()) > pos.y() ? Direction.UP : Direction.NORTH;
                return new BlockHitResult(point, face, pos, false);
            }
        }
        return new BlockHitResult(to, Direction.UP, new BlockPos((int) to.x(), (int) to.y(), (int) to.z()), true);
    }
}
