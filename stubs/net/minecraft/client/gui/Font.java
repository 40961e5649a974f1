/* Stand-in for the game's font: every character advances 6 pixels and lines are 9 high. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public final class Font {
    public static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    public String plainSubstrByWidth(String text, int width) {
        int fit = Math.max(0, width / ADVANCE);
        return text.codePointCount(0, text.length()) <= fit ? text : text.substring(0, text.offsetByCodePoints(0, fit));
    }

    /** Keeps the styled pieces that fit within the width, cutting the last one. */
    public FormattedText substrByWidth(FormattedText text, int width) {
        List<FormattedText> kept = new ArrayList<>();
        int[] left = {width};
        text.visit((style, piece) -> {
            String part = plainSubstrByWidth(piece, left[0]);
            kept.add(FormattedText.of(part, style));
            left[0] -= width(part);
            return part.length() < piece.length() ? Optional.of(true) : Optional.empty();
        }, net.minecraft.network.chat.Style.EMPTY);
        return FormattedText.composite(kept.toArray(FormattedText[]::new));
    }

    /** Wraps at spaces, breaking words that are wider than a line. */
    public List<FormattedCharSequence> split(FormattedText text, int width) {
        // The lines here hold only plain text, so any styles in the input are lost. The game's
        // splitter keeps each piece's style on the lines it returns.
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (width(candidate) <= width || line.isEmpty() && width(word) <= width) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (!line.isEmpty()) lines.add(sequence(line.toString()));
                line.setLength(0);
                while (width(word) > width && !word.isEmpty()) {
                    String head = plainSubstrByWidth(word, Math.max(width, ADVANCE));
                    lines.add(sequence(head));
                    word = word.substring(head.length());
                }
                line.append(word);
            }
            lines.add(sequence(line.toString()));
        }
        return lines;
    }

    private static FormattedCharSequence sequence(String text) {
        return () -> text;
    }
}
