/* Stand-in for the game's item component types, looked up in the stand-in registry. */
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

@SuppressWarnings("unchecked")
public final class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = type("custom_name");
    public static final DataComponentType<Component> ITEM_NAME = type("item_name");
    /**
     * Typed as Tag here; the game's type is Unit.
     */
    public static final DataComponentType<Tag> UNBREAKABLE = type("unbreakable");
    public static final DataComponentType<Integer> MAX_STACK_SIZE = type("max_stack_size");
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = type("enchantment_glint_override");
    /**
     * Typed as Tag here; the game's type is ItemEnchantments.
     */
    public static final DataComponentType<Tag> ENCHANTMENTS = type("enchantments");

    private DataComponents() {
    }

    private static <T> DataComponentType<T> type(String id) {
        return (DataComponentType<T>) BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.withDefaultNamespace(id));
    }
}
