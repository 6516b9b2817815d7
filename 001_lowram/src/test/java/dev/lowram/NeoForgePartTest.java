package dev.lowram;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The NeoForge part's jobs, through the stand-in NeoForge launcher. Its effect is on while the game's requested post
 * effects hold lowram:current exactly once.
 */
class NeoForgePartTest extends ShaderJobsTest {
    @Override
    String launcher() {
        return "net.neoforged.fml.loading.NeoForgeLauncher";
    }

    @Override
    String effectOn() {
        return "post effects requested [lowram:current], current none";
    }

    @Override
    String effectOff() {
        return "post effects requested [], current none";
    }

    @Test
    void theLoaderFindsConstructsAndRegistersTheMod() throws Exception {
        String output = play("");
        assertTrue(output.startsWith("[NeoForge] constructed mod lowram: dev.lowram.LowRam\n"
                + "[NeoForge] registered dev.lowram.LowRamClientEvents on NeoForge.EVENT_BUS\n== Title Screen"), output);
    }
}
