/* Stand-in for the game's item use animations. */
package net.minecraft.world.item;

import java.util.Locale;

public enum ItemUseAnimation {
    NONE, EAT, DRINK, BLOCK, BOW, TRIDENT, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH, BUNDLE;

    public String getSerializedName() {
        return this == TRIDENT ? "spear" : name().toLowerCase(Locale.ROOT);
    }
}
