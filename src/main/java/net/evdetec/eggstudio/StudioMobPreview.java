/*
 * Draws the mob studio's model of the mob being edited and works out its heart counts. The preview
 * entity is built from the draft on the first draw after invalidate, after the edited mob or the
 * client level changes, and carries the draft's custom name and equipment. Zoom scales the model
 * and rotation turns it by moving the point it faces, as StudioItemIcons.drawMob does with a fixed
 * point.
 */
package net.evdetec.eggstudio;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.evdetec.eggstudio.model.AttributeDraft;
import net.evdetec.eggstudio.model.MobDraft;

final class StudioMobPreview {
    /**
     * Both values are half-heart points, as drawHearts takes them.
     */
    record PreviewVitals(float maxHealth, float absorption) {
    }

    /**
     * Each wheel notch changes the zoom by a tenth, within half to three times the fitted size.
     */
    private static final double MIN_ZOOM = 0.5, MAX_ZOOM = 3, ZOOM_STEP = 0.1;
    /**
     * How far, in pixels, the faced point may move from the centre: far enough to turn the
     * model about 84 degrees sideways and 76 degrees up or down.
     */
    private static final double MAX_YAW = 400, MAX_PITCH = 160;

    private LivingEntity entity;
    /**
     * The mob and level the entity was built for; a null mob forces a rebuild.
     */
    private MobDraft builtFor;
    private ClientLevel builtIn;
    private double zoom = 1, yaw, pitch;

    void draw(GuiGraphicsExtractor g, MobDraft mob, int x, int y, int width, int height) {
        Minecraft client = Minecraft.getInstance();
        if (builtFor != mob || builtIn != client.level) {
            entity = client.level == null ? null : create(client, mob);
            builtFor = mob;
            builtIn = client.level;
        }
        if (entity == null || width <= 4 || height <= 4) return;
        // Fits the larger side of the bounding box into the height as StudioItemIcons.drawMob
        // does, then applies the zoom.
        int scale = (int) Math.max(1, zoom * (height - 4)
                / Math.max(1.35F, Math.max(entity.getBbHeight(), entity.getBbWidth())));
        InventoryScreen.extractEntityInInventoryFollowsMouse(g, x, y, x + width, y + height, scale, 0F,
                (float) (x + width / 2.0 - yaw), (float) (y + height / 2.0 - pitch), entity);
    }

    /**
     * Gives null for an unknown or non-living type. Equipment that does not decode, or sits under a
     * key that is no equipment slot, is left off.
     */
    private static LivingEntity create(Minecraft client, MobDraft mob) {
        try {
            LivingEntity living = StudioItemIcons.model(client, mob.mobId());
            if (living == null) return null;
            living.setCustomName(StudioText.component(mob.rawFields().get("CustomName"), null));
            mob.equipment().forEach((slot, item) -> {
                if (MobDraft.EQUIPMENT_SLOTS.contains(slot)) living.setItemSlot(EquipmentSlot.byName(slot),
                        StudioProductData.preview(item, ItemStack.EMPTY));
            });
            return living;
        } catch (RuntimeException failure) {
            return null;
        }
    }

    /**
     * Null when the type has no default attributes, so non-living types show no hearts. An
     * absorption that is not a number counts as none.
     */
    PreviewVitals vitals(MobDraft mob) {
        AttributeSupplier supplier = StudioScreen.naturalAttributes(mob.mobId());
        if (supplier == null) return null;
        double maxHealth = mob.attributes().stream()
                .filter(attribute -> attribute.id().equals("minecraft:max_health"))
                .findFirst()
                .map(AttributeDraft::base)
                .orElseGet(() -> supplier.hasAttribute(Attributes.MAX_HEALTH)
                        ? supplier.getBaseValue(Attributes.MAX_HEALTH) : 0);
        float absorption;
        try {
            absorption = Float.parseFloat(mob.rawFields().getOrDefault("AbsorptionAmount", "0").strip());
        } catch (NumberFormatException invalid) {
            absorption = 0;
        }
        return new PreviewVitals((float) maxHealth, absorption);
    }

    void zoomBy(double notches) {
        zoom = Math.clamp(zoom + notches * ZOOM_STEP, MIN_ZOOM, MAX_ZOOM);
    }

    void rotate(double dx, double dy) {
        yaw = Math.clamp(yaw + dx, -MAX_YAW, MAX_YAW);
        pitch = Math.clamp(pitch + dy, -MAX_PITCH, MAX_PITCH);
    }

    /**
     * Called after every draft change, so the next draw rebuilds the entity.
     */
    void invalidate() {
        builtFor = null;
    }
}
