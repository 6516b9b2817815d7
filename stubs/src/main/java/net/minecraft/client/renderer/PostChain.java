// Stand-in for the game's loaded post effect chain: nothing is rendered, so it only names its effect.
package net.minecraft.client.renderer;

import net.minecraft.resources.Identifier;

public record PostChain(Identifier id) {}
