// Stand-in for Minecraft's HolderLookup: only its Provider, handed through saving and loading.
package net.minecraft.core;

public interface HolderLookup {

    interface Provider {
    }
}
