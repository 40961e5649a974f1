/* Stand-in for the game's input constants: key codes are GLFW's (A is 65, J is 74). */
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYBOARD, MOUSE
    }
}
