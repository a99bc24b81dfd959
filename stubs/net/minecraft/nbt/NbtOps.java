// Stand-in for Minecraft's NbtOps: the marker telling a codec to work with NBT tags.
package net.minecraft.nbt;

public final class NbtOps {

    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}
}
