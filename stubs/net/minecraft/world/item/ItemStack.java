/*
 * Stand-in for the game's item stack: an item, a count and the components that differ from the
 * item's defaults (removed ones held as empty). CODEC reads {id, count, components} and checks
 * each component through its type's codec.
 */
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return decode(ops, input);
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Optional<Tag>> patch = new LinkedHashMap<>();

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    private static <T> DataResult<ItemStack> decode(DynamicOps<T> ops, T input) {
        var fields = ops.getMap(input).result().orElse(null);
        if (fields == null || !fields.containsKey("id")) return DataResult.error("Item stack needs an id");
        Identifier id = ops.getStringValue(fields.get("id")).result().map(Identifier::tryParse).orElse(null);
        Item item = BuiltInRegistries.ITEM.getValue(id);
        if (item == null || item == Items.AIR) return DataResult.error("Unknown or empty item " + fields.get("id"));
        int count = 1;
        if (fields.containsKey("count")) {
            var number = ops.getNumberValue(fields.get("count")).result();
            if (number.isEmpty() || number.get().intValue() < 1 || number.get().intValue() > 99) {
                return DataResult.error("Count must be 1 to 99");
            }
            count = number.get().intValue();
        }
        ItemStack stack = new ItemStack(item, count);
        if (!fields.containsKey("components")) return DataResult.success(stack);
        var components = ops.getMap(fields.get("components")).result().orElse(null);
        if (components == null) return DataResult.error("components must be a compound");
        for (var entry : components.entrySet()) {
            boolean removed = entry.getKey().startsWith("!");
            Identifier key = Identifier.tryParse(removed ? entry.getKey().substring(1) : entry.getKey());
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(key);
            if (type == null) return DataResult.error("Unknown component " + entry.getKey());
            if (!removed) {
                var checked = type.codec().parse(ops, entry.getValue());
                if (checked.error().isPresent()) return DataResult.error(key + ": " + checked.error().get());
            }
            stack.patch.put(type, removed ? Optional.empty() : Optional.of((Tag) entry.getValue()));
        }
        return DataResult.success(stack);
    }

    /** The NBT value in effect: the stack's own, or the item's default unless removed. */
    public Tag tag(DataComponentType<?> type) {
        Optional<Tag> own = patch.get(type);
        return own != null ? own.orElse(null) : item.components().values().get(type);
    }

    /** The components that differ from the item's defaults, by id, with null for a removed one. */
    public Map<String, Tag> patch() {
        Map<String, Tag> result = new LinkedHashMap<>();
        patch.forEach((type, value) -> result.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString(), value.orElse(null)));
        return result;
    }

    public <T> T get(DataComponentType<T> type) {
        Tag value = tag(type);
        // Decodes the stored NBT again on each call, so each call gives a new object, and null
        // when the value fails to decode; the game's stack returns the component value it holds.
        return value == null ? null : type.codec().parse(NbtOps.INSTANCE, value).result().orElse(null);
    }

    public boolean has(DataComponentType<?> type) {
        return tag(type) != null;
    }

    public DataComponentMap getPrototype() {
        return item.components();
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public ItemStack copy() {
        // An empty stack is copied as it is; the game's copy returns EMPTY for an empty stack.
        ItemStack copy = new ItemStack(item, count);
        copy.patch.putAll(patch);
        return copy;
    }

    public int getMaxStackSize() {
        Integer size = get(DataComponents.MAX_STACK_SIZE);
        return size == null ? 1 : size;
    }

    public boolean hasFoil() {
        Tag glint = tag(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        if (glint instanceof NumericTag flag) return flag.value().intValue() != 0;
        return tag(DataComponents.ENCHANTMENTS) instanceof net.minecraft.nbt.CompoundTag enchantments
                && !enchantments.values().isEmpty();
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component name = get(DataComponents.ITEM_NAME);
        return name != null ? name : Component.translatable(item.getDescriptionId());
    }

    public Component getStyledHoverName() {
        // Returns the plain hover name; the game's version adds the rarity colour, and italics
        // when a custom name is set.
        return getHoverName();
    }

    public static boolean matches(ItemStack first, ItemStack second) {
        return first == second || first != null && second != null && first.getItem() == second.getItem()
                && first.getCount() == second.getCount() && first.patch.equals(second.patch);
    }

    @Override
    public String toString() {
        return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem());
    }
}
