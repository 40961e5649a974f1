/* Stand-in for the game's NBT value; toString gives SNBT that TagParser reads back. */
package net.minecraft.nbt;

public sealed interface Tag permits CompoundTag, ListTag, StringTag, NumericTag {
}
