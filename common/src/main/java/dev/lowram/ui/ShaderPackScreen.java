package dev.lowram.ui;

import java.io.IOException;
import java.nio.file.Path;

import dev.lowram.shader.ShaderPackManager;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lists the shader files of the pack folder, applies the pair of the one pressed and turns the applied shader on and
 * off. Both loaders' parts open it from their Shaders button.
 */
public final class ShaderPackScreen extends Screen {
    private final Screen parent;
    /** The last apply's message or error, or a listing error; empty until then. */
    private String status = "";

    public ShaderPackScreen(Screen parent) {
        super(Component.literal("Shaders"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int left = width / 2 - 100;
        int y = 32;
        try {
            for (Path file : ShaderPackManager.listShaders()) {
                addRenderableWidget(Button.builder(Component.literal(file.getFileName().toString()), ignored -> apply(file))
                        .bounds(left, y, 200, 20)
                        .build());
                y += 24;
            }
        } catch (IOException exception) {
            status = exception.getMessage();
        }

        String state = ShaderPackManager.isEnabled() ? "Shader: ON" : "Shader: OFF";
        addRenderableWidget(Button.builder(Component.literal(state), ignored -> toggle()).bounds(left, y, 98, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), ignored -> onClose())
                .bounds(left + 102, y, 98, 20)
                .build());
    }

    private void apply(Path file) {
        try {
            // The future completes on the client thread, so the widgets are rebuilt there with the new state.
            ShaderPackManager.apply(file).whenComplete((message, error) -> {
                status = error == null ? message : error.getMessage();
                rebuildWidgets();
            });
        } catch (IOException exception) {
            status = exception.getMessage();
        }
    }

    private void toggle() {
        if (!ShaderPackManager.setEnabled(!ShaderPackManager.isEnabled())) {
            status = "Apply a shader first: there is none to turn on.";
        }
        rebuildWidgets();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        String active = ShaderPackManager.activeShader();
        graphics.drawString(font, "Folder: " + ShaderPackManager.packDirectory(), 8, height - 44, 0xFFFFFF);
        graphics.drawString(font, "Active shader: " + (active == null ? "none" : active), 8, height - 32, 0xFFFFFF);
        if (!status.isEmpty()) {
            graphics.drawString(font, status, 8, height - 20, 0xFFFFFF);
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
