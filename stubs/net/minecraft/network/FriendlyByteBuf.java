/* Stand-in for the game's network buffer: bytes written at the end and read from the front. */
package net.minecraft.network;

import java.io.ByteArrayOutputStream;

public final class FriendlyByteBuf {
    private byte[] bytes;
    private int reader;

    public FriendlyByteBuf() {
        this(new byte[0]);
    }

    public FriendlyByteBuf(byte[] bytes) {
        this.bytes = bytes;
    }

    public FriendlyByteBuf writeBytes(byte[] data) {
        var joined = new ByteArrayOutputStream();
        joined.write(bytes, 0, bytes.length);
        joined.writeBytes(data);
        bytes = joined.toByteArray();
        return this;
    }

    public int readableBytes() {
        return bytes.length - reader;
    }

    public FriendlyByteBuf readBytes(byte[] target) {
        if (target.length > readableBytes()) throw new IndexOutOfBoundsException("Not enough bytes");
        System.arraycopy(bytes, reader, target, 0, target.length);
        reader += target.length;
        return this;
    }
}
