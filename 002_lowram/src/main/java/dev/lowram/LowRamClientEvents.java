/*
 * Hooks into client events. After a pause or title screen finishes initializing, it adds a
 * "Shaders" button that opens the shader pack screen. On every server join and every disconnect,
 * it resets the shader state.
 */
package dev.lowram;

import dev.lowram.shader.ShaderPackManager;
import dev.lowram.ui.ShaderPackScreen;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

public final class LowRamClientEvents {
    private LowRamClientEvents() {}

    public static void initialize() {
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (!(screen instanceof PauseScreen) && !(screen instanceof TitleScreen)) return;
            // This runs on each such screen init, so the pack folder and its default files exist
            // before the button's screen can list them.
            ShaderPackManager.initialize();
            int buttonWidth = 104;
            // The button is 104 by 20 and sits 8 pixels in from the screen's top-right corner; the
            // screen it was added to is passed to ShaderPackScreen.
            Button button = Button.builder(Component.literal("Shaders"), ignored -> client.setScreenAndShow(new ShaderPackScreen(screen)))
                .bounds(screen.width - buttonWidth - 8, 8, buttonWidth, 20).build();
            Screens.getWidgets(screen).add(button);
        });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> ShaderPackManager.resetForWorld());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ShaderPackManager.resetForWorld());
    }
}
