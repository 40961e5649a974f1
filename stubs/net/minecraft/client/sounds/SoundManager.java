/*
 * Stand-in for the game's sound manager: it knows the registered sounds plus the client's own
 * music, and prints and logs what it is asked to play or stop. A sound at volume 0 starts silently.
 */
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class SoundManager {
    private static final List<Identifier> CLIENT_SOUNDS = List.of(Identifier.withDefaultNamespace("music.menu"));
    private final List<String> log = new ArrayList<>();

    public Collection<Identifier> getAvailableSounds() {
        return Stream.concat(BuiltInRegistries.SOUND_EVENT.keySet().stream(), CLIENT_SOUNDS.stream()).toList();
    }

    public WeighedSoundEvents getSoundEvent(Identifier id) {
        return getAvailableSounds().contains(id) ? new WeighedSoundEvents(id) : null;
    }

    public SoundEngine.PlayResult play(SoundInstance sound) {
        if (getSoundEvent(sound.getIdentifier()) == null) return SoundEngine.PlayResult.NOT_STARTED;
        report(String.format(Locale.ROOT, "play %s volume %.2f pitch %.2f", sound.getIdentifier(), sound.getVolume(), sound.getPitch()));
        return sound.getVolume() <= 0 ? SoundEngine.PlayResult.STARTED_SILENTLY : SoundEngine.PlayResult.STARTED;
    }

    public void stop(SoundInstance sound) {
        report("stop " + sound.getIdentifier());
    }

    private void report(String what) {
        log.add(what);
        System.out.println("[sound] " + what);
    }

    public List<String> log() {
        return log;
    }
}
