/* Stand-in for the game's NBT list; arrayType is B, I or L for typed arrays and 0 otherwise. */
package net.minecraft.nbt;

import java.util.List;
import java.util.StringJoiner;

public record ListTag(List<Tag> values, char arrayType) implements Tag {
    @Override
    public String toString() {
        StringJoiner text = new StringJoiner(",", arrayType == 0 ? "[" : "[" + arrayType + ";", "]");
        values.forEach(value -> text.add(value.toString()));
        return text.toString();
    }
}
