/*
 * Swaps the render type and model tint of avatar states using one opacity percentage that
 * CameraFade derives from the state's squared camera distance. Each hook runs at the head and
 * either sets a return value, which replaces the vanilla result, or returns without one so the
 * vanilla method runs; at 100% or more both fall through.
 */
package us.belrevan.smp.client.mixin;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import us.belrevan.smp.client.CameraFade;

/**
 * Fades avatars that are close to the camera, using the opacity
 * percentage from {@link CameraFade}. Only {@link AvatarRenderState}
 * states are affected; the check is done at runtime.
 *
 * <p>Two hook points:
 * <ul>
 *   <li>{@link #getRenderType} -- skips rendering entirely when the
 *       opacity is 0%, and otherwise below 100% swaps to a translucent
 *       render type of the same texture so the tint alpha takes
 *       effect.</li>
 *   <li>{@link #getModelTint} -- sets the model tint's alpha from the
 *       opacity percentage.</li>
 * </ul>
 */
@Mixin(LivingEntityRenderer.class)
public abstract class CameraAvatarFadeMixin<S extends LivingEntityRenderState> {

    /**
     * Shadow of the renderer's own texture lookup, so the translucent type reuses the same texture
     * the vanilla path would pick for this state.
     */
    @Shadow
    public abstract Identifier getTextureLocation(S state);

    @Inject(method = "getRenderType", at = @At("HEAD"), cancellable = true)
    private void emma$fadeCloseAvatarRenderType(
            S state, boolean bodyVisible, boolean translucent, boolean glowing,
            CallbackInfoReturnable<RenderType> cir) {
        if (!(state instanceof AvatarRenderState)) return;
        int pct = CameraFade.opacityPct(state.distanceToCameraSq);
        if (pct <= 0) {
            // Null is returned as the render type in place of a real type; every percentage of
            // zero or below lands here.
            cir.setReturnValue(null);
        } else if (pct < 100) {
            // This override ignores the bodyVisible, translucent and glowing flags, so every pct
            // from 1 to 99 gets this type whatever they say.
            cir.setReturnValue(RenderTypes.entityTranslucentCull(
                    getTextureLocation(state)));
        }
    }

    @Inject(method = "getModelTint", at = @At("HEAD"), cancellable = true)
    private void emma$tintCloseAvatarAlpha(S state, CallbackInfoReturnable<Integer> cir) {
        if (!(state instanceof AvatarRenderState)) return;
        int pct = CameraFade.opacityPct(state.distanceToCameraSq);
        if (pct < 100) {
            // Maps 0..100 onto 0..255: pct 50 gives 127.5, rounded to alpha 128; the clamp keeps
            // out-of-range percentages in byte range, and RGB stays white so only alpha changes.
            int alpha = Mth.clamp(Math.round(pct * 2.55f), 0, 255);
            cir.setReturnValue(ARGB.color(alpha, 255, 255, 255));
        }
    }
}
