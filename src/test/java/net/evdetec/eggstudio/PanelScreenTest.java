package net.evdetec.eggstudio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import standin.Game;

class PanelScreenTest {
    private static GuiGraphicsExtractor.Text drawn(Game game, String text) {
        return game.frame().texts.stream().filter(t -> t.text().equals(text)).findFirst().orElseThrow();
    }

    private static String valueOf(Game game, String label) {
        var row = drawn(game, label);
        return game.frame().texts.stream().filter(t -> t.y() == row.y() && t.x() > row.x() + row.width())
                .map(GuiGraphicsExtractor.Text::text).findFirst().orElse("");
    }

    private static int[] saved() throws IOException {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("nest-studio-window.txt");
        String text = Files.readString(file).strip();
        return text.isEmpty() ? new int[0] : Arrays.stream(text.split(" ")).mapToInt(Integer::parseInt).toArray();
    }

    /** Runs the README's start in a new game with its own config folder and returns what it prints. */
    private static String start(Path config, String... commands) throws Exception {
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dfabric.configDir=" + config, "standin.Game")
                .redirectErrorStream(true).start();
        game.getOutputStream().write((String.join("\n", commands) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        game.getOutputStream().close();
        String output = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(game.waitFor(60, TimeUnit.SECONDS), output);
        return output;
    }

    // Job 6: the title strip moves the panel, the right and bottom edges and the corner grip
    // resize it, each gesture is saved, and a double click on the title resets the layout.
    @Test
    void titleMovesEdgesAndGripResizeDoubleClickResets() throws IOException {
        Game game = Studio.join();
        Studio.run(game, "key J");
        var title = drawn(game, "Nest Studio");
        Studio.run(game, "double " + title.x() + " " + title.y(), "tick");
        title = drawn(game, "Nest Studio");
        int x = title.x() - 12, y = title.y() - 11;
        // Only the left button drives the panel: a right drag on the title leaves it in place.
        Studio.run(game, "drag " + title.x() + " " + title.y() + " " + (title.x() - 30) + " " + (title.y() + 20) + " 1");
        assertEquals(title.x(), drawn(game, "Nest Studio").x());
        Studio.run(game, "drag " + title.x() + " " + title.y() + " " + (title.x() - 30) + " " + (title.y() + 20));
        assertEquals(title.x() - 30, drawn(game, "Nest Studio").x());
        int[] moved = saved();
        assertEquals(List.of(x - 30, y + 20), List.of(moved[0], moved[1]));
        int right = moved[0] + moved[2], bottom = moved[1] + moved[3];
        Studio.run(game, "drag " + (right - 2) + " " + (moved[1] + 100) + " " + (right + 18) + " " + (moved[1] + 100));
        Studio.run(game, "drag " + (moved[0] + 100) + " " + (bottom - 2) + " " + (moved[0] + 100) + " " + (bottom + 8));
        assertEquals(List.of(moved[2] + 20, moved[3] + 10), List.of(saved()[2], saved()[3]));
        Studio.run(game, "drag " + (right + 17) + " " + (bottom + 7) + " " + (right - 23) + " " + (bottom - 23));
        assertEquals(List.of(moved[0], moved[1], moved[2] - 20, moved[3] - 20), Arrays.stream(saved()).boxed().toList());
        Studio.run(game, "double " + (x - 20) + " " + (y + 30));
        assertEquals(0, saved().length);
        assertEquals(title.x(), drawn(game, "Nest Studio").x());
    }

    // Job 6: the start reads the saved layout, falling back to the file's old name.
    @Test
    void startReadsLayoutFallingBackToOldFileName(@TempDir Path config) throws Exception {
        Files.writeString(config.resolve("nest-egg-studio-window.txt"), "100 50 400 300");
        assertTrue(start(config, "join", "key J", "screen").contains("text \"Nest Studio\" at 112,61"));
        Files.writeString(config.resolve("nest-studio-window.txt"), "200 80 400 300");
        assertTrue(start(config, "join", "key J", "screen").contains("text \"Nest Studio\" at 212,91"));
    }

    // Job 7: Enter, keypad Enter and a click outside commit the inline editor over a row, Escape
    // discards it, and a rejected value shows its message.
    @Test
    void inlineEditorCommitsDiscardsAndReportsRejectedValue() {
        Game game = Studio.join();
        Studio.run(game, "key J", "click Mobs", "tick 2",
                "click Health (half", "type 30", "key Enter",
                "click Absorption", "type 4", "key KeypadEnter",
                "click Name", "type Bob", "click Absorption", "type 9", "key Escape");
        assertInstanceOf(StudioScreen.class, game.screen());
        assertEquals(List.of("30", "4", "Bob"),
                List.of(valueOf(game, "Health (half hearts)"), valueOf(game, "Absorption"), valueOf(game, "Name")));
        Studio.run(game, "click Max health", "type 2000", "key Enter");
        assertEquals("20", valueOf(game, "Max health (half hearts)"));
        assertTrue(Studio.shows(game, "Value outside the allowed range"));
    }
}
