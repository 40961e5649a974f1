/* Stand-in for the game's multi-line text area: typing appends, Enter breaks the line, Backspace deletes. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int limit = Integer.MAX_VALUE;

    private MultiLineEditBox(Font font, int width, int height, Component message) {
        super(0, 0, width, height, message);
        this.font = font;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public MultiLineEditBox build(Font font, int width, int height, Component message) {
            return new MultiLineEditBox(font, width, height, message);
        }
    }

    public void setCharacterLimit(int value) {
        limit = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > limit ? text.substring(0, limit) : text;
    }

    @Override
    public boolean charTyped(char c) {
        // Text is only added to or removed from the end here. The game's text area edits at its
        // cursor and selection.
        if (!isFocused() || value.length() >= limit) return false;
        value += c;
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused()) return false;
        if ((event.key() == 257 || event.key() == 335) && value.length() < limit) value += "\n";
        else if (event.key() == 259 && !value.isEmpty()) value = value.substring(0, value.length() - 1);
        else return false;
        return true;
    }

    @Override
    public void extract(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        String[] lines = value.split("\n", -1);
        for (int i = 0; i < lines.length && (i + 1) * font.lineHeight <= height; i++) {
            g.text(font, lines[i], x + 4, y + 4 + i * font.lineHeight, 0xFFE0E0E0, false);
        }
    }
}
