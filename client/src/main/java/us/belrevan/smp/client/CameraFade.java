/*
 * Works out how see-through the spectated body should draw for the local spectator, and holds a
 * per-frame armour opacity for renderers. The public opacityPct checks the local player, rereads a
 * config file at most every 250 ms, then passes the values to a pure overload that returns the
 * forced, faded or opaque value. fadeTint applies a percentage to a colour's alpha. Calls to
 * beginArmour and endArmour must surround each armour draw so the value returns to 100 afterwards.
 */
package us.belrevan.smp.client;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Two independent dials for spectator-camera transparency.
 *
 * <p><b>Manual override wins.</b> When a forced opacity is written to
 * {@code emma_camera_opacity.txt}, it is used as-is. Otherwise <b>auto-fade</b>
 * makes a body you walk up to look see-through, unless disabled via the
 * {@code emma.camera.allowAutoFade} system property.
 *
 * <p>This class is display-only client state read while rendering.
 */
public final class CameraFade {
    /** Inner distance (inside this it's at the fade opacity). */
    static final double NEAR_SQ = 4.84;   // 2.2 blocks
    /** Outer distance (beyond this it's fully opaque). */
    static final double FAR_SQ = 9.61;    // 3.1 blocks

    private CameraFade() {}

    /**
     * Starts at zero so the first readConfig call always reads the file.
     */
    private static long lastCfgReadMs = 0L;
    private static int closeOpacityPct = 50;   // auto-fade resting strength
    /**
     * Any value outside 0..100, including the default -1, falls through to auto-fade in the pure
     * overload.
     */
    private static int forcedOpacityPct = -1;  // -1 = auto, else exact override (0..100)
    /** Opacity (0..100) the armour rendering should fade to this frame
     *  (set by {@link #beginArmour}, cleared by {@link #endArmour}). */
    private static int armourPct = 100;

    /**
     * Opacity to render the spectated body / backdrop at, 0..100.
     * Only applies while the local player is a spectator; otherwise fully opaque.
     *   • <b>Forced override set</b> → that exact opacity.
     *   • <b>Auto</b> → continuous lerp {@link #closeOpacityPct closeOpacityPct%}→100
     *     between {@link #NEAR_SQ} and {@link #FAR_SQ}.
     */
    public static int opacityPct(double distSq) {
        LocalPlayer p = Minecraft.getInstance().player;
        // Non-spectators, and the moment before a player exists, always draw opaque and skip the
        // config read.
        if (p == null || !p.isSpectator()) return 100;
        readConfig();
        // Any property value other than "0" leaves auto-fade on, and a missing property defaults
        // to "1".
        boolean autoFade = !"0".equals(System.getProperty("emma.camera.allowAutoFade", "1"));
        return opacityPct(distSq, closeOpacityPct, forcedOpacityPct, autoFade);
    }

    /** Pure mapping (unit-testable): override wins → else auto fade if allowed → else opaque. */
    static int opacityPct(double distSq, int closePct, int forcedPct, boolean autoFade) {
        if (forcedPct >= 0 && forcedPct <= 100) return forcedPct; // manual wins
        // With auto-fade off, distances under 1.2 still fall through, and because 1.2 is below
        // NEAR_SQ they end at closePct.
        if (!autoFade && distSq >= 1.2) return 100;               // auto-fade off: opaque unless very close
        if (distSq >= FAR_SQ) return 100;                         // beyond far range → opaque
        if (distSq <= NEAR_SQ) return closePct;                   // close → fade opacity
        // 4.77 is FAR_SQ minus NEAR_SQ, so t runs from 0 to 1 across the band; for example, distSq
        // 7.225 gives t = 0.5.
        float t = (float) ((distSq - NEAR_SQ) / 4.77);            // 4.77 = width of the fade band
        // Continuing that example with closePct 50: 50 + 0.5 × 50 = 75.
        return Math.round(closePct + t * (100f - closePct));      // lerp close→opaque
    }

    /** Scale a full-range vanilla colour (0xAARRGGBB) to the fade opacity. */
    public static int fadeTint(int argb, int pct) {
        // Alpha (0..255) is scaled by the clamped percentage using integer division, so alpha 255
        // at 50 gives 127, and RGB is kept.
        int a = (argb >>> 24) * Math.max(0, Math.min(100, pct)) / 100;
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    // ── armour rendering opacity ───────────

    /** Set the opacity armour rendering should use until {@link #endArmour()}. */
    public static void beginArmour(int pct) { armourPct = pct; }

    /** Clear after rendering so it doesn't leak onto other items. */
    public static void endArmour() { armourPct = 100; }

    /** True when the armour should render see-through. */
    public static boolean armourFading() { return armourPct < 100; }

    public static int armourPct() { return armourPct; }

    private static void readConfig() {
        long now = System.currentTimeMillis();
        if (now - lastCfgReadMs <= 250) return;
        lastCfgReadMs = now;
        try {
            Path f = SharedSyncDir.read("emma_camera_opacity.txt");
            if (Files.exists(f)) {
                // The file holds "close" or "close,forced", for example "40" or "40,80".
                String[] parts = Files.readString(f).trim().split(",");
                closeOpacityPct = Math.max(0, Math.min(100, Integer.parseInt(parts[0].trim())));
                // Forced is not clamped here, because the mapping ignores out-of-range values; on
                // a parse failure the catch keeps the earlier values.
                forcedOpacityPct = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : -1;
            }
        } catch (Exception ignored) {}
    }
}
