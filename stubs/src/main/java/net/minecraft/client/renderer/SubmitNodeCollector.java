/* Stand-in for Minecraft's SubmitNodeCollector, which receives render submissions. */
package net.minecraft.client.renderer;

public interface SubmitNodeCollector {
}
