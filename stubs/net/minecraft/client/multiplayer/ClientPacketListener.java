/* Stand-in for the game's connection to a server: its registries, online players and levels. */
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class ClientPacketListener {
    private final RegistryAccess registries = new RegistryAccess();
    private final List<PlayerInfo> players;

    public ClientPacketListener(List<PlayerInfo> players) {
        this.players = players;
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players;
    }

    public Set<ResourceKey<Level>> levels() {
        // This set is fixed here. The game's connection lists the levels the server has sent.
        return Set.of(Level.OVERWORLD, Level.NETHER, Level.END);
    }
}
