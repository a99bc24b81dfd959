// Stand-in for Minecraft's Screen: size and font set by init, Shift state read from a flag a caller sets.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public abstract class Screen {

    public static boolean shiftDown;

    public int width;
    public int height;
    protected Font font;

    public static boolean hasShiftDown() {
        return shiftDown;
    }

    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        this.font = Minecraft.getInstance().font;
        init();
    }

    protected void init() {
    }

    public void tick() {
    }

    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }
}
