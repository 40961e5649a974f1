/* Stand-in for the Fabric loader's client entrypoint type, which the game's start calls. */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
