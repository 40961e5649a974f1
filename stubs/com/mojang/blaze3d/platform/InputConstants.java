/* Stand-in for the game's input constants: key codes are USB HID usage ids (A is 4, J is 13). */
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYBOARD, MOUSE
    }
}
