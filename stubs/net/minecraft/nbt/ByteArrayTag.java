// Stand-in for Minecraft's ByteArrayTag: an array of bytes.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteArrayTag implements Tag {

    private final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public byte[] getAsByteArray() {
        return data;
    }

    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public ByteArrayTag copy() {
        return new ByteArrayTag(data.clone());
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        output.write(data);
    }
}
