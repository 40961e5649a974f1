/* Stand-in for the game's playing sound. */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

/**
 * Only three getters, unlike the game's fuller interface.
 */
public interface SoundInstance {
    Identifier getIdentifier();

    float getVolume();

    float getPitch();

    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    enum Attenuation {
        NONE, LINEAR
    }
}
