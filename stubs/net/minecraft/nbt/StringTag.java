// Stand-in for Minecraft's StringTag: one string, written as a length and its UTF-8 bytes.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public record StringTag(String value) implements Tag {

    public StringTag {
        Objects.requireNonNull(value);
    }

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    public String getAsString() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        NbtIo.writeString(value, output);
    }
}
