/* Stand-in for the game's attribute constants the project names. */
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH =
            BuiltInRegistries.ATTRIBUTE.get(Identifier.withDefaultNamespace("max_health")).orElseThrow();

    private Attributes() {
    }
}
