/* Stand-in for the game's text color: an RGB value, read from a name or #RRGGBB. */
package net.minecraft.network.chat;

import java.util.List;

public record TextColor(int value) {
    private static final List<String> NAMES = List.of("black", "dark_blue", "dark_green", "dark_aqua", "dark_red",
            "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white");
    private static final int[] RGB = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    public int getValue() {
        return value;
    }

    /** Gives null for a name or code that is no color. */
    public static TextColor parseColor(String text) {
        if (text.matches("#[0-9a-fA-F]{6}")) return new TextColor(Integer.parseInt(text.substring(1), 16));
        int named = NAMES.indexOf(text);
        return named < 0 ? null : new TextColor(RGB[named]);
    }
}
