/* Stand-in for the game's particle engine: it prints and logs each particle it is asked to spawn. */
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;

public final class ParticleEngine {
    private final List<String> log = new ArrayList<>();

    public Particle createParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        // Only simple types are logged here, and others give null. The game spawns any registered
        // type.
        if (!(options instanceof SimpleParticleType type)) return null;
        report(BuiltInRegistries.PARTICLE_TYPE.getKey(type) + String.format(Locale.ROOT, " at %.1f %.1f %.1f", x, y, z));
        return new Particle();
    }

    public void report(String what) {
        log.add(what);
        System.out.println("[particle] " + what);
    }

    public List<String> log() {
        return log;
    }
}
