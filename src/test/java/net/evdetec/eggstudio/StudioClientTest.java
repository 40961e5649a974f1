package net.evdetec.eggstudio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.screens.ConfirmScreen;
import standin.Game;

class StudioClientTest {
    private static final String LIMIT = "Item exceeds the server packet limit";

    /** Collects "success:content" of each reply a callback gets. */
    private static final class Replies extends ArrayList<String> implements java.util.function.BiConsumer<Boolean, String> {
        @Override
        public void accept(Boolean success, String content) {
            add(success + ":" + content);
        }
    }

    private static long requests(ByteArrayOutputStream log, int op) {
        return log.toString().lines().filter(line -> line.startsWith("[helper] op " + op + " ")).count();
    }

    // Job 1 and 2: the game loads the mod from fabric.mod.json; its payload goes out and the reply
    // comes back through the receiver; key J opens the home screen only in a world with no screen.
    @Test
    void loadedModTalksToHelperAndKeyOpensHomeOnlyInAWorldWithNoScreenOpen() {
        Game game = Studio.join();
        Replies replies = new Replies();
        StudioClient.request(StudioClient.LIST, replies);
        Studio.run(game, "key J");
        assertEquals(List.of("true:"), replies);
        assertInstanceOf(StudioHomeScreen.class, game.screen());
        assertTrue(Studio.shows(game, "Mobs"));
        Studio.run(game, "key Escape", "leave", "key J");
        assertNull(game.screen());
    }

    // Job 3: one probe per connection; the prompt only for a newer version without wildcard;
    // "false" in the reply marks the client unauthorized before any studio request.
    @Test
    void serverInfoProbeOncePerConnectionPromptsOnlyForNewerVersion() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Game game = Studio.join(helper -> {
            helper.version = "9.0.0";
            helper.log = new PrintStream(log, true);
        });
        Studio.run(game, "tick 3");
        assertInstanceOf(ConfirmScreen.class, game.screen());
        assertTrue(Studio.shows(game, "Visit site") && Studio.shows(game, "Later"));
        Studio.run(game, "click Later", "tick 3");
        assertNull(game.screen());
        assertEquals(1, requests(log, StudioClient.SERVER_INFO));
        for (String version : List.of("1.0.0", "9.x", "")) {
            ByteArrayOutputStream again = new ByteArrayOutputStream();
            game = Studio.join(helper -> {
                if (!version.isEmpty()) helper.version = version;
                helper.log = new PrintStream(again, true);
            });
            Studio.run(game, "tick 3");
            assertNull(game.screen(), version);
            assertEquals(1, requests(again, StudioClient.SERVER_INFO));
        }
        game = Studio.join(helper -> helper.authorized = false);
        Studio.run(game, "key J");
        assertTrue(Studio.shows(game, "Not authorized on this server"));
    }

    // Job 4: a second request for an op in flight is dropped, a shared one joins it, and each
    // reply goes to the request of its own op.
    @Test
    void oneRequestPerOpAndRepliesMatchedByOp() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Game game = Studio.join(helper -> helper.log = new PrintStream(log, true));
        Replies mobs = new Replies(), dropped = new Replies(), caps = new Replies(), joined = new Replies();
        StudioClient.request(StudioClient.CAPS, mobs);
        StudioClient.request(StudioClient.CAPS, dropped);
        StudioClient.requestItemCapabilities(caps);
        StudioClient.requestItemCapabilities(joined);
        Studio.run(game, "tick 2");
        assertEquals(1, requests(log, StudioClient.CAPS));
        assertEquals(1, requests(log, StudioClient.ITEM_CAPS));
        assertTrue(mobs.getFirst().startsWith("true:") && mobs.getFirst().contains("zombie"), mobs.toString());
        assertTrue(caps.getFirst().contains("public-mob-presets-v1"), caps.toString());
        assertEquals(caps, joined);
        assertTrue(dropped.isEmpty());
    }

    // Job 4: frames over 30,000 bytes travel deflated both ways; a field over 65,535 bytes or a
    // deflated frame over 32,000 bytes is refused without sending anything.
    @Test
    void largeFramesAreDeflatedAndOversizedOnesRefused() {
        Game game = Studio.join();
        game.tick();
        List<byte[]> wire = new ArrayList<>();
        ClientPlayNetworking.join((channel, bytes, reply) -> {
            wire.add(bytes);
            game.helper.receive(channel, bytes, reply);
        });
        String expression = "stone[custom_name=\"" + "a".repeat(31_000) + "\"] 1";
        Replies saved = new Replies(), loaded = new Replies();
        StudioClient.request(StudioClient.SAVE, saved, "Long", expression);
        Studio.run(game, "tick");
        StudioClient.request(StudioClient.LOAD, loaded, "Long");
        Studio.run(game, "tick");
        assertEquals(126, wire.getFirst()[0]);
        assertEquals(List.of("true:Saved Long"), saved);
        assertEquals(List.of("true:" + expression), loaded);

        Random random = new Random(7);
        StringBuilder noise = new StringBuilder();
        while (noise.length() < 60_000) noise.append((char) ('!' + random.nextInt(90)));
        Replies field = new Replies(), packed = new Replies();
        StudioClient.request(StudioClient.SAVE, field, "Huge", "a".repeat(65_536));
        StudioClient.request(StudioClient.SAVE, packed, "Noise", noise.toString());
        assertEquals(List.of("false:" + LIMIT), field);
        assertEquals(List.of("false:" + LIMIT), packed);
        assertEquals(2, wire.size());
    }

    // Job 4: a silent helper, malformed replies and an absent helper. Requests left unanswered
    // fail after 120 ticks; malformed replies complete nothing.
    @Test
    void unansweredAndMalformedRepliesExpireAbsentHelperFailsAtOnce() {
        Game game = Studio.join(helper -> helper.mode = "mute");
        Replies silent = new Replies();
        StudioClient.request(StudioClient.LIST, silent);
        Studio.run(game, "tick 119");
        assertTrue(silent.isEmpty());
        Studio.run(game, "tick");
        assertEquals(List.of("false:Nest did not reply"), silent);

        ClientPlayNetworking.join((channel, bytes, reply) -> {
            reply.accept(channel, new byte[] {0x66, StudioClient.LIST, 0, 0});
            reply.accept(channel, new byte[] {0x64, StudioClient.LIST, 0, 5, 'a'});
            reply.accept(channel, new byte[] {0x64, StudioClient.LIST});
            reply.accept(channel, new byte[] {126, 1, 2, 3});
        });
        Replies malformed = new Replies();
        StudioClient.request(StudioClient.LIST, malformed);
        Studio.run(game, "tick 119");
        assertTrue(malformed.isEmpty());
        Studio.run(game, "tick");
        assertEquals(List.of("false:Nest did not reply"), malformed);

        Replies absent = new Replies();
        Studio.join(helper -> helper.mode = "off");
        StudioClient.request(StudioClient.LIST, absent);
        assertEquals(List.of("false:Nest Studio helper unavailable"), absent);
    }

    // Job 5: leaving drops the cached studios, the request in flight and the unauthorized flag.
    @Test
    void disconnectResetsScreensPendingRequestsAndFlags() {
        Game game = Studio.join(helper -> helper.authorized = false);
        Studio.run(game, "key J", "click Mobs", "tick 2", "click Name", "type Bob", "key Enter");
        assertTrue(Studio.shows(game, "Bob") && Studio.shows(game, "Not authorized on this server"));
        Replies stale = new Replies(), fresh = new Replies();
        StudioClient.request(StudioClient.LIST, stale);
        game = Studio.join();
        StudioClient.request(StudioClient.LIST, fresh);
        Studio.run(game, "key J");
        assertFalse(Studio.shows(game, "Not authorized on this server"));
        Studio.run(game, "click Mobs", "tick 2");
        assertFalse(Studio.shows(game, "Bob"));
        Studio.run(game, "tick 130");
        assertEquals(List.of("true:"), fresh);
        assertTrue(stale.isEmpty());
    }

    // Job 9: the home cards open the mob and item studios, and × closes the studio.
    @Test
    void homeCardsOpenStudiosAndCloseButtonCloses() {
        Game game = Studio.join();
        Studio.run(game, "key J", "click Mobs");
        assertInstanceOf(StudioScreen.class, game.screen());
        Studio.run(game, "click ← Studio", "click Items");
        assertInstanceOf(StudioItemsScreen.class, game.screen());
        Studio.run(game, "click ← Studio", "click ×");
        assertNull(game.screen());
    }
}
