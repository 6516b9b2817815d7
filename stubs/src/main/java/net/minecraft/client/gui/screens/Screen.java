// Stand-in for the game's Screen: a title, a size, its widgets and the text it draws.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    protected final Font font = new Font();
    protected Minecraft minecraft;
    public int width, height;
    private final List<Button> children = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }
    /** The live widget list: a widget added here shows on the screen. */
    public List<Button> children() { return children; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft; this.width = width; this.height = height;
        rebuildWidgets();
    }

    protected void init() {}
    protected void rebuildWidgets() { children.clear(); init(); }
    protected <T extends Button> T addRenderableWidget(T widget) { children.add(widget); return widget; }
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    public void onClose() { minecraft.setScreenAndShow(null); }
}
