// Stand-in for the game's font: text is printed, not measured or drawn.
package net.minecraft.client.gui;

public class Font {}
