/* Stand-in for Minecraft's LivingEntityRenderer, named by a mixin target; it renders nothing here. */
package net.minecraft.client.renderer.entity;

public abstract class LivingEntityRenderer {
}
