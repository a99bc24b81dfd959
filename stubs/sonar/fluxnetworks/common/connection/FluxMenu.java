// Stand-in for the base mod's device menu: a client copy of the device, synced from the server device, shown in its screen.
package sonar.fluxnetworks.common.connection;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import sonar.fluxnetworks.client.RegisterDeviceScreensEvent;
import sonar.fluxnetworks.common.device.TileFluxDevice;

public class FluxMenu {

    private static final Map<Integer, FluxMenu> sMenus = new HashMap<>();
    private static int sNextId = 1;

    public final int containerId;
    public final TileFluxDevice mProvider;
    private final TileFluxDevice mDevice;

    private FluxMenu(int containerId, TileFluxDevice provider, TileFluxDevice device) {
        this.containerId = containerId;
        mProvider = provider;
        mDevice = device;
    }

    public static void open(Player player, TileFluxDevice device) {
        TileFluxDevice copy = (TileFluxDevice) device.getType().create(device.getBlockPos(), device.getBlockState());
        copy.setLevel(new Level(true));
        copy.connect(device.getNetwork());
        FluxMenu menu = new FluxMenu(sNextId++, copy, device);
        menu.syncFromDevice();
        sMenus.put(menu.containerId, menu);
        BiFunction<FluxMenu, Player, Screen> factory = RegisterDeviceScreensEvent.SCREENS.get(device.getType());
        if (factory != null) {
            Minecraft.getInstance().setScreen(factory.apply(menu, player));
        }
    }

    public static FluxMenu byToken(int token) {
        return sMenus.get(token);
    }

    public void syncFromDevice() {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        mDevice.getTransferHandler().writePacketBuffer(buf, (byte) -1);
        mProvider.getTransferHandler().readPacketBuffer(buf, (byte) -1);
    }
}
