/*
 * Caches the stacks and preview entities the studio shows as icons. item and mob turn registry ids
 * into stacks, using EMPTY for unknown ids. drawMob builds one LivingEntity per id in the current
 * client level and renders it. gear and egg decode draft SNBT into stacks with the connection's
 * registries and fall back to the plain item. Mob models are dropped when the level changes, while
 * draft stacks stay cached until invalidateDraft is called.
 */
package net.evdetec.eggstudio;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.evdetec.eggstudio.model.EggDraft;
import net.evdetec.eggstudio.model.ItemDraft;

final class StudioItemIcons {
  /**
   * Static and shared by all instances; the first preview entity gets -1, then -2, and so on.
   */
  private static int nextPreviewId = -1;
  private final Map<String, ItemStack> items = new HashMap<>();
  private final Map<String, ItemStack> mobEggs = new HashMap<>();
  /**
   * Keyed by object identity, so an edited draft keeps returning its cached stack until
   * invalidateDraft clears the map.
   */
  private final Map<ItemDraft, ItemStack> equipment = new IdentityHashMap<>();
  /**
   * Optional.empty marks ids that cannot be rendered, so they are not retried.
   */
  private final Map<String, Optional<LivingEntity>> mobModels = new HashMap<>();
  private ClientLevel previewLevel;
  private ItemStack egg;

  ItemStack item(String id) {
    // Unparseable or unregistered ids are cached as EMPTY.
    return items.computeIfAbsent(id, value -> {
      var itemId = Identifier.tryParse(value);
      return itemId == null ? ItemStack.EMPTY : BuiltInRegistries.ITEM
          .getOptional(itemId).map(Item::getDefaultInstance).orElse(ItemStack.EMPTY);
    });
  }
  ItemStack mob(String id) {
    return mobEggs.computeIfAbsent(id, value -> {
      var mobId = Identifier.tryParse(value);
      if (mobId == null) return ItemStack.EMPTY;
      var type = BuiltInRegistries.ENTITY_TYPE.getOptional(mobId);
      // For types without a spawn egg, the three display entities map to a representative item.
      // Any other id is looked up as an item id, which gives EMPTY when no such item exists.
      return type.flatMap(SpawnEggItem::byId).map(egg -> egg.value().getDefaultInstance())
          .orElseGet(() -> item(switch (value) {
            case "minecraft:block_display" -> "minecraft:grass_block";
            case "minecraft:item_display" -> "minecraft:item_frame";
            case "minecraft:text_display" -> "minecraft:oak_sign";
            default -> value;
          }));
    });
  }
  boolean drawMob(GuiGraphicsExtractor g, String id, int left, int top, int width, int height) {
    var minecraft = Minecraft.getInstance();
    var level = minecraft.level;
    // Entities belong to the level they were created in, so a level change discards them. This
    // runs before the null check, so leaving the world also empties the cache.
    if (previewLevel != level) { mobModels.clear(); previewLevel = level; }
    if (level == null || width <= 4 || height <= 4) return false;
    try {
      // Unknown and non-living entity types are cached as not renderable.
      var mob = mobModels.computeIfAbsent(id, value -> Optional.ofNullable(model(minecraft, value))).orElse(null);
      if (mob == null) return false;
      // Fits the larger bounding-box side into the height less 4, treating sides under 1.35 as
      // 1.35, clamped to 1..32. For example, height 60 with a 1.95-tall mob gives 56/1.95 = 28.
      int scale = Math.max(1, Math.min(32, (int) ((height - 4)
          / Math.max(1.35F, Math.max(mob.getBbHeight(), mob.getBbWidth())))));
      // The point passed as the mouse is fixed left of the centre, so the model faces one set
      // direction instead of following the cursor.
      InventoryScreen.extractEntityInInventoryFollowsMouse(
          g, left, top, left + width, top + height, scale, 0F,
          left + width / 2F - 32F, top + height / 2F + 10F, mob);
      return true;
    } catch (RuntimeException error) {
      // Any runtime failure marks the id as not renderable until the level changes.
      mobModels.put(id, Optional.empty());
      return false;
    }
  }
  // Preview entities get descending negative ids so they never collide with real ones
  static void assignPreviewId(Entity entity) { entity.setId(nextPreviewId--); }
  // A new living entity of the type in the client level, standing at the player; null for an
  // unknown id or a non-living type.
  static LivingEntity model(Minecraft minecraft, String id) {
    var mobId = Identifier.tryParse(id);
    if (mobId == null) return null;
    var type = BuiltInRegistries.ENTITY_TYPE.getOptional(mobId).orElse(null);
    if (type == null) return null;
    var entity = type.create(minecraft.level, new EntitySpawnRequest(EntitySpawnReason.LOAD, true));
    if (!(entity instanceof LivingEntity living)) return null;
    assignPreviewId(living);
    if (minecraft.player != null) living.setPos(minecraft.player.position());
    return living;
  }
  ItemStack gear(ItemDraft draft) {
    return equipment.computeIfAbsent(draft, this::preview);
  }
  ItemStack egg(EggDraft draft) {
    // One egg stack is cached no matter which draft is passed; only invalidateDraft resets it.
    if (egg == null) {
      var item = new ItemDraft(draft.eggItemId());
      // Builds a temporary ItemDraft for the egg item that carries the draft's item components, so
      // its snbt() form can be decoded.
      item.components().putAll(draft.itemComponents());
      egg = preview(item);
    }
    return egg;
  }
  void invalidateDraft() { equipment.clear(); egg = null; }
  // Decoding falls back to the plain item without a connection or when the SNBT is rejected.
  private ItemStack preview(ItemDraft draft) { return StudioProductData.preview(draft, item(draft.itemId())); }
}
