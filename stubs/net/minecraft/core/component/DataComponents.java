// Stand-in for Minecraft's DataComponents: the built-in custom name component.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class DataComponents {

    /**
     * Built without a save or network codec, unlike Minecraft's custom name component, which has
     * both.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            ResourceLocation.fromNamespaceAndPath("minecraft", "custom_name"), DataComponentType.<Component>builder().build());
}
