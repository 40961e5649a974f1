/* Stand-in for the game's random source. */
package net.minecraft.util;

import java.util.Random;

/**
 * The game's RandomSource is an interface, not a class.
 */
public final class RandomSource {
    private final Random random;

    private RandomSource(Random random) {
        this.random = random;
    }

    public static RandomSource create() {
        return new RandomSource(new Random());
    }

    public double nextGaussian() {
        return random.nextGaussian();
    }
}
