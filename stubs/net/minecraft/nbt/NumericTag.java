// Stand-in for Minecraft's NumericTag: the numeric tags, readable as one another.
package net.minecraft.nbt;

public interface NumericTag extends Tag {

    long getAsLong();

    default int getAsInt() {
        return (int) getAsLong();
    }

    default byte getAsByte() {
        return (byte) getAsLong();
    }
}
