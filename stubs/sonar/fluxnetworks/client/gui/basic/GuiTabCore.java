// Stand-in for the base mod's tab screen: a centred panel over a device menu that draws its foreground layer.
package sonar.fluxnetworks.client.gui.basic;

import javax.annotation.Nonnull;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;

import sonar.fluxnetworks.client.gui.EnumNavigationTab;
import sonar.fluxnetworks.common.connection.FluxMenu;
import sonar.fluxnetworks.common.connection.FluxNetwork;

public abstract class GuiTabCore extends Screen {

    protected final FluxMenu menu;
    protected int imageWidth = 256;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;

    public GuiTabCore(@Nonnull FluxMenu menu, @Nonnull Player player) {
        this.menu = menu;
    }

    public abstract EnumNavigationTab getNavigationTab();

    public FluxNetwork getNetwork() {
        return menu.mProvider.getNetwork();
    }

    public int getToken() {
        return menu.containerId;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void tick() {
        containerTick();
    }

    protected void containerTick() {
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        drawForegroundLayer(guiGraphics, mouseX, mouseY, partialTicks);
    }

    protected void drawForegroundLayer(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
    }
}
