/* Stand-in for the game's NBT compound, keeping key order. */
package net.minecraft.nbt;

import java.util.Map;
import java.util.StringJoiner;

/**
 * Key order is kept here, while the game's compound stores its entries in a hash map.
 */
public record CompoundTag(Map<String, Tag> values) implements Tag {
    @Override
    public String toString() {
        StringJoiner text = new StringJoiner(",", "{", "}");
        values.forEach((key, value) -> text.add(
                (key.matches("[A-Za-z0-9._+-]+") ? key : new StringTag(key).toString()) + ":" + value));
        return text.toString();
    }
}
