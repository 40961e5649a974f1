/* Stand-in for the game's plain sound instance. */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public final class SimpleSoundInstance implements SoundInstance {
    private final Identifier id;
    private final float volume, pitch;

    /**
     * Only id, volume and pitch are kept here. The game's class also keeps source, position,
     * looping, delay and attenuation.
     */
    public SimpleSoundInstance(Identifier id, SoundSource source, float volume, float pitch, RandomSource random,
            boolean looping, int delay, SoundInstance.Attenuation attenuation, double x, double y, double z,
            boolean relative) {
        this.id = id;
        this.volume = volume;
        this.pitch = pitch;
    }

    @Override
    public Identifier getIdentifier() {
        return id;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public float getPitch() {
        return pitch;
    }
}
