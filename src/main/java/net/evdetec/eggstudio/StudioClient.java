/*
 * Runs the client side of a request/response channel to a server helper, plus the key binding and
 * screens that open the studio. request encodes an op byte and length-prefixed UTF-8 fields,
 * deflates large frames, sends them on one custom payload and records a Pending callback keyed by
 * op. receive unpacks each reply, checks its header and completes the matching Pending. The
 * end-of-tick handler advances the tick counter that expires requests, sends a one-time
 * server-info probe, shows the update prompt and opens the home screen on key press. All state is
 * static and reset on disconnect, and at most one request per op is in flight.
 */
package net.evdetec.eggstudio;

import com.mojang.blaze3d.Blaze3D;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class StudioClient implements ClientModInitializer {
    /**
     * Op codes travel as one byte, and each reply echoes its op so it can be matched to pending.
     */
    static final int CAPS = 0;
    static final int GRANT = 1;
    static final int LIST = 2;
    static final int SAVE = 3;
    static final int LOAD = 4;
    static final int DELETE = 5;
    static final int ITEM_CAPS = 6;
    static final int ITEM_GRANT = 7;
    static final int ITEM_LIST = 8;
    static final int ITEM_SAVE = 9;
    static final int ITEM_LOAD = 10;
    static final int ITEM_DELETE = 11;
    static final int ITEM_HELD = 12;
    static final int BEHAVIOR_GRANT = 13;
    static final int BEHAVIOR_SAVE = 14;
    static final int BEHAVIOR_LOAD = 15;
    static final int BEHAVIOR_HELD = 16;
    static final int MOB_BEHAVIOR_GRANT = 17;
    static final int MOB_BEHAVIOR_SAVE = 18;
    static final int MOB_BEHAVIOR_LOAD = 19;
    static final int PUBLIC_MOB_LIST = 20;
    static final int PUBLIC_MOB_SET = 21;
    static final int SERVER_INFO = 22;

    /**
     * A failed CAPS or ITEM_CAPS reply with exactly this text marks the client unauthorized.
     */
    static final String UNAUTHORIZED = "Not authorized on this server";
    private static final URI STUDIO_SITE = URI.create("https://updates.example");

    /**
     * Marker byte placed before deflated data, which unpack uses to spot compression. It cannot
     * clash with an uncompressed first byte, which is an op (0 to 22) in requests and 0x64 or 0x65
     * in replies.
     */
    private static final int COMPRESSED = 126;
    /**
     * Frames up to 30,000 bytes are sent raw. Larger frames are deflated, and the result must fit
     * within 32,000 bytes or the request fails.
     */
    private static final int COMPRESSION_THRESHOLD = 30_000;
    private static final int MAX_WIRE_PACKET = 32_000;
    /**
     * Limit of 131,072 bytes on an uncompressed frame, used both when building requests and when
     * inflating replies.
     */
    private static final int MAX_FRAME = 1024 * 128;
    /**
     * Field lengths are written in two bytes, so 65,535 is the largest that fits.
     */
    private static final int MAX_FIELD_BYTES = 0xFFFF;
    /**
     * Number of ticks a request waits before its callback gets a failure: six seconds at 20 ticks
     * per second.
     */
    private static final int DEADLINE_TICKS = 120;
    /**
     * Holds at most one entry per op. Both the tick handler and receive use it on the client
     * thread.
     */
    private static final Map<Integer, Pending> pending = new HashMap<>();
    private static int tick;
    /**
     * Cached so that reopening keeps the screen's state until disconnect.
     */
    private static StudioScreen editor;
    private static StudioItemsScreen items;
    /**
     * Set when the probe is sent or answered, so the probe goes out at most once per connection.
     */
    private static boolean checkedServer;
    private static boolean unauthorized;
    private static boolean updateShown;
    private static SemanticVersion availableUpdate;

    @Override
    public void onInitializeClient() {
        // Registered in both directions because requests and replies share one payload type and
        // codec.
        PayloadTypeRegistry.clientboundPlay().register(Payload.TYPE, Payload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Payload.TYPE, Payload.CODEC);
        // Hands the bytes from the network thread to the client thread, so pending and screen
        // state are only touched there.
        ClientPlayNetworking.registerGlobalReceiver(Payload.TYPE, (payload, context) ->
            context.client().execute(() -> receive(payload.bytes)));
        // Resets all per-server state. Outstanding callbacks are dropped without being called.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            pending.clear();
            editor = null;
            items = null;
            checkedServer = false;
            unauthorized = false;
            updateShown = false;
            availableUpdate = null;
        });

        KeyMapping key = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.nest_egg_studio.open",
            InputConstants.Type.KEYBOARD,
            74,
            KeyMapping.Category.MISC));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            tick++;
            // Collects expired ops before removing them, so the map is never changed while its
            // entries are streamed.
            var expired = pending.entrySet().stream()
                .filter(e -> e.getValue().deadline() <= tick)
                .map(Map.Entry::getKey)
                .toList();
            for (int op : expired) {
                var request = pending.remove(op);
                if (request != null) request.callback().accept(false, "Nest did not reply");
            }
            // The empty callback is enough because receive handles a SERVER_INFO reply itself.
            if (!checkedServer && client.player != null && ClientPlayNetworking.canSend(Payload.TYPE)) {
                checkedServer = true;
                request(SERVER_INFO, (success, content) -> {});
            }
            // Waits until no screen is open so the prompt never replaces one, and shows it once
            // per connection.
            if (!updateShown && availableUpdate != null && client.player != null && client.gui.screen() == null) {
                updateShown = true;
                client.gui.setScreen(new ConfirmScreen(open -> {
                    client.gui.setScreen(null);
                    if (open) Blaze3D.openUri(STUDIO_SITE);
                }, Component.literal("New Nest Studio update available"),
                    Component.literal("Visit updates.example to download "
                        + availableUpdate.getFriendlyString() + "."),
                    Component.literal("Visit site"), Component.literal("Later")));
            }
            // Drains all queued presses; presses with no player or with a screen already open are
            // discarded.
            while (key.consumeClick()) {
                if (client.player == null) continue;
                if (client.gui.screen() == null) open(client);
            }
        });
    }

    static void open(Minecraft client) {
        showHome(client);
    }

    static void showHome(Minecraft client) {
        client.gui.setScreen(new StudioHomeScreen());
    }

    /**
     * connect runs on every open, including when the cached screen is reused.
     */
    static void showMobs(Minecraft client) {
        if (editor == null) editor = new StudioScreen();
        client.gui.setScreen(editor);
        editor.connect();
    }

    static void showItems(Minecraft client) {
        if (items == null) items = new StudioItemsScreen();
        client.gui.setScreen(items);
        items.connect();
    }

    static void requestItemCapabilities(BiConsumer<Boolean, String> callback) {
        requestShared(ITEM_CAPS, callback);
    }

    static void requestMobPresets(BiConsumer<Boolean, String> callback) {
        requestShared(LIST, callback);
    }

    static boolean unauthorized() {
        return unauthorized;
    }

    /** Joins an in-flight request for the same op instead of sending a second one. */
    private static void requestShared(int op, BiConsumer<Boolean, String> callback) {
        var existing = pending.get(op);
        if (existing == null) {
            request(op, callback);
        } else {
            // The merged callback keeps the first deadline, so a later joiner may time out sooner
            // than DEADLINE_TICKS.
            pending.put(op, new Pending(existing.deadline(), existing.callback().andThen(callback)));
        }
    }

    /**
     * Capabilities are ";"-separated markers matched exactly after stripping, so "a; b" supports
     * "b".
     */
    static boolean supports(String capabilities, String marker) {
        for (String entry : capabilities.split(";")) {
            if (entry.strip().equals(marker)) return true;
        }
        return false;
    }

    /**
     * Does nothing if the op is already pending, and the new callback is never called;
     * requestShared joins instead. The frame is the op byte, then for each field a big-endian
     * two-byte length and its UTF-8 bytes. The request is recorded and sent only after packing
     * succeeds.
     */
    static void request(int op, BiConsumer<Boolean, String> callback, String... fields) {
        if (pending.containsKey(op)) return;
        if (!ClientPlayNetworking.canSend(Payload.TYPE)) {
            callback.accept(false, "Nest Studio helper unavailable");
            return;
        }
        var packet = new java.io.ByteArrayOutputStream();
        packet.write(op);
        for (String field : fields) {
            byte[] value = field.getBytes(StandardCharsets.UTF_8);
            // The +2 counts the length prefix, which keeps the whole frame within MAX_FRAME.
            if (value.length > MAX_FIELD_BYTES || packet.size() + value.length + 2 > MAX_FRAME) {
                callback.accept(false, "Item exceeds the server packet limit");
                return;
            }
            packet.write(value.length >>> 8);
            packet.write(value.length & 0xFF);
            packet.writeBytes(value);
        }
        byte[] wire = pack(packet.toByteArray());
        if (wire == null) {
            callback.accept(false, "Item exceeds the server packet limit");
            return;
        }
        pending.put(op, new Pending(tick + DEADLINE_TICKS, callback));
        ClientPlayNetworking.send(new Payload(wire));
    }

    /**
     * Gives the frame unchanged when small. Otherwise it gives the marker byte plus the deflate
     * stream, or null if that exceeds MAX_WIRE_PACKET.
     */
    private static byte[] pack(byte[] frame) {
        if (frame.length <= COMPRESSION_THRESHOLD) return frame;
        var packed = new java.io.ByteArrayOutputStream();
        packed.write(COMPRESSED);
        // Closing the stream finishes the deflate data before the size is checked.
        try (var output = new DeflaterOutputStream(packed)) {
            output.write(frame);
        } catch (IOException invalid) {
            return null;
        }
        return packed.size() <= MAX_WIRE_PACKET ? packed.toByteArray() : null;
    }

    /**
     * Reads at most MAX_FRAME+1 bytes, so an oversized inflated reply is detected without being
     * read fully. Oversized or corrupt data gives an empty array, which receive ignores.
     */
    private static byte[] unpack(byte[] packet) {
        if (packet.length == 0 || Byte.toUnsignedInt(packet[0]) != COMPRESSED) return packet;
        try (var input = new InflaterInputStream(new java.io.ByteArrayInputStream(packet, 1, packet.length - 1))) {
            byte[] frame = input.readNBytes(MAX_FRAME + 1);
            return frame.length <= MAX_FRAME ? frame : new byte[0];
        } catch (IOException invalid) {
            return new byte[0];
        }
    }

    /**
     * A reply is a result byte (0x64 for success, 0x65 for failure), the op byte, a two-byte
     * content length that must equal the bytes remaining, then UTF-8 content. A malformed reply
     * completes nothing, and its request is left to expire.
     */
    private static void receive(byte[] packet) {
        byte[] bytes = unpack(packet);
        if (bytes.length < 4) return;
        var input = java.nio.ByteBuffer.wrap(bytes);
        int result = Byte.toUnsignedInt(input.get());
        if (result != 0x64 && result != 0x65) return;
        int op = Byte.toUnsignedInt(input.get());
        if (Short.toUnsignedInt(input.getShort()) != input.remaining()) return;
        String content = StandardCharsets.UTF_8.decode(input).toString();
        boolean success = result == 0x64;
        if (op == SERVER_INFO && success) receiveServerInfo(content);
        if (!success && (op == CAPS || op == ITEM_CAPS)
            && (content.equals(UNAUTHORIZED) || content.equals("No access"))) unauthorized = true;
        Pending request = pending.remove(op);
        if (request != null) request.callback().accept(success, content);
    }

    /**
     * Expects exactly "<version>\n<true|false>". The -1 split limit keeps trailing empty fields,
     * so an extra newline changes the count and the reply is rejected. "false" marks the client
     * unauthorized. An update is recorded only when the version parses, has no wildcard and is
     * newer than the installed nest_studio mod.
     */
    private static void receiveServerInfo(String content) {
        if (content.length() > 96) return;
        String[] fields = content.split("\\n", -1);
        if (fields.length != 2 || (!fields[1].equals("true") && !fields[1].equals("false"))) return;
        checkedServer = true;
        unauthorized = fields[1].equals("false");
        try {
            SemanticVersion remote = SemanticVersion.parse(fields[0]);
            Version current = FabricLoader.getInstance().getModContainer("nest_studio").orElseThrow()
                .getMetadata().getVersion();
            if (!remote.hasWildcard() && remote.compareTo(current) > 0) availableUpdate = remote;
        } catch (VersionParsingException ignored) {}
    }

    /**
     * The deadline is an absolute value compared against tick.
     */
    private record Pending(int deadline, BiConsumer<Boolean, String> callback) {}
    private record Payload(byte[] bytes) implements CustomPacketPayload {
        private static final Type<Payload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("nestegg", "studio"));
        /**
         * Encoding writes the raw bytes with no length prefix. Decoding takes all readable bytes
         * and rejects more than MAX_WIRE_PACKET.
         */
        private static final StreamCodec<FriendlyByteBuf, Payload> CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeBytes(payload.bytes),
            buffer -> {
                if (buffer.readableBytes() > MAX_WIRE_PACKET) {
                    throw new IllegalArgumentException("Nest Studio packet too large");
                }
                byte[] bytes = new byte[buffer.readableBytes()];
                buffer.readBytes(bytes);
                return new Payload(bytes);
            });

        @Override
        public Type<Payload> type() {
            return TYPE;
        }
    }
}
