/* Stand-in for the game's sound engine results. */
package net.minecraft.client.sounds;

public final class SoundEngine {
    private SoundEngine() {
    }

    public enum PlayResult {
        STARTED, STARTED_SILENTLY, NOT_STARTED
    }
}
