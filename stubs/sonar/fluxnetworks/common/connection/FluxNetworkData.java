// Stand-in for the base mod's network registry: the networks of a world, each run at the end of a server tick.
package sonar.fluxnetworks.common.connection;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class FluxNetworkData extends SavedData {

    private static final Factory<FluxNetworkData> FACTORY =
            new Factory<>(FluxNetworkData::new, (tag, registries) -> new FluxNetworkData());

    static {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class,
                event -> get(event.getServer()).mNetworks.values().forEach(FluxNetwork::onEndServerTick));
    }

    private final Map<Integer, FluxNetwork> mNetworks = new LinkedHashMap<>();

    public static FluxNetworkData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "fluxnetworks_data");
    }

    public FluxNetwork createNetwork(String name, int color) {
        var network = new FluxNetwork(mNetworks.size() + 1, name, color);
        mNetworks.put(network.getNetworkID(), network);
        return network;
    }

    public FluxNetwork getNetwork(int id) {
        return mNetworks.getOrDefault(id, FluxNetwork.INVALID);
    }

    /**
     * No networks are written here, and the loader ignores the tag, so networks last only as long
     * as the running server; the base mod's registry saves them and loads them back.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        return tag;
    }
}
