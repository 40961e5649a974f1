/* Stand-in for the game's entity creation request. */
package net.minecraft.world.entity;

public record EntitySpawnRequest(EntitySpawnReason reason, boolean preview) {
}
