// Stand-in for the base mod's flux network: its members, security, statistics and the transfer cycle of each tick.
package sonar.fluxnetworks.common.connection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

import sonar.fluxnetworks.api.device.FluxDeviceType;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.common.device.FluxConnectorHandler;
import sonar.fluxnetworks.common.device.FluxStorageHandler;
import sonar.fluxnetworks.common.device.InternalBigNumberTransfer;
import sonar.fluxnetworks.common.device.TileFluxDevice;
import sonar.fluxnetworks.common.device.TransferHandler;
import sonar.fluxnetworks.common.device.UltimateFluxStorageHandler;

public class FluxNetwork {

    public static final FluxNetwork INVALID = new FluxNetwork(-1, "", 0);

    private final int mID;
    private final int mColor;
    private final List<TileFluxDevice> mMembers = new ArrayList<>();
    private final NetworkStatistics mStatistics = new NetworkStatistics();
    private final Set<UUID> mPlayers = new HashSet<>();
    private boolean mPrivate;

    /**
     * The name argument is dropped here, while the base mod's network keeps its name and returns
     * it through its getter.
     */
    public FluxNetwork(int id, String name, int color) {
        mID = id;
        mColor = color;
    }

    public int getNetworkID() {
        return mID;
    }

    public int getNetworkColor() {
        return mColor;
    }

    public boolean isValid() {
        return mID >= 0;
    }

    public NetworkStatistics getStatistics() {
        return mStatistics;
    }

    public long getBufferLimiter() {
        return Long.MAX_VALUE;
    }

    public void setPrivate(boolean isPrivate) {
        mPrivate = isPrivate;
    }

    public void addPlayer(Player player) {
        mPlayers.add(player.getUUID());
    }

    // A private network admits only its players; a public one, and the invalid one, admit everyone.
    public boolean canPlayerAccess(Player player) {
        return !mPrivate || mPlayers.contains(player.getUUID());
    }

    public void addMember(TileFluxDevice device) {
        if (isValid() && !mMembers.contains(device)) {
            mMembers.add(device);
        }
    }

    public void removeMember(TileFluxDevice device) {
        mMembers.remove(device);
    }

    public void onEndServerTick() {
        List<TransferHandler> handlers = mMembers.stream().map(TileFluxDevice::getTransferHandler).toList();
        handlers.forEach(TransferHandler::onCycleStart);
        List<UltimateFluxStorageHandler> storages = handlers.stream().filter(FluxStorageHandler.Ultimate.class::isInstance)
                .map(storage -> ((FluxStorageHandler.Ultimate) storage).getUltimateHandler()).toList();
        for (TileFluxDevice point : mMembers) {
            if (point.getDeviceType() != FluxDeviceType.POINT) {
                continue;
            }
            TransferHandler handler = point.getTransferHandler();
            if (handler instanceof InternalBigNumberTransfer transfer) {
                BigNumber available = new BigNumber(0L);
                storages.forEach(storage -> available.addEnergy(storage.getContainer()));
                BigNumber request = transfer.getBufferContainerRequest(available);
                BigNumber longRequest = BigNumber.valueOf(transfer.getBufferContainerRequestLong());
                request = request.compareTo(longRequest) < 0 ? longRequest : request;
                for (UltimateFluxStorageHandler storage : storages) {
                    BigNumber energy = storage.extractContainer(request);
                    transfer.addToBufferContainer(energy);
                    request.subtract(energy);
                }
                continue;
            }
            long request = handler.getRequest();
            for (TileFluxDevice storage : mMembers) {
                if (request > 0 && storage.getDeviceType() == FluxDeviceType.STORAGE) {
                    long energy = storage.getTransferHandler().removeFromBuffer(request);
                    handler.addToBuffer(energy);
                    request -= energy;
                }
            }
        }
        handlers.forEach(TransferHandler::onCycleEnd);
        for (TransferHandler handler : handlers) {
            if (handler instanceof InternalBigNumberTransfer transfer) {
                mStatistics.recordExternalOutput(transfer.drainExternalOutputContainer());
            }
            if (handler instanceof FluxConnectorHandler connector) {
                mStatistics.recordExternalInput(BigNumber.valueOf(connector.drainExternalInput()));
                mStatistics.recordExternalOutput(BigNumber.valueOf(connector.drainExternalOutput()));
            }
        }
        mStatistics.onEndServerTick();
    }
}
