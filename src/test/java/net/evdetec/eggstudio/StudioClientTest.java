package net.evdetec.eggstudio;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Game;

class StudioClientTest {
    @Test
    void keyOpensHomeOnlyInAWorldWithNoScreenOpen() {
        Game game = Studio.join();
        Studio.run(game, "key J");
        assertInstanceOf(StudioHomeScreen.class, game.screen());
        assertTrue(Studio.shows(game, "Mobs"));
        Studio.run(game, "key Escape", "leave", "key J");
        assertNull(game.screen());
    }
}
