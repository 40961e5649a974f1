/* Stand-in for the game's particle. */
package net.minecraft.client.particle;

public final class Particle {
}
