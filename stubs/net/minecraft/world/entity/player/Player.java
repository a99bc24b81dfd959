// Stand-in for Minecraft's Player: the one who interacts with a block.
package net.minecraft.world.entity.player;

public class Player {
}
