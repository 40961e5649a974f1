/* Stand-in for the game's particle helpers; the mace ground slam is reported through the particle engine. */
package net.minecraft.util;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class ParticleUtils {
    private ParticleUtils() {
    }

    public static void spawnSmashAttackParticles(Level level, BlockPos pos, int power) {
        Minecraft.getInstance().particleEngine.report("mace smash on " + level.getBlockState(pos).block()
                + " at " + pos.x() + " " + pos.y() + " " + pos.z() + ", power " + power);
    }
}
