// Stand-in for Minecraft's FriendlyByteBuf: a buffer over another one with bounded UTF-8 strings.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        ByteBufCodecs.stringUtf8(maxLength).encode(this, value);
        return this;
    }

    public String readUtf(int maxLength) {
        return ByteBufCodecs.stringUtf8(maxLength).decode(this);
    }
}
