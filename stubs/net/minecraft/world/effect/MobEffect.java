/* Stand-in for the game's status effect. */
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public final class MobEffect {
    private final String descriptionId;
    private final boolean instantaneous;

    /**
     * The game marks instant effects by subclass, not a flag.
     */
    public MobEffect(String descriptionId, boolean instantaneous) {
        this.descriptionId = descriptionId;
        this.instantaneous = instantaneous;
    }

    public Component getDisplayName() {
        return Component.translatable(descriptionId);
    }

    public boolean isInstantaneous() {
        return instantaneous;
    }
}
