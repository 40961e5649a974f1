/*
 * Test helper: starts the stand-in game once per run, loading the mod from fabric.mod.json as the
 * README's start does, and gives each test a fresh world whose server runs a fresh helper.
 */
package net.evdetec.eggstudio;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.Consumer;

import standin.Game;
import standin.Helper;

final class Studio {
    private static Game game;

    private Studio() {
    }

    static Game join() {
        return join(helper -> {
        });
    }

    /** Leaves any world, then joins a new one with the helper set up by settings. */
    static synchronized Game join(Consumer<Helper> settings) {
        PrintStream quiet = new PrintStream(OutputStream.nullOutputStream());
        if (game == null) new Game(quiet).load();
        else game.leave();
        game = new Game(quiet);
        settings.accept(game.helper);
        game.join();
        game.tick();
        return game;
    }

    /** Runs the commands as typed into the start, each followed by a tick. */
    static Game run(Game game, String... commands) {
        for (String command : commands) game.command(command);
        return game;
    }

    static boolean shows(Game game, String text) {
        return game.frame().texts.stream().anyMatch(drawn -> drawn.text().equals(text));
    }
}
