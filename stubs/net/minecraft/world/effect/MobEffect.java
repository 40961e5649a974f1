/* Stand-in for the game's status effect. */
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public record MobEffect(String descriptionId, boolean instantaneous) {
    public Component getDisplayName() {
        return Component.translatable(descriptionId);
    }

    public boolean isInstantaneous() {
        return instantaneous;
    }
}
