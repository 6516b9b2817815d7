/*
 * A Mixin invoker that exposes GameRenderer's setPostEffect, so other code can switch the renderer
 * to a post effect by identifier.
 */
package dev.lowram.mixin;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GameRenderer.class)
public interface GameRendererAccessor {
    @Invoker(value = "setPostEffect", remap = false)
    void lowram$setPostEffect(Identifier postEffect);
}
