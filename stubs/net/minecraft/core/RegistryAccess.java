// Stand-in for Minecraft's RegistryAccess: the registry lookup a level hands to saving and loading.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {

    RegistryAccess EMPTY = new RegistryAccess() {};
}
