/*
 * Stand-in for the game's player inventory: 41 slots, 0–8 the hotbar, 9–35 the rest, 36–39 the
 * armor from feet to head and 40 the off hand.
 */
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class Inventory {
    public static final Map<Integer, EquipmentSlot> EQUIPMENT_SLOT_MAPPING = Map.of(36, EquipmentSlot.FEET,
            37, EquipmentSlot.LEGS, 38, EquipmentSlot.CHEST, 39, EquipmentSlot.HEAD, 40, EquipmentSlot.OFFHAND);
    private final ItemStack[] items = new ItemStack[41];
    private int selected;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return items.length;
    }

    public ItemStack getItem(int index) {
        return index >= 0 && index < items.length ? items[index] : ItemStack.EMPTY;
    }

    public void setItem(int index, ItemStack stack) {
        items[index] = stack;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        selected = slot;
    }

    /** The first empty slot, hotbar first, or -1 when full. */
    public int getFreeSlot() {
        for (int i = 0; i < 36; i++) if (items[i].isEmpty()) return i;
        return -1;
    }
}
