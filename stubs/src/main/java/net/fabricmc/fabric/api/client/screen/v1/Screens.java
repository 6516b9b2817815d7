// Stand-in for Fabric API's screen helpers.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    /** The screen's live widget list: a widget added to it shows. */
    public static List<Button> getWidgets(Screen screen) { return screen.children(); }
}
