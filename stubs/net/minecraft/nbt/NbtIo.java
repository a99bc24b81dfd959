// Stand-in for Minecraft's NbtIo: binary write and read of a compound tag.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {

    /**
     * No root name is written; Minecraft's NbtIo.write puts a name string after the type byte.
     */
    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(Tag.TAG_COMPOUND);
        tag.write(output);
    }

    /**
     * No size or depth limit here, unlike Minecraft's accounter-bounded reads.
     */
    public static CompoundTag read(DataInput input) throws IOException {
        if (readTag(input.readByte(), input) instanceof CompoundTag tag) {
            return tag;
        }
        throw new IOException("Root tag must be a compound tag");
    }

    static void writeString(String value, DataOutput output) throws IOException {
        output.writeUTF(value);
    }

    private static byte[] readBytes(DataInput input) throws IOException {
        byte[] bytes = new byte[input.readInt()];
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
                return StringTag.valueOf(input.readUTF());
            case Tag.TAG_COMPOUND:
                CompoundTag compound = new CompoundTag();
                for (byte type = input.readByte(); type != 0; type = input.readByte()) {
                    compound.put(input.readUTF(), readTag(type, input));
                }
                return compound;
            default:
                throw new IOException("Unknown tag type " + id);
        }
    }
}
