/* Stand-in for Minecraft's MouseButtonEvent: where a click landed and whether shift was held. */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, boolean hasShiftDown) {
}
