/* Stand-in for Minecraft's DeltaTracker: frame timing handed to HUD layers. */
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker() { };
}
