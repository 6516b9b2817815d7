/*
 * Entry class that registers the mod with the loader under its lowram id.
 */
package dev.lowram;

import net.neoforged.fml.common.Mod;

@Mod(LowRam.MOD_ID)
public final class LowRam {
    public static final String MOD_ID = "lowram";

    public LowRam() {
    }
}
