/*
 * Checks the spectator camera's fade rules three ways: the pure opacity and tint math, the opacity
 * file at CameraHudSyncTest.CONFIG, and the two mixin handlers called directly by reflection with
 * hand-built render states. File-driven tests join as a spectator, write the file and sleep past
 * the re-read throttle before asserting. cleanUp deletes the file so no setting reaches the next
 * test.
 */
package us.belrevan.smp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static us.belrevan.smp.client.Game.MC;

import java.lang.reflect.Method;
import java.nio.file.Files;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import us.belrevan.smp.client.mixin.CameraAvatarFadeMixin;
import us.belrevan.smp.client.mixin.CameraHandItemMixin;

class CameraFadeTest {
    static final Identifier SKIN = Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");

    @AfterEach
    void cleanUp() throws Exception {
        Files.deleteIfExists(CameraHudSyncTest.CONFIG);
    }

    /** A spectator with this opacity file, after the 250 ms re-read throttle. */
    static void spectatorWithConfig(String config) throws Exception {
        Game.join();
        MC.player.gameMode = GameType.SPECTATOR;
        Files.writeString(CameraHudSyncTest.CONFIG, config);
        Thread.sleep(260);
    }

    @Test
    void opacityIsForcedFadedOrOpaque() {
        // A forced percent in 0..100 wins: 80 here, and 0 even with false as the last argument. -1
        // and 101 are not taken as forced, so the distance rule applies: the base 50 at NEAR_SQ,
        // 100 at FAR_SQ and 75 at 7.225. With false as the last argument, 1.0 still gives 50 but
        // 2.0 already gives 100.
        assertEquals(80, CameraFade.opacityPct(1.0, 50, 80, true));
        assertEquals(0, CameraFade.opacityPct(9.0, 50, 0, false));
        assertEquals(50, CameraFade.opacityPct(CameraFade.NEAR_SQ, 50, -1, true));
        assertEquals(75, CameraFade.opacityPct(7.225, 50, 101, true));
        assertEquals(100, CameraFade.opacityPct(CameraFade.FAR_SQ, 50, -1, true));
        assertEquals(100, CameraFade.opacityPct(2.0, 50, -1, false));
        assertEquals(50, CameraFade.opacityPct(1.0, 50, -1, false));
        // fadeTint keeps the RGB bits and replaces only the alpha: 50 percent yields 0x7F and a
        // negative percent yields 0.
        assertEquals(0x7F112233, CameraFade.fadeTint(0xFF112233, 50));
        assertEquals(0x00112233, CameraFade.fadeTint(0xFF112233, -5));
    }

    @Test
    void configFileSetsTheSpectatorsOpacity() throws Exception {
        // With "140,80" the second field forces 80 even at squared distance 20.0. A lone "40" sets
        // the close value to 40, and leaving spectator mode gives full opacity, 100.
        spectatorWithConfig("140,80");
        assertEquals(80, CameraFade.opacityPct(20.0));
        Files.writeString(CameraHudSyncTest.CONFIG, "40");
        Thread.sleep(260);
        assertEquals(40, CameraFade.opacityPct(1.0));
        MC.player.gameMode = GameType.SURVIVAL;
        assertEquals(100, CameraFade.opacityPct(1.0));
    }

    /**
     * Runs one avatar hook as the mixin would. An anonymous subclass supplies the texture, the
     * private handler is found by name and parameter types, and the cancellable callback is
     * returned for its cancel flag and return value. The render-type handler's three booleans are
     * passed as true, false, false.
     */
    static CallbackInfoReturnable<?> callAvatarHook(String hook, LivingEntityRenderState state) throws Exception {
        CameraAvatarFadeMixin<LivingEntityRenderState> mixin = new CameraAvatarFadeMixin<>() {
            @Override
            public Identifier getTextureLocation(LivingEntityRenderState s) {
                return SKIN;
            }
        };
        CallbackInfoReturnable<?> cir = new CallbackInfoReturnable<>(hook, true);
        Method m = hook.equals("getRenderType")
                ? CameraAvatarFadeMixin.class.getDeclaredMethod("emma$fadeCloseAvatarRenderType", LivingEntityRenderState.class,
                        boolean.class, boolean.class, boolean.class, CallbackInfoReturnable.class)
                : CameraAvatarFadeMixin.class.getDeclaredMethod("emma$tintCloseAvatarAlpha", LivingEntityRenderState.class,
                        CallbackInfoReturnable.class);
        m.setAccessible(true);
        if (m.getParameterCount() == 5) m.invoke(mixin, state, true, false, false, cir);
        else m.invoke(mixin, state, cir);
        return cir;
    }

    static AvatarRenderState avatarAt(double distanceSq) {
        AvatarRenderState state = new AvatarRenderState();
        state.distanceToCameraSq = distanceSq;
        return state;
    }

    @Test
    void avatarMixinFadesCloseAvatarsOnly() throws Exception {
        // With "50", a close avatar gets a translucent culled render type on its skin and a tint
        // with alpha 0x80. A far avatar and a plain living state are left alone, as their
        // uncancelled callbacks show.
        spectatorWithConfig("50");
        CallbackInfoReturnable<?> type = callAvatarHook("getRenderType", avatarAt(1.0));
        assertEquals(new RenderType("entity_translucent_cull", SKIN), type.getReturnValue());
        assertEquals(0x80FFFFFF, callAvatarHook("getModelTint", avatarAt(1.0)).getReturnValue());
        assertFalse(callAvatarHook("getRenderType", avatarAt(20.0)).isCancelled());
        assertFalse(callAvatarHook("getModelTint", new LivingEntityRenderState()).isCancelled());

        // A forced second field of 0 hides even a far avatar: the render-type call is cancelled
        // with a null result.
        Files.writeString(CameraHudSyncTest.CONFIG, "50,0");
        Thread.sleep(260);
        CallbackInfoReturnable<?> hidden = callAvatarHook("getRenderType", avatarAt(20.0));
        assertTrue(hidden.isCancelled());
        assertNull(hidden.getReturnValue());
    }

    /**
     * Calls the hand-item handler with a fresh pose stack, no collector and zero angles; a
     * cancelled callback means the held items are skipped.
     */
    static boolean handItemsHidden(ArmedEntityRenderState state) throws Exception {
        Method m = CameraHandItemMixin.class.getDeclaredMethod("emma$controlHandWeaponVisibility", PoseStack.class,
                SubmitNodeCollector.class, int.class, ArmedEntityRenderState.class, float.class, float.class, CallbackInfo.class);
        m.setAccessible(true);
        CallbackInfo ci = new CallbackInfo("submit", true);
        m.invoke(new CameraHandItemMixin<>(), new PoseStack(), null, 0xF000F0, state, 0f, 0f, ci);
        return ci.isCancelled();
    }

    @Test
    void handItemMixinHidesItemsAtZeroWeaponOpacity() throws Exception {
        // A third field of 0 hides items only for a spectator's avatar state: a plain armed entity
        // and a survival player keep them, and dropping the field shows them again.
        spectatorWithConfig("100,-1,0");
        assertTrue(handItemsHidden(new AvatarRenderState()));
        assertFalse(handItemsHidden(new ArmedEntityRenderState()));
        MC.player.gameMode = GameType.SURVIVAL;
        assertFalse(handItemsHidden(new AvatarRenderState()));

        MC.player.gameMode = GameType.SPECTATOR;
        Files.writeString(CameraHudSyncTest.CONFIG, "100,-1");
        Thread.sleep(260);
        assertFalse(handItemsHidden(new AvatarRenderState()), "no third field shows the items");
    }
}
