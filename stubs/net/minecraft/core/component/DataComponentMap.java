/* Stand-in for the game's component map, holding each value as NBT. */
package net.minecraft.core.component;

import java.util.Iterator;
import java.util.Map;

import net.minecraft.nbt.Tag;

public record DataComponentMap(Map<DataComponentType<?>, Tag> values) implements Iterable<TypedDataComponent<?>> {
    public boolean has(DataComponentType<?> type) {
        return values.containsKey(type);
    }

    @Override
    public Iterator<TypedDataComponent<?>> iterator() {
        return values.entrySet().stream()
                .<TypedDataComponent<?>>map(entry -> new TypedDataComponent<>(entry.getKey(), entry.getValue()))
                .iterator();
    }
}
