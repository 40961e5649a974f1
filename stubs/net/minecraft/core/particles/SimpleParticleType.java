/* Stand-in for the game's particle type that is its own options. */
package net.minecraft.core.particles;

public final class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
}
