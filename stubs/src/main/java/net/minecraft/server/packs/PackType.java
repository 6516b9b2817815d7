// Stand-in for the game's pack types, each with the stand-in's own resource format number.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES(64);

    public final int format;

    PackType(int format) { this.format = format; }
}
