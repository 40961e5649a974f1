/*
 * Converts between a text-editing dialect and the SNBT text components the client stores, and
 * draws a component centered in a given width. The dialect is plain text with ampersand or section
 * codes, hex color codes and backslash escapes. toSnbt scans the raw string with codeAt and cuts
 * it into Runs, each carrying one Format (a color plus a style bitmask). runSnbt then serializes
 * each Run. fromSnbt goes the other way: it decodes SNBT through component, merges neighboring
 * pieces of equal Format, writes only the codes needed between them, and escapes any text that
 * would read as a code.
 */
package net.evdetec.eggstudio;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.locale.Language;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.evdetec.eggstudio.model.Snbt;

final class StudioText {
    /**
     * Style bits held in Format.flags; each maps to one boolean field of a component.
     */
    private static final int BOLD = 1, ITALIC = 1 << 1, UNDERLINE = 1 << 2, STRIKE = 1 << 3, OBFUSCATED = 1 << 4;
    /**
     * Parallel to RGB: index i is the named color for code digit HEX.charAt(i), so &c is index 12,
     * "red", 0xFF5555.
     */
    private static final String[] COLORS = {"black","dark_blue","dark_green","dark_aqua","dark_red","dark_purple","gold","gray","dark_gray","blue","green","aqua","red","light_purple","yellow","white"};
    private static final int[] RGB = {0x000000,0x0000AA,0x00AA00,0x00AAAA,0xAA0000,0xAA00AA,0xFFAA00,0xAAAAAA,0x555555,0x5555FF,0x55FF55,0x55FFFF,0xFF5555,0xFF55FF,0xFFFF55,0xFFFFFF};
    /**
     * Serves both to read a hex digit (its index is the value) and to write a named-color code
     * back.
     */
    private static final String HEX = "0123456789abcdef";
    private static final int[] FLAGS = {OBFUSCATED, BOLD, STRIKE, UNDERLINE, ITALIC};
    private static final TagParser<Tag> NBT = TagParser.create(NbtOps.INSTANCE);

    private StudioText() {
    }

    /** Parse the concise editing dialect over escaped literal text, emitting the client's parent/extra text format. */
    static String toSnbt(String raw, boolean defaultItalic) {
        ArrayList<Run> runs = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        // Text before any code is uncolored, and italic only when defaultItalic is set.
        Run current = new Run("", new Format(null, defaultItalic ? ITALIC : 0));
        for (int i = 0; i < raw.length(); ) {
            char c = raw.charAt(i);
            // A backslash before one of these five characters emits that character literally, so
            // \& never starts a code; a backslash before anything else stays as plain text.
            if (c == '\\' && i + 1 < raw.length() && "\\&§{<".indexOf(raw.charAt(i + 1)) >= 0) {
                text.append(raw.charAt(i + 1));
                i += 2;
                continue;
            }
            Code code = codeAt(raw, i);
            if (code == null) {
                text.append(c);
                ++i;
                continue;
            }
            // Text gathered so far belongs to the style in force before this code, so it is
            // flushed first; codes with no text between them produce no run.
            if (!text.isEmpty()) {
                runs.add(new Run(text.toString(), current.style()));
                text.setLength(0);
            }
            // Codes build on the current style through Code.apply, and a color clears the flags:
            // "&l&cX" gives plain red X while "&c&lX" gives bold red X.
            current = new Run("", code.apply(current.style()));
            i += code.length();
        }
        // At least one run is always kept, so empty input still yields a component with empty
        // text.
        if (!text.isEmpty() || runs.isEmpty()) runs.add(new Run(text.toString(), current.style()));
        // A single run needs no wrapper; otherwise the runs go in extra under an empty, non-italic
        // root, and each run states its own italic.
        if (runs.size() == 1) return runSnbt(runs.getFirst());
        return "{text:\"\",italic:false,extra:" + Snbt.list(runs.stream().map(StudioText::runSnbt).toList()) + "}";
    }

    private static String runSnbt(Run run) {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("text", Snbt.quote(run.text()));
        Format style = run.style();
        if (style.color() != null) {
            // A color equal to one of the sixteen named values is written by name, any other as
            // #RRGGBB: 0xFF5555 becomes "red", 0x123456 becomes "#123456".
            int named = namedColor(style.color());
            String color = named >= 0 ? COLORS[named] : "#" + hex(style.color());
            fields.put("color", Snbt.quote(color));
        }
        // Italic is always written, true or false, while the other styles appear only when set.
        fields.put("italic", Boolean.toString((style.flags() & ITALIC) != 0));
        if ((style.flags() & BOLD) != 0) fields.put("bold", "true");
        if ((style.flags() & UNDERLINE) != 0) fields.put("underlined", "true");
        if ((style.flags() & STRIKE) != 0) fields.put("strikethrough", "true");
        if ((style.flags() & OBFUSCATED) != 0) fields.put("obfuscated", "true");
        return Snbt.compound(fields);
    }

    static String fromSnbt(String value) {
        return fromSnbt(value, false);
    }

    static String fromSnbt(String value, boolean defaultItalic) {
        if (value == null || value.isBlank()) return "";
        // Text that does not decode as a component is shown as the literal that
        // StudioProductData.unquote gives for it.
        Component component = component(value, Component.literal(StudioProductData.unquote(value)));
        ArrayList<Run> runs = new ArrayList<>();
        // Visiting yields text pieces with merged styles, and the parent style carries
        // defaultItalic so pieces without their own italic inherit it. Pieces with equal Format
        // are joined, so the output gets no redundant codes.
        component.visit((style, text) -> {
            if (!text.isEmpty()) {
                Format format = format(style);
                if (!runs.isEmpty() && runs.getLast().style().equals(format)) {
                    Run previous = runs.removeLast();
                    runs.add(new Run(previous.text() + text, format));
                } else {
                    runs.add(new Run(text, format));
                }
            }
            return Optional.empty();
        }, Style.EMPTY.withItalic(defaultItalic));

        StringBuilder result = new StringBuilder();
        // Starts from the same base style toSnbt assumes, so only differences from it are written.
        Format current = new Format(null, defaultItalic ? ITALIC : 0);
        for (Run run : runs) {
            Format target = run.style();
            int sticky = current.flags();
            // A code can only add flags, so dropping a flag or changing color needs a color code
            // or &r, both of which clear all flags. For example, with defaultItalic set and an
            // unstyled run, ITALIC must be dropped, so "&r" is written.
            if (!Objects.equals(current.color(), target.color()) || (sticky & ~target.flags()) != 0) {
                if (target.color() == null) {
                    result.append("&r");
                } else {
                    int named = namedColor(target.color());
                    if (named >= 0) result.append('&').append(HEX.charAt(named));
                    else result.append("&#").append(hex(target.color()));
                }
                // Nothing carries over after a color code or &r, so every wanted flag is written
                // again below.
                sticky = 0;
            }
            for (int i = 0; i < FLAGS.length; ++i) {
                if ((target.flags() & FLAGS[i]) != 0 && (sticky & FLAGS[i]) == 0) {
                    result.append('&').append("klmno".charAt(i));
                }
            }
            for (int i = 0; i < run.text().length(); ++i) {
                char c = run.text().charAt(i);
                // Every backslash, and each character that would start a code, is escaped so
                // toSnbt reads the text back unchanged: "a&cb" becomes "a\&cb".
                if (c == '\\' || codeAt(run.text(), i) != null) result.append('\\');
                result.append(c);
            }
            current = target;
        }
        return result.toString();
    }

    /** Lore may contain formatting on each line without letting one line alter the next. */
    static String loreToSnbt(String raw) {
        // Empty text means no lore lines, not one empty line.
        if (raw.isEmpty()) return "[]";
        // Each line is converted on its own and is non-italic by default, so codes never carry
        // across a line break; the -1 limit keeps trailing empty lines.
        return Snbt.list(Arrays.stream(raw.split("\\R", -1)).map(line -> toSnbt(line, false)).toList());
    }

    static String loreFromSnbt(String value) {
        if (value == null || value.isBlank()) return "";
        try {
            // Each list element becomes one line of codes; input that Snbt.readList rejects yields
            // empty text.
            return String.join("\n", Snbt.readList(value).stream().map(StudioText::fromSnbt).toList());
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }


    static Component component(String value, Component fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            // When connected, the ops carry the connection's registries so registry-backed parts
            // can decode; otherwise plain NbtOps is used. A codec error result also falls back
            // through orElse.
            Tag tag = NBT.parseFully(value);
            Minecraft client = Minecraft.getInstance();
            ClientPacketListener connection = client == null ? null : client.getConnection();
            return ComponentSerialization.CODEC.parse(StudioProductData.ops(connection), tag).result().orElse(fallback);
        } catch (CommandSyntaxException | RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Widths of 4 or less draw nothing. Text that is too wide is cut to the width minus the
     * ellipsis width and ends with "…". Text 60 wide in width 100 starts at x + 20.
     */
    static void centered(GuiGraphicsExtractor g, Font font, Component name, int x, int y, int width, int color) {
        if (width <= 4) return;
        FormattedText visible = name;
        if (font.width(visible) > width) {
            MutableComponent ellipsis = Component.literal("…");
            visible = FormattedText.composite(font.substrByWidth(visible, Math.max(0, width - font.width(ellipsis))), ellipsis);
        }
        // The text is put in visual order before measuring, so the centering uses the width
        // actually drawn.
        FormattedCharSequence ordered = Language.getInstance().getVisualOrder(visible);
        g.text(font, ordered, x + (width - font.width(ordered)) / 2, y, color, false);
    }

    private static Format format(Style style) {
        int flags = (style.isBold() ? BOLD : 0) | (style.isItalic() ? ITALIC : 0)
            | (style.isUnderlined() ? UNDERLINE : 0) | (style.isStrikethrough() ? STRIKE : 0)
            | (style.isObfuscated() ? OBFUSCATED : 0);
        return new Format(style.getColor() == null ? null : style.getColor().getValue(), flags);
    }

    /**
     * Returns how many characters a code at index spans and what it does, or null for plain text.
     * The forms are {#RRGGBB} or <#RRGGBB> (9), &#RRGGBB (8), &x&R&R&G&G&B&B (14), and &0–&f,
     * &k–&o, &r (2). & and § are interchangeable, and letters are case-insensitive.
     */
    private static Code codeAt(String text, int index) {
        if (index + 1 >= text.length()) return null;
        char marker = text.charAt(index);
        char code = Character.toLowerCase(text.charAt(index + 1));
        // The closer must match the opener, so "{#FF0000>" is not a code.
        if ((marker == '{' || marker == '<') && code == '#' && index + 8 < text.length() && text.charAt(index + 8) == (marker == '{' ? '}' : '>')) {
            int color = hexAt(text, index + 2);
            return color < 0 ? null : new Code(9, color, 0, false);
        }
        if (marker != '&' && marker != '§') return null;
        if (code == '#') {
            int color = hexAt(text, index + 2);
            return color < 0 ? null : new Code(8, color, 0, false);
        }
        // Each of the six digits needs its own & or § before it; if the string is too short, 'x'
        // falls through and is no code.
        if (code == 'x' && index + 13 < text.length()) {
            int color = 0;
            for (int i = 0; i < 6; ++i) {
                int at = index + 2 + i * 2;
                char digitMarker = text.charAt(at);
                int value = hexDigit(text.charAt(at + 1));
                if ((digitMarker != '&' && digitMarker != '§') || value < 0) return null;
                color = color << 4 | value;
            }
            return new Code(14, color, 0, false);
        }
        int named = hexDigit(code);
        if (named >= 0) return new Code(2, RGB[named], 0, false);
        if (code >= 'k' && code <= 'o') return new Code(2, null, FLAGS[code - 'k'], false);
        return code == 'r' ? new Code(2, null, 0, true) : null;
    }

    /**
     * Returns 0..0xFFFFFF, or -1 when fewer than six characters remain or any of them is not hex.
     */
    private static int hexAt(String text, int index) {
        if (index + 6 > text.length()) return -1;
        int color = 0;
        for (int i = index; i < index + 6; ++i) {
            int value = hexDigit(text.charAt(i));
            if (value < 0) return -1;
            color = color << 4 | value;
        }
        return color;
    }

    private static int hexDigit(char c) {
        return HEX.indexOf(Character.toLowerCase(c));
    }

    /**
     * Always six uppercase zero-padded digits: 0x00AA00 gives "00AA00".
     */
    private static String hex(int color) {
        return String.format(Locale.ROOT, "%06X", color);
    }

    private static int namedColor(int color) {
        for (int i = 0; i < RGB.length; ++i) if (RGB[i] == color) return i;
        return -1;
    }

    private record Format(Integer color, int flags) {
    }

    private record Run(String text, Format style) {
    }

    /**
     * length is how many characters the code spans. In apply, reset takes precedence over color,
     * and color over flag. A reset drops everything, including a default italic. A color replaces
     * the color and drops the flags. A flag is ORed into the current style.
     */
    private record Code(int length, Integer color, int flag, boolean reset) {
        Format apply(Format current) {
            if (reset) return new Format(null, 0);
            if (color != null) return new Format(color, 0);
            return new Format(current.color(), current.flags() | flag);
        }
    }
}
