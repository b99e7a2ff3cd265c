/*
 * Cancels the held-item layer for avatar states while the local player is a spectator and a shared
 * weapon opacity is zero or below. The opacity sits in static fields shared by every layer
 * instance and is refreshed from the sync file on a 250 ms throttle inside the submit hook, so
 * reads only happen while such avatars are drawn.
 */
package us.belrevan.smp.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import us.belrevan.smp.client.SharedSyncDir;

/**
 * Hides the held items of avatars while the local player is a spectator
 * and the shared weapon opacity is 0% or less.
 *
 * <p>The opacity is the third comma-separated value of
 * emma_camera_opacity.txt in the shared sync directory (100 if missing),
 * re-read at most every 250 ms. The whole layer is cancelled rather than
 * faded.
 */
@Mixin(ItemInHandLayer.class)
public class CameraHandItemMixin<S extends ArmedEntityRenderState> {

    /**
     * Time of the last read attempt, not the last success; starting at 0 forces a read on the
     * first qualifying call.
     */
    @Unique private static long emma$lastReadMs = 0L;
    /**
     * Cached weapon opacity; the initial 100 keeps items visible until a file says otherwise.
     */
    @Unique private static int emma$weaponOpacityPct = 100;

    @Inject(method = "submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;ILnet/minecraft/client/renderer/entity/state/ArmedEntityRenderState;FF)V",
            at = @At("HEAD"), cancellable = true)
    private void emma$controlHandWeaponVisibility(
            PoseStack poseStack, SubmitNodeCollector collector, int light,
            S state, float limbAngle, float limbDistance, CallbackInfo ci) {
        if (!(state instanceof AvatarRenderState)) return;

        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !player.isSpectator()) return;

        long now = System.currentTimeMillis();
        if (now - emma$lastReadMs > 250L) {
            // Stamped before reading, so a failed or missing read also waits 250 ms before the
            // next try.
            emma$lastReadMs = now;
            try {
                Path file = SharedSyncDir.read("emma_camera_opacity.txt");
                // A missing file leaves the cached value unchanged rather than resetting it to
                // 100.
                if (Files.exists(file)) {
                    String[] parts = Files.readString(file).trim().split(",");
                    // For content "100,80,0", parts[2] is "0", which hides items; fewer than three
                    // fields give 100, and a non-numeric third field throws and keeps the old
                    // value.
                    emma$weaponOpacityPct = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 100;
                }
            } catch (Exception ignored) {}
        }

        if (emma$weaponOpacityPct <= 0) {
            ci.cancel();
        }
    }
}
