// Stand-in for Minecraft's GuiGraphics: draws nothing, keeps every string and tooltip it is given in public lists.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {

    public record DrawnString(String text, int x, int y, int color) {
    }

    public record Tooltip(List<String> lines, int x, int y) {
    }

    public final List<DrawnString> strings = new ArrayList<>();
    public final List<Tooltip> tooltips = new ArrayList<>();

    public void drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        strings.add(new DrawnString(text, x, y, color));
    }

    public void drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    /**
     * Fills nothing in this stub; Minecraft's GuiGraphics paints the rectangle in the given
     * colour.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        tooltips.add(new Tooltip(lines.stream().map(Component::getString).toList(), mouseX, mouseY));
    }
}
