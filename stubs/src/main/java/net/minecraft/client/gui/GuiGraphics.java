// Stand-in for the game's GuiGraphics: keeps each line of text a screen draws, so the stand-in game can print it.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    public final List<String> lines = new ArrayList<>();

    public void drawString(Font font, String text, int x, int y, int color) { lines.add(text); }
}
