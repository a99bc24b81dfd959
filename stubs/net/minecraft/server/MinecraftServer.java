// Stand-in for Minecraft's MinecraftServer: an overworld ticked once per server tick, then the tick event.
package net.minecraft.server;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {

    private final ServerLevel overworld = new ServerLevel(this);

    public ServerLevel overworld() {
        return overworld;
    }

    public void tickServer() {
        overworld.tickBlockEntities();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
