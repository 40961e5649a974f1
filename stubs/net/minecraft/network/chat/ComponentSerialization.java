/*
 * Stand-in for the game's text component codec: a string, a list of components, or a compound with
 * text or translate, the color and style flags, and extra siblings.
 */
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.List;
import java.util.Map;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            return decode(ops, input, 0);
        }
    };

    private ComponentSerialization() {
    }

    private static <T> DataResult<Component> decode(DynamicOps<T> ops, T input, int depth) {
        if (depth > 64) return DataResult.error("Component nested too deeply");
        var text = ops.getStringValue(input);
        if (text.result().isPresent()) return DataResult.success(Component.literal(text.result().get()));
        var list = ops.getList(input);
        if (list.result().isPresent()) {
            List<T> parts = list.result().get();
            if (parts.isEmpty()) return DataResult.error("Empty component list");
            return join(ops, parts, depth);
        }
        var fields = ops.getMap(input);
        if (fields.result().isEmpty()) return DataResult.error("Not a text component: " + input);
        Map<String, T> map = fields.result().get();
        MutableComponent component;
        // Only text and translate contents are read here, while the game's codec also decodes
        // score, selector, keybind and nbt contents and translation arguments under with.
        if (map.containsKey("text")) {
            var value = ops.getStringValue(map.get("text"));
            if (value.result().isEmpty()) return DataResult.error("text must be a string");
            component = Component.literal(value.result().get());
        } else if (map.containsKey("translate")) {
            var value = ops.getStringValue(map.get("translate"));
            if (value.result().isEmpty()) return DataResult.error("translate must be a string");
            component = Component.translatable(value.result().get());
        } else {
            return DataResult.error("Component has no text");
        }
        Style style = Style.EMPTY;
        if (map.containsKey("color")) {
            TextColor color = ops.getStringValue(map.get("color")).result().map(TextColor::parseColor).orElse(null);
            if (color == null) return DataResult.error("Invalid color " + map.get("color"));
            style = style.withColor(color);
        }
        // Only color and these five flags are read here, while the game's style codec also reads
        // font, insertion, shadow_color and click and hover events.
        Boolean[] flags = new Boolean[5];
        String[] names = {"bold", "italic", "underlined", "strikethrough", "obfuscated"};
        for (int i = 0; i < names.length; i++) {
            if (!map.containsKey(names[i])) continue;
            var flag = ops.getNumberValue(map.get(names[i]));
            if (flag.result().isEmpty()) return DataResult.error(names[i] + " must be a boolean");
            flags[i] = flag.result().get().intValue() != 0;
        }
        component.setStyle(new Style(style.color(), flags[0], flags[1], flags[2], flags[3], flags[4]));
        if (map.containsKey("extra")) {
            var extra = ops.getList(map.get("extra"));
            if (extra.result().isEmpty() || extra.result().get().isEmpty()) return DataResult.error("extra must be a list");
            for (T part : extra.result().get()) {
                var sibling = decode(ops, part, depth + 1);
                if (sibling.result().isEmpty()) return sibling;
                component.append(sibling.result().get());
            }
        }
        return DataResult.success(component);
    }

    private static <T> DataResult<Component> join(DynamicOps<T> ops, List<T> parts, int depth) {
        var first = decode(ops, parts.getFirst(), depth + 1);
        if (first.result().isEmpty()) return first;
        MutableComponent joined = first.result().get().copy();
        for (T part : parts.subList(1, parts.size())) {
            var next = decode(ops, part, depth + 1);
            if (next.result().isEmpty()) return next;
            joined.append(next.result().get());
        }
        return DataResult.success(joined);
    }
}
