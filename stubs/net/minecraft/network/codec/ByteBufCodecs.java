// Stand-in for Minecraft's ByteBufCodecs: var-ints, booleans, bounded UTF-8 strings, optionals and compound tags.
package net.minecraft.network.codec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public interface ByteBufCodecs {

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);

    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of((buffer, value) -> {
        long v = value;
        while ((v & ~0x7FL) != 0) {
            buffer.writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buffer.writeByte((int) v);
    }, buffer -> {
        long value = 0;
        // Reads with no byte cap; Minecraft's var-long reader throws past 10 bytes and its var-int
        // reader past 5.
        for (int shift = 0; ; shift += 7) {
            byte b = buffer.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    });

    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(
            (buffer, value) -> VAR_LONG.encode(buffer, value & 0xFFFFFFFFL),
            buffer -> VAR_LONG.decode(buffer).intValue());

    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of((buffer, tag) -> {
        try {
            NbtIo.write(tag, new ByteBufOutputStream(buffer));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }, buffer -> {
        try {
            // No size quota, unlike Minecraft's compound codec, which bounds reads with an NBT
            // accounter.
            return NbtIo.read(new ByteBufInputStream(buffer));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    });

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buffer, value) -> {
            if (value.length() > maxLength) {
                throw new IllegalArgumentException("String too long: " + value.length() + " > " + maxLength);
            }
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            VAR_INT.encode(buffer, bytes.length);
            buffer.writeBytes(bytes);
        }, buffer -> {
            int length = VAR_INT.decode(buffer);
            if (length < 0 || length > maxLength * 3L || length > buffer.readableBytes()) {
                // Throws IllegalStateException, where Minecraft throws netty's DecoderException
                // for a bad string length.
                throw new IllegalStateException("Bad string length " + length + " (max " + maxLength + ")");
            }
            String value = buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
            if (value.length() > maxLength) {
                throw new IllegalStateException("String too long: " + value.length() + " > " + maxLength);
            }
            return value;
        });
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((buffer, value) -> {
            buffer.writeBoolean(value.isPresent());
            value.ifPresent(v -> codec.encode(buffer, v));
        }, buffer -> buffer.readBoolean() ? Optional.of(codec.decode(buffer)) : Optional.empty());
    }
}
