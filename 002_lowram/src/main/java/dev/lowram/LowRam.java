/*
 * Client entry point whose only startup work is registering the client event handlers in
 * LowRamClientEvents.
 */
package dev.lowram;

import net.fabricmc.api.ClientModInitializer;

public final class LowRam implements ClientModInitializer {
    public static final String MOD_ID = "lowram";

    @Override
    public void onInitializeClient() { LowRamClientEvents.initialize(); }
}
