/* Stand-in for the game's particle type; types other than SimpleParticleType need extra data. */
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
}
