/* Stand-in for Minecraft's ArmedEntityRenderState: a living entity that holds items. */
package net.minecraft.client.renderer.entity.state;

public class ArmedEntityRenderState extends LivingEntityRenderState {
}
