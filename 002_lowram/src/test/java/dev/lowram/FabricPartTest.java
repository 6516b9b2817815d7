package dev.lowram;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The Fabric part's jobs, through the stand-in Fabric launcher; its effect is on while it is the renderer's current one. */
class FabricPartTest extends ShaderJobsTest {
    @Override String launcher() { return "net.fabricmc.loader.FabricLauncher"; }
    @Override String effectOn() { return "post effects requested [], current lowram:current"; }
    @Override String effectOff() { return "post effects requested [], current none"; }

    @Test
    void theLoaderAppliesTheAccessorAndInitializesTheMod() throws Exception {
        String output = play("");
        assertTrue(output.startsWith("[Fabric] mixin dev.lowram.mixin.GameRendererAccessor applies to net.minecraft.client.renderer.GameRenderer\n"
            + "[Fabric] initialized client entrypoint dev.lowram.LowRam\n== Title Screen"), output);
    }
}
