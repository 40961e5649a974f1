/*
 * Stand-in for Fabric API's client play networking. send encodes a payload with its registered
 * serverbound codec and hands the bytes to the server side joined by the stand-in game; what the
 * server answers is decoded with the clientbound codec and delivered to the registered receiver on
 * the next tick. canSend holds only while joined to a server that runs a helper.
 */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, Registered<?>> RECEIVERS = new HashMap<>();
    private static final Queue<Reply> REPLIES = new ArrayDeque<>();
    private static Server server;

    private ClientPlayNetworking() {
    }

    /** The server end of the connection: takes one payload's bytes and answers with the replies to send back. */
    @FunctionalInterface
    public interface Server {
        void receive(Identifier channel, byte[] bytes, java.util.function.BiConsumer<Identifier, byte[]> reply);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();
    }

    private record Registered<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        void deliver(byte[] bytes) {
            T payload = PayloadTypeRegistry.clientboundPlay().codec(type).decode(new FriendlyByteBuf(bytes));
            handler.receive(payload, Minecraft::getInstance);
        }
    }

    private record Reply(Identifier channel, byte[] bytes) {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), new Registered<>(type, handler)) == null;
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return server != null && PayloadTypeRegistry.serverboundPlay().codec(type) != null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void send(T payload) {
        if (!canSend(payload.type())) throw new IllegalStateException("Cannot send " + payload.type().id());
        var codec = PayloadTypeRegistry.serverboundPlay().codec((CustomPacketPayload.Type<T>) payload.type());
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        codec.encode(buffer, payload);
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        server.receive(payload.type().id(), bytes, (channel, reply) -> REPLIES.add(new Reply(channel, reply)));
    }

    /** Joins a server; null joins one without the helper, where nothing can be sent. */
    public static void join(Server joined) {
        server = joined;
        REPLIES.clear();
    }

    public static void leave() {
        server = null;
        REPLIES.clear();
    }

    /** Delivers the replies queued before this tick, as the network thread hands them over. */
    public static void deliverReplies() {
        for (int pending = REPLIES.size(); pending > 0; pending--) {
            Reply reply = REPLIES.poll();
            Registered<?> receiver = RECEIVERS.get(reply.channel());
            if (receiver != null) receiver.deliver(reply.bytes());
        }
    }
}
