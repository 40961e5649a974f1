/* Stand-in for the game's equipment slots. */
package net.minecraft.world.entity;

import java.util.Locale;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY, SADDLE;

    public static EquipmentSlot byName(String name) {
        for (EquipmentSlot slot : values()) if (slot.getSerializedName().equals(name)) return slot;
        throw new IllegalArgumentException("Invalid slot '" + name + "'");
    }

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
