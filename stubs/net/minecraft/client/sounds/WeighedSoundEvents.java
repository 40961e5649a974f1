/* Stand-in for the game's sound definition, with its subtitle. */
package net.minecraft.client.sounds;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public record WeighedSoundEvents(Identifier id) {
    public Component getSubtitle() {
        return Component.translatable("subtitles." + id.getPath());
    }
}
