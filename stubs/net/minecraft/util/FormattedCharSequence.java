/* Stand-in for the game's laid-out text; the stand-in keeps its characters only. */
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    String text();
}
