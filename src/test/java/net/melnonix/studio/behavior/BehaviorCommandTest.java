/*
 * Checks BehaviorCommand.parse, which turns one typed command line into a normalized line or
 * refuses it. Refusals are IllegalArgumentExceptions whose message is usually the command's usage
 * text, so a change to the usage wording must be mirrored here. Normalization is compared as whole
 * strings, so spacing and number formats count.
 */
package net.melnonix.studio.behavior;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class BehaviorCommandTest {
    private static String line(String raw) {
        // Returns only the normalized text of the parsed command.
        return BehaviorCommand.parse(raw).line();
    }

    private static void rejects(String message, String raw) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> BehaviorCommand.parse(raw)).getMessage());
    }

    // A slash and the minecraft: forms of say and give are dropped, @s becomes self, text keeps its
    // spacing, other arguments are joined by one space, and give gets a namespaced item and count.
    @Test
    void parseNormalizesCommandLines() {
        // The leading space, the slash and "minecraft:" are dropped. The gap after "say" shrinks
        // to one space, but the spacing inside the text is kept.
        assertEquals("say hello   there", line(" /minecraft:say   hello   there"));
        // The command name is lowercased, @s becomes self, and the spacing inside the message is
        // kept.
        assertEquals("cb-msg self two  spaces", line("CB-MSG @s two  spaces"));
        // The bare item name gains the minecraft: namespace.
        assertEquals("give other minecraft:diamond 16", line("minecraft:give other diamond 16"));
        // Leading zeros are dropped from the count, so "01" becomes 1.
        assertEquals("give self minecraft:diamond 1", line("give self diamond 01"));
        assertEquals("cb-sound self a.b 1 2", line("cb-sound self a.b  1 2"));
        assertEquals("cb-extinguish other", line("cb-extinguish other"));
        rejects("say <text>", "say   ");
        rejects("cb-msg <self|other> <text>", "cb-msg self");
        rejects("give <self|other> <item> [count 1..16]", "give self diamond 17");
        // An uppercase item name is refused with the usage text.
        rejects("give <self|other> <item> [count 1..16]", "give self Diamond");
        rejects("Target must be self or other", "cb-heal @p");
        // The minecraft: prefix is accepted only before say and give; on a cb- command the command
        // is treated as unavailable.
        rejects("Command unavailable", "minecraft:cb-heal self");
        rejects("Enter one command line", "say a\nb");
        // A 769-character line is refused with the same message as a line break.
        rejects("Enter one command line", "say " + "a".repeat(765));
    }

    // Position keywords change the argument counts; teleports take coordinates then angles, and
    // particle counts have their own ranges.
    @Test
    void argumentsFollowEachCommandsShape() {
        String tp = "cb-tp <self|other> [relative] <x> <y> <z> [yaw] [pitch]";
        // Tilde coordinates and a yaw and pitch written as ".5" come through unchanged after the
        // relative keyword.
        assertEquals("cb-tp self relative ~ ~1 ~-2.5 90 .5", line("cb-tp self relative ~ ~1 ~-2.5 90 .5"));
        assertEquals("cb-tp self 1 2 3", line("cb-tp self 1 2 3"));
        rejects(tp, "cb-tp self 1 2");
        rejects(tp, "cb-tp self 1 2 x");
        // A tilde is refused in the yaw position.
        rejects(tp, "cb-tp self 1 2 3 ~");
        // "location" followed by "w" and three numbers is refused.
        rejects(tp, "cb-tp self location w 1 2 3");
        assertEquals("cb-look other location minecraft:the_end 1 2 3", line("cb-look other location minecraft:the_end 1 2 3"));
        // After "location", cb-look needs a dimension id before the coordinates.
        rejects("cb-look <self|other> <yaw pitch|position>", "cb-look other location 1 2 3");
        assertEquals("cb-push self relative 1 2 3 1.5 0.5", line("cb-push self relative 1 2 3 1.5 0.5"));
        // With "relative", the three numbers are read as the position, so the required strength is
        // missing.
        rejects("cb-push <self|other> [position] <strength> [vertical]", "cb-push self relative 1 2 3");
        rejects("cb-heal <self|other> [amount]", "cb-heal self relative");
        // The heal amount must be a plain number: neither a keyword nor "1;2" is accepted.
        rejects("cb-heal <self|other> [amount]", "cb-heal self 1;2");
        // cb-particle-force accepts 400, while cb-particle's count must stay within 1..200.
        assertEquals("cb-particle-force self flame 400", line("cb-particle-force self flame 400"));
        rejects("cb-particle <self|other> <particle> <count 1..200> [spread] [speed]", "cb-particle self flame 250");
        rejects("cb-particle <self|other> <particle> <count 1..200> [spread] [speed]", "cb-particle self flame 0");
    }
}
