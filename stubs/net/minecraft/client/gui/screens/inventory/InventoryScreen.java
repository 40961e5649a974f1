/*
 * Stand-in for the game's entity preview drawing: it records the entity, its box and scale, the
 * yaw and pitch it turns to face the given point, its name and what it wears.
 */
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class InventoryScreen {
    private InventoryScreen() {
    }

    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2,
            int scale, float yOffset, float mouseX, float mouseY, LivingEntity entity) {
        float yaw = (float) Math.toDegrees(Math.atan(((x1 + x2) / 2f - mouseX) / 40f));
        float pitch = (float) Math.toDegrees(Math.atan(((y1 + y2) / 2f - mouseY) / 40f));
        List<String> equipment = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            var stack = entity.getItemBySlot(slot);
            if (!stack.isEmpty()) equipment.add(slot.getSerializedName() + "=" + BuiltInRegistries.ITEM.getKey(stack.getItem()));
        }
        g.entity(new GuiGraphicsExtractor.EntityPreview(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString(),
                x1, y1, x2 - x1, y2 - y1, scale, yaw, pitch,
                entity.getCustomName() == null ? null : entity.getCustomName().getString(), equipment));
    }
}
