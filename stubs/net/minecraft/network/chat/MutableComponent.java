/*
 * Stand-in for the game's mutable text component: literal text or a translation key, a style, and
 * siblings that inherit the style.
 */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.locale.Language;

public final class MutableComponent implements Component {
    private final String text;
    private final String key;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key) {
        this.text = text;
        this.key = key;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    public MutableComponent setStyle(Style value) {
        style = value;
        return this;
    }

    public MutableComponent append(String value) {
        return append(Component.literal(value));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key).setStyle(style);
        // Siblings are deep-copied here, while the game's copy puts the same sibling components
        // into a new list.
        siblings.forEach(sibling -> copy.append(sibling.copy()));
        return copy;
    }

    @Override
    public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style merged = style.applyTo(parent);
        Optional<T> result = consumer.accept(merged, text != null ? text : Language.getInstance().getOrDefault(key));
        for (int i = 0; result.isEmpty() && i < siblings.size(); i++) result = siblings.get(i).visit(consumer, merged);
        return result;
    }

    /**
     * This gives the plain text, unlike the game's toString, which also prints the contents, style
     * and siblings.
     */
    @Override
    public String toString() {
        return getString();
    }
}
