/* Stand-in for the game's NBT numbers; type is the SNBT suffix (b, s, i, l, f or d). */
package net.minecraft.nbt;

public record NumericTag(Number value, char type) implements Tag {
    @Override
    public String toString() {
        return switch (type) {
            case 'i' -> Integer.toString(value.intValue());
            case 'd' -> value.doubleValue() + "d";
            case 'f' -> value.floatValue() + "f";
            default -> value.longValue() + String.valueOf(type);
        };
    }
}
