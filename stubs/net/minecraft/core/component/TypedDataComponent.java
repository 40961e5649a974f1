/* Stand-in for the game's component entry; the stand-in keeps each value as its NBT form. */
package net.minecraft.core.component;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;

public record TypedDataComponent<T>(DataComponentType<T> type, Tag value) {
    @SuppressWarnings("unchecked")
    public <V> DataResult<V> encodeValue(DynamicOps<V> ops) {
        return ops == NbtOps.INSTANCE || ops instanceof RegistryOps<V>
                ? DataResult.success((V) value) : DataResult.error("Unsupported data format");
    }
}
