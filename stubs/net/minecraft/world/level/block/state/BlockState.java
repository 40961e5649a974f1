/* Stand-in for the game's block state: which block stands there. */
package net.minecraft.world.level.block.state;

public record BlockState(String block) {
    public boolean isAir() {
        return block.equals("minecraft:air");
    }
}
