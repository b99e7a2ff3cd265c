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
 * The HUD — balance, hearts on a lifesteal world, the land the player stands
 * in, and the story region and siege. Everything in it is a fact the server sent;
 * this element reads {@link ClientState} and nothing else.
 */
final class StatusHud implements HudElement {
    /** With JourneyMap present, lines are drawn on the left edge. */
    private static final boolean LEFT = FabricLoader.getInstance().isModLoaded("journeymap");

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker delta) {
        Payloads.HudUpdate s = ClientState.hud;
        Minecraft mc = Minecraft.getInstance();
        // Draws nothing until a HudUpdate has arrived on a matching server, and nothing while the
        // debug screen is open.
        if (s == null || !ClientState.connected() || mc.getDebugOverlay().showDebugScreen()) return;
        // Lines start 4 pixels down and step 11 pixels each. A skipped line leaves no gap.
        int y = 4;
        if (!s.balance().isEmpty()) {
            Component line = Component.literal(s.balance());
            g.text(mc.font, line, x(g, mc, line), y, 0xFFFFD45E);
            y += 11;
        }
        // Hearts need both flags: lifesteal on for the world and active where the player stands.
        if (s.lifestealEnabled() && s.lifestealHere()) {
            Component line = Component.literal("❤ " + fmt(s.hearts()) + "/" + fmt(s.maxHearts()));
            g.text(mc.font, line, x(g, mc, line), y, 0xFFFF5555);
            y += 11;
        }
        Payloads.LandHud land = ClientState.landHud;
        if (land != null) {
            Component line = land.name().isEmpty()
                    ? Component.translatable("emma_smp_client.land.wild")
                    : Component.literal("⌂ " + land.name());
            g.text(mc.font, line, x(g, mc, line), y,
                    land.name().isEmpty() ? 0xFF55AA55 : 0xFF000000 | land.color());
            y += 11;
        }
        Payloads.StoryHud story = ClientState.storyHud;
        if (story != null) {
            if (!story.region().isEmpty()) {
                Component line = Component.translatable("emma_smp_client.story.hud.region",
                        story.region(), story.tier());
                // The tier is clamped to 0..5 so it always indexes TIER_COLORS; for example, tier
                // 9 uses index 5.
                g.text(mc.font, line, x(g, mc, line), y, TIER_COLORS[Math.clamp(story.tier(), 0, 5)]);
                y += 11;
            }
            if (!story.siege().isEmpty()) {
                Component line = Component.translatable("emma_smp_client.story.hud.siege",
                        story.siege(), clock(story.siegeSeconds()), story.siegeAlive());
                // The siege is the last line, so y is not advanced.
                g.text(mc.font, line, x(g, mc, line), y, 0xFFFF5555);
            }
        }
    }

    /** Text colour per story tier; out-of-range tiers are clamped. */
    static final int[] TIER_COLORS = {0xFFAAAAAA, 0xFFFFFF55, 0xFFFFD45E, 0xFFFFAA00, 0xFFFF5555, 0xFFAA0000};

    /** Formats seconds as minutes:seconds. */
    static String clock(int seconds) {
        // For example, 125 seconds becomes "2:05"; the seconds are zero-padded to two digits.
        return (seconds / 60) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
    }

    private static int x(GuiGraphicsExtractor g, Minecraft mc, Component line) {
        // On the right edge, each line ends 4 pixels from the screen edge whatever its width.
        return LEFT ? 4 : g.guiWidth() - 4 - mc.font.width(line);
    }

    /** Whole numbers without decimals, others with one decimal place. */
    static String fmt(double v) {
        // For example, 10.0 prints as "10" and 9.5 as "9.5". Locale.ROOT keeps the dot as the
        // decimal separator.
        return v == Math.rint(v) ? Integer.toString((int) v) : String.format(Locale.ROOT, "%.1f", v);
    }

}
