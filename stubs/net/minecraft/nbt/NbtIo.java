// Stand-in for Minecraft's NbtIo: binary write and read of a compound tag.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class NbtIo {

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(Tag.TAG_COMPOUND);
        tag.write(output);
    }

    public static CompoundTag read(DataInput input) throws IOException {
        if (readTag(input.readByte(), input) instanceof CompoundTag tag) {
            return tag;
        }
        throw new IOException("Root tag must be a compound tag");
    }

    static void writeString(String value, DataOutput output) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    private static String readString(DataInput input) throws IOException {
        return new String(readBytes(input), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(DataInput input) throws IOException {
        int length = input.readInt();
        if (length < 0) {
            throw new IOException("Negative length " + length);
        }
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return bytes;
    }

    private static Tag readTag(byte id, DataInput input) throws IOException {
        switch (id) {
            case Tag.TAG_BYTE:
                return ByteTag.valueOf(input.readByte());
            case Tag.TAG_INT:
                return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG:
                return LongTag.valueOf(input.readLong());
            case Tag.TAG_BYTE_ARRAY:
                return new ByteArrayTag(readBytes(input));
            case Tag.TAG_STRING:
                return StringTag.valueOf(readString(input));
            case Tag.TAG_COMPOUND:
                CompoundTag compound = new CompoundTag();
                for (byte type = input.readByte(); type != 0; type = input.readByte()) {
                    compound.put(readString(input), readTag(type, input));
                }
                return compound;
            default:
                throw new IOException("Unknown tag type " + id);
        }
    }
}
