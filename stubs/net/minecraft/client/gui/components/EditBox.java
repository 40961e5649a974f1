/*
 * Stand-in for the game's one-line text field: typed text replaces the selection (between the
 * cursor and the highlight position) at the cursor, Backspace deletes, the length is capped, and
 * the responder hears every change. The value, or the hint while empty, is drawn as text.
 */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor, highlight;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) change(value.substring(0, length));
    }

    public void setHint(Component text) {
        hint = text;
    }

    public void setResponder(Consumer<String> listener) {
        responder = listener;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        change(text.length() > maxLength ? text.substring(0, maxLength) : text);
        moveCursorToEnd(false);
    }

    public void moveCursorToEnd(boolean extendSelection) {
        cursor = value.length();
        if (!extendSelection) highlight = cursor;
    }

    public void setHighlightPos(int position) {
        highlight = Math.clamp(position, 0, value.length());
    }

    private void change(String next) {
        value = next;
        cursor = Math.min(cursor, value.length());
        highlight = Math.min(highlight, value.length());
        if (responder != null) responder.accept(value);
    }

    private void replaceSelection(String text) {
        int from = Math.min(cursor, highlight), to = Math.max(cursor, highlight);
        String inserted = text.substring(0, Math.min(text.length(), maxLength - (value.length() - (to - from))));
        change(value.substring(0, from) + inserted + value.substring(to));
        cursor = highlight = from + inserted.length();
    }

    @Override
    public boolean charTyped(char c) {
        // Only control characters are refused here. The game's field also refuses characters that
        // chat does not allow, such as DEL and the section sign.
        if (!visible || !isFocused() || c < ' ') return false;
        replaceSelection(String.valueOf(c));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only Backspace (259) is handled here. The game's field also uses its other keys to move
        // the cursor, delete forward, select, copy and paste.
        if (!visible || !isFocused() || event.key() != 259) return false;
        if (cursor == highlight && cursor > 0) highlight = cursor - 1;
        replaceSelection("");
        return true;
    }

    @Override
    public void extract(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        String shown = value.isEmpty() && hint != null ? hint.getString() : value;
        g.text(font, shown, x + 4, y + (height - 8) / 2, 0xFFE0E0E0, true);
    }
}
