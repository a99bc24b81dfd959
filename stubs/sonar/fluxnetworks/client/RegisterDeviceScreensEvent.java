// Stand-in for the base mod's screen registration event: maps a device's block entity type to its screen factory.
package sonar.fluxnetworks.client;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;

import sonar.fluxnetworks.common.connection.FluxMenu;

public class RegisterDeviceScreensEvent extends Event {

    public static final Map<BlockEntityType<?>, BiFunction<FluxMenu, Player, Screen>> SCREENS = new HashMap<>();

    public void register(BlockEntityType<?> type, BiFunction<FluxMenu, Player, Screen> factory) {
        SCREENS.put(type, factory);
    }
}
