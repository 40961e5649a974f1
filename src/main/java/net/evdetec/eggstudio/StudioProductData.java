/*
 * Reads and writes the item studio's component values and answers the client-side questions the
 * item editor asks. SNBT text goes through Snbt and keeps its raw form: values, fields and patch
 * split it into fresh mutable lists and maps that callers change and write back. integer, decimal
 * and color check typed text and give the SNBT text to store, throwing IllegalArgumentException
 * with the message to show. The rest asks the client: registry ids, the base item's default
 * components and the decoded preview stack, using the connection's registries when there is one.
 * The draw-time readers never throw and never return null.
 */
package net.evdetec.eggstudio;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.DynamicOps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.Registry;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.evdetec.eggstudio.model.ItemDraft;
import net.evdetec.eggstudio.model.Snbt;

final class StudioProductData {
    private StudioProductData() {
    }

    /**
     * Quoted SNBT text loses its quotes and escapes; other text, and quoted text that is
     * malformed, comes back stripped. null gives "".
     */
    static String unquote(String value) {
        if (value == null) return "";
        try {
            return Snbt.unquote(value);
        } catch (IllegalArgumentException malformed) {
            return value.strip();
        }
    }

    /**
     * The raw elements of an SNBT list, as a new mutable list; text that is not a list gives an
     * empty one.
     */
    static List<String> values(String value) {
        try {
            return value == null || value.isBlank() ? new ArrayList<>() : new ArrayList<>(Snbt.readList(value));
        } catch (IllegalArgumentException invalid) {
            return new ArrayList<>();
        }
    }

    /**
     * An SNBT compound as a new ordered mutable map of key to raw value; text that is not a
     * compound gives an empty one.
     */
    static Map<String, String> fields(String value) {
        try {
            return value == null || value.isBlank() ? new LinkedHashMap<>() : new LinkedHashMap<>(Snbt.readCompound(value));
        } catch (IllegalArgumentException invalid) {
            return new LinkedHashMap<>();
        }
    }

    /**
     * Reads a stored boolean the way Snbt.flag does, so "1b" and "TRUE" count as true; null and
     * anything unrecognized give the default.
     */
    static boolean flag(String value, boolean defaultValue) {
        Boolean flag = value == null ? null : Snbt.flag(Map.of("value", value), "value");
        return flag == null ? defaultValue : flag;
    }

    /**
     * The full component id used as the draft's key, so "rarity" gives "minecraft:rarity".
     */
    static String key(String id) {
        return Snbt.resourceId(id);
    }

    /**
     * The give argument for the draft: the item id, its components in brackets when there are
     * any (a removed one as !id), then the count, as in "minecraft:stone[minecraft:rarity="epic"] 3".
     */
    static String expression(ItemDraft draft) {
        return draft.itemId() + (draft.components().isEmpty() ? "" : Snbt.components(draft.components()))
                + " " + draft.count();
    }

    static List<String> ids(Set<Identifier> values) {
        return values.stream().map(Identifier::toString).sorted().toList();
    }

    /**
     * Sorted ids of the connection's registry for the key, else of the built-in registry with the
     * same id, else none.
     */
    static <T> List<String> registry(ResourceKey<? extends Registry<T>> key) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return (connection == null ? Optional.<Registry<T>>empty() : connection.registryAccess().lookup(key))
                .map(registry -> ids(registry.keySet()))
                .orElseGet(() -> BuiltInRegistries.REGISTRY.getOptional(key.identifier())
                        .map(registry -> ids(registry.keySet()))
                        .orElse(List.of()));
    }

    /**
     * The base item's default components, full id to SNBT text; components that cannot be written
     * are left out, and an empty stack has none.
     */
    static Map<String, String> prototype(ItemStack stack) {
        Map<String, String> values = new LinkedHashMap<>();
        if (stack.isEmpty()) return values;
        try {
            DynamicOps<Tag> ops = ops(Minecraft.getInstance().getConnection());
            for (TypedDataComponent<?> component : stack.getPrototype()) {
                Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(component.type());
                component.encodeValue(ops).result().ifPresent(tag -> values.put(id.toString(), tag.toString()));
            }
        } catch (RuntimeException ignored) {
            // A component that cannot be written leaves the prototype as far as it got.
        }
        return values;
    }

    /**
     * Decoding needs the connection's registries, so without a connection, and on any SNBT or
     * codec failure, the fallback is given.
     */
    static ItemStack preview(ItemDraft draft, ItemStack fallback) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) return fallback;
        try {
            return ItemStack.CODEC.parse(ops(connection), TagParser.parseCompoundFully(draft.snbt()))
                    .result().orElse(fallback);
        } catch (CommandSyntaxException | RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * The connection's registries carry registry-backed values; without a connection plain NbtOps
     * is used.
     */
    static DynamicOps<Tag> ops(ClientPacketListener connection) {
        return connection == null ? NbtOps.INSTANCE
                : connection.registryAccess().createSerializationContext(NbtOps.INSTANCE);
    }

    /**
     * Vanilla item models carry their item's id, so every item but air offers its own model.
     */
    static List<String> models() {
        return ids(BuiltInRegistries.ITEM.keySet()).stream().filter(id -> !id.equals("minecraft:air")).toList();
    }

    /**
     * Reads the overrides dialog's compound. Keys are normalized as ItemDraft.parse does, a
     * leading "!" kept, and a removal marker always stores "{}".
     */
    static Map<String, String> patch(String value) {
        Map<String, String> components = new LinkedHashMap<>();
        Snbt.readCompound(value.strip()).forEach((name, component) -> {
            boolean removed = name.startsWith("!");
            components.put(removed ? "!" + Snbt.resourceId(name.substring(1)) : Snbt.resourceId(name),
                    removed ? "{}" : component);
        });
        return components;
    }

    /**
     * Example: integer(" 12 ", 0, 99) gives "12", while "1.5" or "200" throw "Enter 0–99".
     */
    static String integer(String value, int min, int max) {
        try {
            int parsed = Integer.parseInt(value.strip());
            if (parsed >= min && parsed <= max) return Integer.toString(parsed);
        } catch (NumberFormatException invalid) {
            // Falls through to the range message.
        }
        throw new IllegalArgumentException("Enter " + min + "–" + max);
    }

    /**
     * NaN and infinities are rejected along with out-of-range values; the result is written
     * without an exponent and always with a decimal point, so 1e3 gives "1000.0" and 1e10 gives
     * "10000000000.0", which SNBT reads as a double rather than an out-of-range int.
     */
    static String decimal(String value, double min, double max) {
        double parsed;
        try {
            parsed = Double.parseDouble(value.strip());
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException("Enter a number");
        }
        if (!Double.isFinite(parsed) || parsed < min || parsed > max) {
            throw new IllegalArgumentException("Value outside the allowed range");
        }
        BigDecimal result = BigDecimal.valueOf(parsed);
        return (result.scale() < 1 ? result.setScale(1) : result).toPlainString();
    }

    /**
     * Accepts six hex digits with an optional leading #. For example, #FF8000 is stored as
     * 16744448.
     */
    static String color(String value) {
        String code = value.replaceFirst("^#", "");
        if (!code.matches("[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException("Enter a six-digit hex color");
        }
        return Integer.toString(Integer.parseInt(code, 16));
    }
}
