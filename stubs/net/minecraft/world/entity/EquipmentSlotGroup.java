/* Stand-in for the game's attribute modifier slot groups. */
package net.minecraft.world.entity;

import java.util.Locale;

public enum EquipmentSlotGroup {
    ANY, MAINHAND, OFFHAND, HAND, FEET, LEGS, CHEST, HEAD, ARMOR, BODY, SADDLE;

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
