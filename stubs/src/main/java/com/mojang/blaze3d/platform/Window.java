// Stand-in for the game's window: only its framebuffer size, set by --width and --height.
package com.mojang.blaze3d.platform;

public record Window(int width, int height) {
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
