// Stand-in for the game's renderer: holds the requested post effects and the one current post effect; draws nothing.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class GameRenderer {
    private final List<Identifier> requestedPostEffects = new ArrayList<>();
    private Identifier postEffect;

    public List<Identifier> getRequestedPostEffects() { return requestedPostEffects; }
    private void setPostEffect(Identifier postEffect) { this.postEffect = postEffect; }
    public Identifier currentPostEffect() { return postEffect; }
    public void clearPostEffect() { postEffect = null; }
}
