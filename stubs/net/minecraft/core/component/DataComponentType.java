/* Stand-in for the game's item component type: the codec that checks and reads its value. */
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

public record DataComponentType<T>(Codec<T> codec) {
}
