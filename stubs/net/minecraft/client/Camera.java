/* Stand-in for the game's camera: at the player's eyes, looking level along +z. */
package net.minecraft.client;

import org.joml.Vector3f;

import net.minecraft.world.phys.Vec3;

public final class Camera {
    public boolean isInitialized() {
        return Minecraft.getInstance().player != null;
    }

    public Vec3 position() {
        return Minecraft.getInstance().player.position().add(new Vec3(0, 1.62, 0));
    }

    public Vector3f forwardVector() {
        return new Vector3f(0, 0, 1);
    }
}
