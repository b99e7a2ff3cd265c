/* Stand-in for Minecraft's ItemInHandLayer, named by a mixin target; it renders nothing here. */
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer {
}
