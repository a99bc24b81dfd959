// Stand-in for Minecraft's NBT Tag: a typed value that copies itself and writes its binary payload.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {

    int TAG_BYTE = 1;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_BYTE_ARRAY = 7;
    int TAG_STRING = 8;
    int TAG_COMPOUND = 10;

    byte getId();

    Tag copy();

    void write(DataOutput output) throws IOException;
}
