/*
 * Draws a fading scorecard panel over the HUD while CameraHudSync reports an active mirror. The
 * panel lists up to five leaderboard rows, three quests and four online non-spectator players,
 * taken from ClientState and the connection. Each frame, updateVisibility re-reads the mode from a
 * shared file and moves a static alpha toward shown or hidden; in auto mode it tracks whether the
 * nearest other player has stayed still. The same layout method runs twice: once through an Ink
 * that draws nothing, to learn the panel height, then for real after the background card has been
 * filled to that height.
 */
package us.belrevan.smp.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

import us.belrevan.smp.protocol.Payloads;

/**
 * <b>EMMA SMP Scorecard</b> — idle HUD overlay.
 *
 * <p>While the remote camera mirror is active, a compact panel with the
 * leaderboard, the daily quests and the online players fades in. The mode
 * ({@code auto}, {@code on}, {@code off}) is read from the 4th field of
 * {@code emma_camera_opacity.txt}; in {@code auto} the panel shows once the
 * nearest other player has stood still for a while.</p>
 */
final class IdleScorecardHud implements HudElement {

    // ── Config ────────────────────────────────────────────────────────────────
    private static long lastCfgMs = 0;
    /**
     * Holds the lower-cased mode. Only off and on have special handling; auto or any other value
     * shows the panel based on the idle check.
     */
    private static String scorecardMode = "auto";

    // ── Activity ('auto' mode: appear only once the watched player is idle) ───
    private static double lastPx = Double.NaN, lastPz = Double.NaN;
    /**
     * Time the target was last seen moving or busy. Zero means no sample yet; the first check
     * stores the current time, so the 4.5 s delay always counts from a real sample.
     */
    private static long idleSinceMs = 0;

    // ── Animation ─────────────────────────────────────────────────────────────
    private static float fadeAlpha = 0f;

    // ── Layout constants ──────────────────────────────────────────────────────
    static final int LINE_HEIGHT   = 9;  // px per text line
    static final int BOTTOM_PAD    = 4;  // px breathing room under the last line
    static final int WRAP_STEP     = 10; // px between wrapped lines of a quest name
    static final int QUEST_MAX_LINES = 2; // quest name wraps into at most this many lines
    static final int PROGRESS_GAP  = 6;  // px between the quest name and the x/y tally
    /**
     * Used by boardState: after this long without any stored leaderboard, the section switches
     * from loading to hidden.
     */
    static final long LOADING_TIMEOUT_MS = 10_000L; // give the server this long to answer

    /**
     * Whether the scorecard panel should be visible this frame.
     *
     * <p>Reads the mode field from the config file at most every 300 ms. In
     * {@code off} mode the panel is hidden at once; otherwise the alpha fades
     * towards shown ({@code on}, or idle in {@code auto}) or hidden.</p>
     *
     * @return {@code true} if the panel should currently be rendered (alpha &gt; threshold)
     */
    private static boolean updateVisibility(Minecraft mc) {
        long now = System.currentTimeMillis();

        // Re-read config at most every 300 ms
        if (now - lastCfgMs > 300L) {
            lastCfgMs = now;
            // A missing file keeps the last mode read, and any read error is swallowed the same
            // way. lastCfgMs is already updated, so the next attempt still waits another 300 ms.
            try {
                Path f = SharedSyncDir.read("emma_camera_opacity.txt");
                if (Files.exists(f)) {
                    // The file holds comma-separated fields; with fewer than four, for example
                    // a,b,c, the mode falls back to auto.
                    String[] p = Files.readString(f).trim().split(",");
                    // Field 3 = scorecard mode.
                    scorecardMode = p.length > 3 ? p[3].trim().toLowerCase() : "auto";
                }
            } catch (Exception ignored) {}
        }

        // Off sets the alpha to zero at once instead of fading out.
        if ("off".equals(scorecardMode)) { fadeAlpha = 0f; return false; }

        boolean wantShow = "on".equals(scorecardMode) || checkPlayerIdle(mc, now);
        // Alpha moves per rendered frame, not per unit of time. Rising by 0.08 takes 13 frames
        // from 0 to 1, and falling by 0.14 takes 8 frames from 1 to 0, so the fade speed follows
        // the frame rate.
        fadeAlpha = Mth.clamp(fadeAlpha + (wantShow ? 0.08f : -0.14f), 0f, 1f);
        // Below the 0.02 cutoff nothing is drawn, so an almost invisible card is skipped.
        return fadeAlpha > 0.02f;
    }

    /** True when the nearest other player has been still and not using an item for long enough. */
    private static boolean checkPlayerIdle(Minecraft mc, long now) {
        // With no world or no local player the result is not idle, and the stored position and
        // timer are left untouched.
        if (mc.level == null || mc.player == null) return false;
        // The watched player is the nearest other non-spectator player.
        Player target = null;
        double bestDist = Double.MAX_VALUE;
        for (Player p : mc.level.players()) {
            if (p == mc.player || p.isSpectator()) continue;
            // Squared distance is enough to pick the nearest player and avoids a square root.
            double d = p.distanceToSqr(mc.player);
            if (d < bestDist) { bestDist = d; target = p; }
        }
        if (target == null) return false; // nothing to watch-> stay hidden

        // Horizontal movement since the last check.
        double dx = Double.isNaN(lastPx) ? 0 : target.getX() - lastPx;
        double dz = Double.isNaN(lastPz) ? 0 : target.getZ() - lastPz;
        lastPx = target.getX(); lastPz = target.getZ();
        // Horizontal movement of more than about 0.035 blocks between two checks (the square root
        // of 0.0012), or using an item, counts as active; vertical motion is ignored.
        boolean movingOrBusy = (dx * dx + dz * dz > 0.0012) || target.isUsingItem();

        // Active keeps the timer fresh; idle once motion has stopped long enough.
        if (movingOrBusy || idleSinceMs == 0) { idleSinceMs = now; return false; }
        // Idle after 4.5 s without activity: a player who stops at t=10000 ms makes this true from
        // t=14500, and only then does the fade-in begin.
        return now - idleSinceMs >= 4500L;
    }

    // ── Leaderboard board source state ─────────────────────────────────────────
    private static long loadingSinceMs = 0;   // when the current "loading" spell began

    // ── Render ────────────────────────────────────────────────────────────────
    /** State of the leaderboard section. */
    enum Board { HIDDEN, LOADING, EMPTY, ROWS }

    /** Online roster row: player name and latency. */
    record OnlineRow(String name, int latencyMs) {}

    /** Color-keyed text sink so layout can be measured without a GUI context. */
    interface Ink {
        /**
         * Called by layout for every line; the measuring Ink in boxHeight makes this a no-op.
         */
        void text(String s, int x, int y, int color);
        int width(String s);
    }

    /** Pre-blended ARGB tints shared by render and measure. */
    record Colors(int gold, int white, int cyan, int gray) {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();

        // Only relevant in remote camera mode (and when debug HUD is disabled)
        if (!CameraHudSync.isMirrorActive() || mc.getDebugOverlay().showDebugScreen())
            return;

        // Visibility is updated only while the mirror is active, so the alpha and idle timer pause
        // otherwise and resume from their old values.
        if (!updateVisibility(mc)) return;

        int x = 10, y = 24; // top-left corner of the panel

        // ── Data sources: snapshot server state for this frame's layout ──────
        // The board alternates every 7 s between balances (when known) and job
        // levels.
        int w = 186;
        // The board choice follows the wall clock. In 7 s windows with an odd index, for example
        // 7000–13999 ms, balances show if topBal exists; otherwise topLevels is used, and if that
        // is null, the latest leaderboard of any name.
        boolean showBal = (System.currentTimeMillis() / 7000L) % 2 == 1
                && ClientState.topBal != null;
        Payloads.Leaderboard lb = showBal ? ClientState.topBal
                : (ClientState.topLevels != null ? ClientState.topLevels
                : ClientState.leaderboard);
        // At most five entries are shown.
        List<Payloads.BoardEntry> top = lb == null ? List.of()
                : lb.entries().stream().limit(5).toList();
        // lb != null is passed as everResolved, so any stored leaderboard ends the loading state,
        // even one with no rows.
        Board board = boardState(ClientState.connected(), lb != null, !top.isEmpty(),
                System.currentTimeMillis());
        List<Payloads.QuestEntry> quests = ClientState.quests == null ? List.of()
                : ClientState.quests.quests().stream().limit(3).toList();
        // Spectators are left out, and at most four of the remaining players are listed, in the
        // order the connection returns them.
        List<OnlineRow> online = mc.getConnection() == null ? List.of()
                : mc.getConnection().getOnlinePlayers().stream()
                .filter(i -> i.getGameMode() != GameType.SPECTATOR).limit(4)
                .map(i -> new OnlineRow(i.getProfile().name(), i.getLatency())).toList();

        // Gold headings, white text, cyan markers, gray muted text
        Colors c = new Colors(ARGB.color(Math.round(fadeAlpha * 255), 255, 212, 94),
                ARGB.color(Math.round(fadeAlpha * 255), 240, 244, 255),
                ARGB.color(Math.round(fadeAlpha * 255), 85, 255, 255),
                ARGB.color(Math.round(fadeAlpha * 220), 170, 180, 195));

        // Ink bound to this frame's graphics and font; layout draws through it and boxHeight uses
        // only its width.
        Ink ink = new Ink() {
            @Override public void text(String s, int tx, int ty, int color) {
                g.text(mc.font, s, tx, ty, color);
            }
            @Override public int width(String s) { return mc.font.width(s); }
        };

        // Pass 1 measures the content height; pass 2 draws the card (fill,
        // gold top rule and outline) sized to it, then the content.
        int h = boxHeight(ink, y, w, showBal, board, top, quests, online, c);
        // Background alpha tops out at 185, so the card is never fully opaque.
        int bg = ARGB.color(Math.round(fadeAlpha * 185), 14, 18, 28);
        g.fill(x, y, x + w, y + h, bg);
        g.fill(x, y, x + w, y + 2, c.gold()); // accent rule
        g.outline(x, y, w, h,
                ARGB.color(Math.round(fadeAlpha * 110), 255, 212, 94));

        // The drawing pass must get the same arguments as boxHeight, or the text could run past
        // the filled card.
        layout(ink, x, y, w, showBal, board, top, quests, online, c);
    }

    /** Loading/empty/rows decision for the leaderboard card, with a 10 s grace. */
    static Board boardState(boolean emmaSmp, boolean everResolved,
                            boolean hasRows, long now) {
        // When not connected the section is hidden, and the loading clock is cleared so a later
        // connection starts a fresh grace period.
        if (!emmaSmp) { loadingSinceMs = 0; return Board.HIDDEN; }
        if (everResolved) { loadingSinceMs = 0; return hasRows ? Board.ROWS : Board.EMPTY; }
        // The grace period starts on the first frame with no leaderboard. If that frame is at
        // t=5000, frames up to t=14999 show the loading line, and from t=15000 the section is
        // hidden until a leaderboard arrives.
        if (loadingSinceMs == 0) loadingSinceMs = now;
        return now - loadingSinceMs >= LOADING_TIMEOUT_MS ? Board.HIDDEN : Board.LOADING;
    }

    /** Natural content height of the card, measured with the no-op ink. */
    static int boxHeight(Ink measure, int y, int w, boolean showBal, Board board,
                         List<Payloads.BoardEntry> top, List<Payloads.QuestEntry> quests,
                         List<OnlineRow> online, Colors c) {
        // Noop ink measures width but draws nothing; reuse the real layout.
        Ink measureOnly = new Ink() {
            @Override public void text(String s, int tx, int ty, int color) { }
            @Override public int width(String s) { return measure.width(s); }
        };
        int lastLineY = layout(measureOnly, 0, y, w, showBal, board, top, quests,
                online, c);
        // Height runs from y to the bottom of the last 9 px line plus the 4 px pad. With only the
        // title, last is y+6, so the card is 6+9+4=19 px tall.
        return (lastLineY + LINE_HEIGHT + BOTTOM_PAD) - y;
    }

    /**
     * Walks the panel content top-down, drawing when given a real {@link Ink}.
     *
     * @return the Y coordinate of the last content line drawn
     */
    static int layout(Ink ink, int x, int y, int w, boolean showBal, Board board,
                      List<Payloads.BoardEntry> top, List<Payloads.QuestEntry> quests,
                      List<OnlineRow> online, Colors c) {
        // Content starts 6 px below the top edge. last tracks the y of the latest line drawn,
        // while cy is where the next line would go.
        int cy = y + 6;
        int last = cy;

        // Title
        text(ink, "★ EMMA SMP SCORECARD", x + 6, cy, c.gold());
        // The title gets 4 px of extra spacing; other rows get 2.
        cy += LINE_HEIGHT + 4;

        // ── Leaderboard card ──────────────────────────────────────────────────
        if (board != Board.HIDDEN) {
            text(ink, showBal ? "💰 Richest Players" : "🏆 Top Job Levels",
                    x + 6, cy, c.gold());
            last = cy; cy += LINE_HEIGHT + 2;
            if (board == Board.ROWS) {
                for (Payloads.BoardEntry e : top) {
                    // A row whose name equals the literal checked here, ignoring case, is cyan;
                    // rank 1 is gold; all others are white.
                    int col = "EmmaAI".equalsIgnoreCase(e.name()) ? c.cyan()
                            : (e.rank() == 1 ? c.gold() : c.white());
                    text(ink, "#" + e.rank() + " " + e.name(), x + 8, cy, col);
                    right(ink, e.value(), x, w, cy, col);
                    last = cy; cy += LINE_HEIGHT + 2;
                }
            } else {
                // LOADING and EMPTY each take one gray placeholder line.
                text(ink, board == Board.LOADING ? "Loading scores..." : "No scores yet",
                        x + 10, cy, c.gray());
                last = cy; cy += LINE_HEIGHT + 2;
            }
            cy += 3;
        }

        // ── Daily quests ──────────────────────────────────────────────────────
        if (!quests.isEmpty()) {
            text(ink, "📜 Emma's Daily Quests", x + 6, cy, c.gold());
            last = cy; cy += LINE_HEIGHT + 2;
            for (Payloads.QuestEntry q : quests) {
                // Finished quests show a check mark instead of the tally, such as 3/10.
                String prog = q.done() ? "✔" : q.progress() + "/" + q.goal();
                // Keep the x/y tally at its natural width and word-wrap the name
                // into the leftover column.
                int nameW = w - 8 - 6 - ink.width(prog) - PROGRESS_GAP;
                List<String> lines = wrap(ink, q.name(), nameW, QUEST_MAX_LINES);
                // The tally is drawn on the quest's first line, before cy advances for any wrapped
                // line.
                right(ink, prog, x, w, cy, q.done() ? c.cyan() : c.gray());
                for (int i = 0; i < lines.size(); i++) {
                    // A wrapped line sits 10 px lower and is indented 4 px more than the first.
                    if (i > 0) cy += WRAP_STEP;
                    text(ink, lines.get(i), x + (i == 0 ? 8 : 12), cy, c.white());
                }
                // last points at the final wrapped line, so the measured height includes it.
                last = cy; cy += LINE_HEIGHT + 2;
            }
            cy += 3;
        }

        // ── Online roster: name and ping ──────────────────────────────────────
        if (!online.isEmpty()) {
            text(ink, "🟢 Online (" + online.size() + ")", x + 6, cy, c.gold());
            last = cy; cy += LINE_HEIGHT + 2;
            for (OnlineRow p : online) {
                String ms = p.latencyMs() + "ms";
                text(ink, "• " + p.name(), x + 8,
                        cy, "EmmaAI".equalsIgnoreCase(p.name()) ? c.cyan() : c.white());
                right(ink, ms, x, w, cy, c.gray());
                last = cy; cy += LINE_HEIGHT + 2;
            }
        }
        // Returns the top of the last line, not the bottom; boxHeight adds the line height and
        // pad.
        return last;
    }

    /**
     * Word-wraps text to at most {@code maxLines}, character-fitting any single
     * token wider than the column; a still-overflowing final line is truncated
     * with {@code …}.
     */
    static List<String> wrap(Ink ink, String s, int maxW, int maxLines) {
        // Null becomes empty, and runs of whitespace collapse to single spaces before any
        // measuring.
        String text = s == null ? "" : s.strip().replaceAll("\\s+", " ");
        var out = new ArrayList<String>();
        // Empty text, a non-positive width or a non-positive line limit yields a single unwrapped
        // line, so callers always get at least one element.
        if (text.isEmpty() || maxW <= 0 || maxLines <= 0) { out.add(text); return out; }
        String rest = text;
        while (!rest.isEmpty() && out.size() < maxLines) {
            // The whole remainder fits, so it becomes the last line and wrapping stops.
            if (ink.width(rest) <= maxW) { out.add(rest); rest = ""; break; }
            int cut = fitChars(ink, rest, maxW);
            int space = rest.lastIndexOf(' ', cut);
            // Break at a space at or before the cut point when there is one;
            // else break mid-token.
            int end = cut < rest.length() && rest.charAt(cut) == ' '
                    ? cut : (space > 0 ? space : cut);
            out.add(rest.substring(0, end).stripTrailing());
            rest = rest.substring(end).stripLeading();
        }
        // Text still left after maxLines lines is joined back onto the last line and cut to fit
        // together with the ellipsis.
        if (!rest.isEmpty()) {
            int li = out.size() - 1;
            String tail = out.get(li) + " " + rest;
            // Room for the ellipsis is reserved by narrowing the width passed to fitChars; at
            // least one char is still kept.
            int cut = fitChars(ink, tail, maxW - ink.width("…"));
            out.set(li, tail.substring(0, cut).stripTrailing() + "…");
        }
        return out;
    }

    /** Largest prefix length (&ge;1) whose pixel width fits — char-fit fallback for tokens wider than the column. */
    private static int fitChars(Ink ink, String s, int maxW) {
        int n = 1;
        while (n < s.length() && ink.width(s.substring(0, n + 1)) <= maxW) n++;
        return n;
    }

    private static void text(Ink ink, String s, int x, int y, int color) {
        // The null check lets layout run with a null Ink and draw nothing.
        if (ink != null) ink.text(s, x, y, color);
    }

    private static void right(Ink ink, String s, int x, int w, int y, int color) {
        // Right-aligns s so it ends 6 px inside the panel's right edge at x + w.
        if (ink != null) ink.text(s, x + w - 6 - ink.width(s), y, color);
    }
}
