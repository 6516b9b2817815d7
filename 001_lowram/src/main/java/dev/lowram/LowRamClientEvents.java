/*
 * Adds a "Shaders" button to the pause and title screens that opens the shader pack screen. It
 * also clears the shader state whenever the client logs into or out of a world. All handlers run
 * on the client side only.
 */
package dev.lowram;

import dev.lowram.shader.ShaderPackManager;
import dev.lowram.ui.ShaderPackScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = LowRam.MOD_ID, value = Dist.CLIENT)
public final class LowRamClientEvents {
    private LowRamClientEvents() {
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        // Any other screen is left unchanged.
        if (!(screen instanceof PauseScreen) && !(screen instanceof TitleScreen)) {
            return;
        }

        // This runs on every init of these screens, so the shader folders exist before the shader
        // screen can list them.
        ShaderPackManager.initialize();
        int width = 104;
        // The button sits 8 pixels from the top-right corner. For example, a 427-wide screen gives
        // x = 427 - 104 - 8 = 315. The current screen is passed to the shader screen as its
        // parent.
        Button button = Button.builder(Component.literal("Shaders"),
                        ignored -> Minecraft.getInstance().setScreenAndShow(new ShaderPackScreen(screen)))
                .bounds(screen.width - width - 8, 8, width, 20)
                .build();
        event.addListener(button);
    }

    @SubscribeEvent
    public static void onPlayerLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // A shader applied in one world is not carried into the next one.
        ShaderPackManager.resetForWorld();
    }

    @SubscribeEvent
    public static void onPlayerLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ShaderPackManager.resetForWorld();
    }
}
