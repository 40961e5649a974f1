/* Stand-in for the game's spawn reasons. */
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL, SPAWN_ITEM_USE, COMMAND, LOAD
}
