/*
 * Draws a stack of one-line readouts in a screen corner, each 11 px below the last, from data held
 * in ClientState. Nothing is drawn without hud data, when neither connected nor mirroring, or
 * while the debug screen is open. Each line is placed through x(), which aligns it to the right
 * edge, or to the left edge when LEFT is set. Optional lines are skipped when empty, so the lines
 * below move up.
 */
package us.belrevan.smp.client;

import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import us.belrevan.smp.protocol.Payloads;

/**
 * Corner overlay: balance, lifesteal hearts, current land, joined jobs, the story region you are
 * in, and the active siege. Everything shown is server state mirrored in {@link ClientState}.
 */
final class StatusHud implements HudElement {
    /** Readouts move to the left edge when JourneyMap is loaded. */
    private static final boolean LEFT = FabricLoader.getInstance().isModLoaded("journeymap");

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker delta) {
        var hud = ClientState.hud;
        var mc = Minecraft.getInstance();
        // The camera mirror keeps the overlay visible even when not connected.
        if (hud == null || (!ClientState.connected() && !CameraHudSync.isMirrorActive())) return;
        if (mc.getDebugOverlay().showDebugScreen()) return;

        int y = 4;
        if (!hud.balance().isEmpty()) {
            Component text = Component.literal(hud.balance());
            g.text(mc.font, text, x(g, mc, text), y, 0xFFFFD45E);
            y += 11;
        }
        if (hud.lifestealEnabled() && hud.lifestealHere()) {
            Component text = Component.literal("❤ " + fmt(hud.hearts()) + "/" + fmt(hud.maxHearts()));
            g.text(mc.font, text, x(g, mc, text), y, 0xFFFF5555);
            y += 11;
        }
        var land = ClientState.landHud;
        if (land != null) {
            Component text = land.name().isEmpty()
                    ? Component.translatable("emma_smp_client.land.wild")
                    : Component.literal("⌂ " + land.name());
            // The wilderness line is green; a named land uses its own RGB with alpha forced
            // opaque.
            g.text(mc.font, text, x(g, mc, text), y, land.name().isEmpty() ? 0xFF55AA55 : 0xFF000000 | land.color());
            y += 11;
        }
        // one line per joined job: name, level, and percent progress toward the next level
        for (var job : ClientState.jobList()) {
            if (!job.joined()) continue;
            // Progress is xp/xpNeeded rounded to a whole percent, e.g. 30 of 120 gives 25; a
            // non-positive need shows 0%.
            int pct = job.xpNeeded() > 0 ? (int) Math.round(100.0 * job.xp() / job.xpNeeded()) : 0;
            Component text = Component.literal(job.name() + " Lv." + job.level() + " (" + pct + "%)");
            g.text(mc.font, text, x(g, mc, text), y, 0xFF000000 | job.color());
            y += 11;
        }
        var story = ClientState.storyHud;
        if (story != null) {
            if (!story.region().isEmpty()) {
                Component text = Component.translatable("emma_smp_client.story.hud.region", story.region(), story.tier());
                // Tier is clamped to 0..5 so out-of-range tiers reuse the nearest color.
                g.text(mc.font, text, x(g, mc, text), y, TIER_COLORS[Math.clamp(story.tier(), 0, 5)]);
                y += 11;
            }
            if (!story.siege().isEmpty()) {
                // Arguments are siege name, remaining time as m:ss, and siegeAlive.
                Component text = Component.translatable("emma_smp_client.story.hud.siege",
                        story.siege(), clock(story.siegeSeconds()), story.siegeAlive());
                g.text(mc.font, text, x(g, mc, text), y, 0xFFFF5555);
            }
        }
    }

    /** Region text colors by tier. */
    static final int[] TIER_COLORS = {0xFFAAAAAA, 0xFFFFFF55, 0xFFFFD45E, 0xFFFFAA00, 0xFFFF5555, 0xFFAA0000};

    /**
     * Minutes and zero-padded seconds, e.g. 125 gives "2:05"; minutes are not split into hours.
     */
    static String clock(int seconds) {
        return (seconds / 60) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
    }

    private static int x(GuiGraphicsExtractor g, Minecraft mc, Component text) {
        // Right alignment subtracts the text width so each line ends 4 px from the edge.
        return LEFT ? 4 : g.guiWidth() - 4 - mc.font.width(text);
    }

    /**
     * Whole values drop the decimal (10.0 gives "10"); others keep one place (9.5 gives "9.5"),
     * with a dot in every locale.
     */
    static String fmt(double v) {
        return v == Math.rint(v) ? Integer.toString((int) v) : String.format(Locale.ROOT, "%.1f", v);
    }
}
