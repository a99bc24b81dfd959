// Stand-in for the base mod's energy helpers: the connector each neighbouring block entity is reached with.
package sonar.fluxnetworks.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

import sonar.fluxnetworks.api.energy.IBlockEnergyConnector;
import sonar.fluxnetworks.common.integration.energy.ForgeEnergyConnector;

public final class EnergyUtils {

    private static final List<Map.Entry<BiPredicate<BlockEntity, Direction>, IBlockEnergyConnector>> CONNECTORS =
            new ArrayList<>();

    public static void register(BiPredicate<BlockEntity, Direction> test, IBlockEnergyConnector connector) {
        CONNECTORS.add(Map.entry(test, connector));
    }

    @Nullable
    public static IBlockEnergyConnector getConnector(BlockEntity target, Direction side) {
        for (var entry : CONNECTORS) {
            if (entry.getKey().test(target, side)) {
                return entry.getValue();
            }
        }
        return ForgeEnergyConnector.INSTANCE.hasCapability(target, side) ? ForgeEnergyConnector.INSTANCE : null;
    }
}
