/* Stand-in for the game's local player: a profile, an inventory and a place in the world. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.Level;

public final class LocalPlayer extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();

    /**
     * The game builds its LocalPlayer from the client, connection, stats and recipe book, not a
     * profile.
     */
    public LocalPlayer(Level level, GameProfile profile) {
        super(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("player")), level);
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
