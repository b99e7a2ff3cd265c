package us.belrevan.smp.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import us.belrevan.smp.protocol.Payloads;

/**
 * The server menu: one screen, several tabs.
 *
 * <p>Jobs show their payout, points and XP per action, quests show their
 * terms, and the other tabs show teleports, land, market, journal and the
 * story director. Every button sends an existing chat command and then asks
 * the server for fresh data.
 */
public final class MenuScreen extends Screen {

    /** Vertical pixels per row, shared by list and hit-testing. */
    private static final int ROW = 22;

    /**
     * All translation keys in this screen start with this prefix.
     */
    private static final String P = "emma_smp_client.";

    private Tab tab;
    private String selectedJob;

    /** Clickable regions of the current frame, and the scroll offsets. The
     *  offsets are only clamped at zero. */
    private final List<Hit> hits = new ArrayList<>();
    private int scroll;
    private int detailScroll;

    /** The leaderboard currently being viewed, chosen locally while the
     *  screen is open. */
    private String board = "total";

    /**
     * The tab passed here is the one opened first. Its data is asked for once init runs.
     */
    public MenuScreen(Tab tab) {
        super(Component.translatable(P + "title"));
        this.tab = tab;
    }

    @Override
    protected void init() {
        List<Tab> shown = new ArrayList<>();
        for (Tab t : Tab.values()) if (shown(t)) shown.add(t);

        int gap = 4;
        // The tab width is capped at 90. At width 1000 with eight tabs, (1000-20-28)/8 = 119 is
        // capped to 90. The total is then 748, so the first tab starts at x 126.
        int tabWidth = Math.min(90, (this.width - 20 - gap * (shown.size() - 1)) / shown.size());
        int total = tabWidth * shown.size() + gap * (shown.size() - 1);
        int x = (this.width - total) / 2;
        for (Tab t : shown) {
            Button b = Button.builder(Component.translatable(P + "tab." + t.name().toLowerCase(Locale.ROOT)),
                            btn -> switchTab(t))
                    .bounds(x, 8, tabWidth, 20).build();
            // The current tab's button is disabled, which marks it as selected.
            b.active = t != tab;
            this.addRenderableWidget(b);
            x += tabWidth + gap;
        }
        refresh();
        // The director tab stays hidden until its snapshot exists, so the snapshot is asked for
        // here. When it arrives, tabsChanged rebuilds the bar with the tab included.
        if (ClientState.has("story") && ClientState.director == null) {
            EmmaClient.request("story_director", "");
        }
    }

    /** Only tabs for features the server has reported are shown. */
    private static boolean shown(Tab t) {
        return switch (t) {
            case LAND -> ClientState.has("claims");
            case MARKET -> ClientState.has("market");
            case JOURNAL -> ClientState.has("story");
            case DIRECTOR -> ClientState.has("story") && ClientState.director != null;
            default -> true;
        };
    }

    /** Rebuild the tab bar when the set of available tabs changes. */
    void tabsChanged() {
        rebuildWidgets();
    }

    private void switchTab(Tab t) {
        tab = t;
        scroll = 0;
        // Rebuilding the widgets runs init again. That disables the new tab's button and calls
        // refresh, so switching tabs always asks for fresh data. The detail scroll is left as it
        // was.
        rebuildWidgets();
    }

    private void refresh() {
        switch (tab) {
            case JOBS -> {
                EmmaClient.request("jobs", "");
                if (selectedJob != null) EmmaClient.request("job_detail", selectedJob);
            }
            case QUESTS -> EmmaClient.request("quests", "");
            // The combined board is asked for with an empty argument, and every other board by its
            // id.
            case TOP -> EmmaClient.request("top", board.equals("total") ? "" : board);
            case TELEPORTS -> EmmaClient.request("teleports", "");
            case LAND -> EmmaClient.request("land", "");
            case JOURNAL -> EmmaClient.request("story", "");
            case DIRECTOR -> EmmaClient.request("story_director", "");
            default -> {}
        }
    }

    // The menu does not pause the game.
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractRenderState(g, mx, my, pt);
        // Hits are rebuilt from scratch on every frame, so a click only ever acts on what was
        // drawn last. The layout methods below must add a hit for each clickable thing they draw.
        hits.clear();

        int left = Math.max(10, this.width / 2 - 200);
        int right = Math.min(this.width - 10, this.width / 2 + 200);

        switch (tab) {
            case JOBS -> jobs(g, left, right, mx, my);
            case QUESTS -> quests(g, left, right);
            case TOP -> top(g, left, right, mx, my);
            case TELEPORTS -> teleports(g, left, right, mx, my);
            case LAND -> land(g, left, right, mx, my);
            case MARKET -> market(g, left, right, mx, my);
            case JOURNAL -> journal(g, left, right);
            case DIRECTOR -> director(g, left, right, mx, my);
        }
    }

    // ---- Jobs tab -------------------------------------------------------

    private static ItemStack icon(String id) {
        Identifier rl = Identifier.tryParse(id);
        // Ids that fail to parse fall back to paper. So do unknown ids, which the item registry
        // resolves to air.
        Item item = rl == null ? Items.PAPER : BuiltInRegistries.ITEM.getValue(rl);
        return new ItemStack(item == Items.AIR ? Items.PAPER : item);
    }

    private void jobs(GuiGraphicsExtractor g, int left, int right, int mx, int my) {
        Payloads.JobsSnapshot snap = ClientState.jobs;
        if (snap == null) {
            g.centeredText(font, Component.translatable(P + "jobs.loading"), this.width / 2, 60, 0xFFAAAAAA);
            return;
        }

        g.text(font,
                Component.translatable(P + "jobs.header", snap.joinedCount(), snap.maxJobs(), fmt(snap.points())),
                left, contentTop(), 0xFFFFFFFF);

        int listRight = (left + right) / 2 - 4;
        int y = contentTop() + 14 - scroll;
        for (Payloads.JobEntry j : snap.jobs()) {
            // Rows are drawn only between the header and 22 pixels above the bottom edge. Rows
            // outside that band get no hit region either.
            if (y > contentTop() && y < this.height - 22) {
                boolean sel = j.id().equals(selectedJob);
                g.fill(left, y, listRight, y + ROW - 2, sel ? 0x80405080 : 0x60000000);
                g.item(icon(j.icon()), left + 2, y + 2);

                // The colour is forced to full alpha, so a job colour sent without an alpha byte
                // still shows.
                int color = 0xFF000000 | j.color();
                g.text(font, Component.literal(j.name()), left + 22, y + 2, color);
                if (j.joined()) {
                    g.text(font, Component.translatable(P + "jobs.level", j.level(), j.maxLevel())
                                    .append(" " + j.title()),
                            left + 22, y + 11, 0xFFCCCCCC);
                    // XP bar toward the next level.
                    bar(g, listRight - 60, y + 13, 56,
                            j.xpNeeded() <= 0 ? 0.0 : j.xp() / j.xpNeeded(), 0xFF55FF55);
                }

                String id = j.id();
                // The row region stops 50 pixels short of the list edge, leaving most of the
                // join/leave button to its own region.
                hits.add(new Hit(left, y, listRight - 50, y + ROW - 2, () -> {
                    selectedJob = id;
                    detailScroll = 0;
                    EmmaClient.request("job_detail", id);
                }, null));

                Component label = Component.translatable(P + (j.joined() ? "jobs.leave" : "jobs.join"));
                button(g, listRight - font.width(label) - 12, y + 1, label, mx, my,
                        () -> {
                            // Leaving adds "confirm" so that the command takes effect straight
                            // from the menu. Joining needs no such argument.
                            EmmaClient.command(j.joined() ? "jobs leave " + id + " confirm" : "jobs join " + id);
                            EmmaClient.request("jobs", "");
                        }, null);
            }
            y += ROW;
        }

        // Detail pane: payout, points and XP per action of the selected job.
        int dx = listRight + 8;
        g.fill(dx, contentTop() + 12, right, this.height - 10, 0x60000000);
        Payloads.JobDetail det = selectedJob == null ? null : ClientState.details.get(selectedJob);
        if (det == null) {
            g.textWithWordWrap(font, Component.translatable(P + "jobs.select"), dx + 4, contentTop() + 16,
                    right - dx - 8, 0xFFAAAAAA);
            return;
        }

        int dy = contentTop() + 16 - detailScroll;
        String sym = snap.currencySymbol();
        for (Payloads.ActionLine l : det.lines()) {
            // Detail lines are drawn only inside the pane, but each still moves the next one down
            // 20 pixels.
            if (dy > contentTop() + 10 && dy < this.height - 20) {
                String target = l.target().replace("minecraft:", "");
                g.text(font, Component.literal(l.action() + " " + target), dx + 4, dy, 0xFFDDDDDD);
                g.text(font, Component.literal(sym + fmt(l.income()) + "  " + fmt(l.points()) + "p  "
                                + fmt(l.xp()) + "xp"),
                        dx + 4, dy + 9, 0xFFFFD45E);
            }
            dy += 20;
        }
    }

    // ---- Quests tab -----------------------------------------------------

    private void quests(GuiGraphicsExtractor g, int left, int right) {
        Payloads.QuestsSnapshot q = ClientState.quests;
        if (q == null) return;
        g.text(font,
                Component.translatable(P + "quests.reset", duration(q.resetsInSeconds())),
                left, contentTop(), 0xFFAAAAAA);
        if (q.quests().isEmpty()) {
            g.text(font, Component.translatable(P + "quests.none"), left, contentTop() + 16, 0xFFFFFFFF);
            return;
        }
        int y = contentTop() + 14 - scroll;
        for (Payloads.QuestEntry e : q.quests()) {
            g.fill(left, y, right, y + ROW + 6, 0x60000000);
            g.text(font, Component.literal(e.name()), left + 4, y + 3, e.done() ? 0xFF55FF55 : 0xFFFFFFFF);
            g.text(font, Component.literal(e.jobId() + " · " + e.progress() + "/" + e.goal()
                            + " · " + e.reward()),
                    left + 4, y + 14, 0xFFAAAAAA);
            bar(g, right - 84, y + 6, 80, e.goal() == 0 ? 0.0 : (double) e.progress() / e.goal(),
                    e.done() ? 0xFF55FF55 : 0xFFFFD45E);
            if (!e.done()) {
                String cmd = "jobs quests skip " + e.jobId() + " " + e.questId();
                button(g, right - 84, y + 13, Component.translatable(P + "quests.skip"), -1, -1,
                        () -> {
                            EmmaClient.command(cmd);
                            EmmaClient.request("quests", "");
                        }, null);
            }
            y += ROW + 10;
        }
    }

    // ---- Race leaderboards ----------------------------------------------

    private void top(GuiGraphicsExtractor g, int left, int right, int mx, int my) {
        // A wrapped row of board buttons, one per job among others, so this
        // wraps rather than scrolls sideways.
        int x = left;
        int y = contentTop();
        List<String[]> boards = new ArrayList<>();
        boards.add(new String[]{"total", Component.translatable(P + "top.total").getString()});
        if (ClientState.has("economy")) boards.add(new String[]{"baltop", Component.translatable(P + "top.money").getString()});
        for (Payloads.JobEntry j : ClientState.jobList()) {
            boards.add(new String[]{j.id(), j.name()});
        }
        if (ClientState.has("claims")) {
            for (String b : new String[]{"land", "members", "wins", "defenses", "conquests"}) {
                boards.add(new String[]{"guild:" + b, Component.translatable(P + "top.guild." + b).getString()});
            }
        }
        for (String[] b : boards) {
            Component label = Component.literal(b[1]);
            int w = font.width(label) + 8;
            if (x + w > right) {
                x = left;
                y += 16;
            }
            String id = b[0];
            button(g, x, y, label, mx, my, () -> {
                board = id;
                EmmaClient.request("top", id.equals("total") ? "" : id);
            }, null);
            x += w + 3;
        }

        Payloads.Leaderboard lb = ClientState.leaderboard;
        if (lb == null) return;
        y += 22;
        g.text(font, Component.literal(lb.title()), left, y, 0xFFFFD45E);
        y += 12;
        for (Payloads.BoardEntry e : lb.entries()) {
            // Rows alternate shade by rank parity, and ranks 1 to 3 are drawn in gold.
            g.fill(left, y, right, y + 12, e.rank() % 2 == 0 ? 0x40000000 : 0x60000000);
            g.text(font, Component.literal("#" + e.rank() + "  " + e.name()),
                    left + 4, y + 2, e.rank() <= 3 ? 0xFFFFD45E : 0xFFFFFFFF);
            g.text(font, Component.literal(e.value()),
                    right - 4 - font.width(e.value()), y + 2, 0xFF55FF55);
            y += 13;
        }
    }

    // ---- Teleports tab --------------------------------------------------

    private void teleports(GuiGraphicsExtractor g, int left, int right, int mx, int my) {
        Payloads.TeleportSnapshot t = ClientState.teleports;
        if (t == null) return;
        int col = (right - left) / 2;
        // The set-home button names the new home after the current count plus one, so with two
        // homes it sends "sethome home3".
        int y = contentTop();

        // Action row.
        button(g, left, y, Component.translatable(P + "tp.sethome"), mx, my,
                () -> { EmmaClient.command("sethome home" + (t.homes().size() + 1)); EmmaClient.request("teleports", ""); }, null);
        button(g, left + 90, y, Component.translatable(P + "tp.spawn"), mx, my,
                () -> { EmmaClient.command("spawn"); this.onClose(); }, null);
        button(g, left + 140, y, Component.translatable(P + "tp.back"), mx, my,
                () -> { EmmaClient.command("back"); this.onClose(); }, null);
        y += 20;

        // Integer.MAX_VALUE is shown as an infinity sign rather than as the number.
        String limit = t.homeLimit() == Integer.MAX_VALUE ? "∞" : String.valueOf(t.homeLimit());
        g.text(font, Component.translatable(P + "tp.homes", t.homes().size(), limit), left, y, 0xFFFFD45E);
        g.text(font, Component.translatable(P + "tp.warps"), left + col, y, 0xFF55FFFF);
        int hy = y + 12;
        int wy = y + 12;
        for (Payloads.Location l : t.homes()) {
            listEntry(g, left, hy, col - 6, l, mx, my, "home " + l.name());
            hy += 14;
        }
        for (Payloads.Location l : t.warps()) {
            listEntry(g, left + col, wy, col - 6, l, mx, my, "warp " + l.name());
            wy += 14;
        }
        // The section below starts under whichever of the home and warp columns is longer.
        y = Math.max(hy, wy) + 8;

        // Pending teleport requests, each with accept and deny.
        if (!t.requests().isEmpty()) {
            g.text(font, Component.translatable(P + "tp.requests"), left, y, 0xFF55FF55);
            y += 12;
            for (Payloads.TpaRequest r : t.requests()) {
                g.text(font, Component.literal(r.from() + (r.here() ? " → you go" : " → comes here")
                                + " (" + r.secondsLeft() + "s)"), left, y + 3, 0xFFFFFFFF);
                button(g, right - 100, y, Component.translatable(P + "tp.accept"), mx, my,
                        () -> { EmmaClient.command("tpaccept " + r.from()); this.onClose(); }, null);
                button(g, right - 45, y, Component.translatable(P + "tp.deny"), mx, my,
                        () -> { EmmaClient.command("tpdeny " + r.from()); EmmaClient.request("teleports", ""); }, null);
                y += 16;
            }
        }

        g.text(font, Component.translatable(P + "tp.players"), left, y + 4, 0xFFAAAAAA);
        int x = left;
        y += 16;
        for (String name : t.onlinePlayers()) {
            Component label = Component.literal(name);
            int w = font.width(label) + 8;
            if (x + w > right) {
                x = left;
                y += 16;
            }
            // A plain click sends tpa and a shift-click sends tpahere. Both close the menu.
            button(g, x, y, label, mx, my,
                    () -> { EmmaClient.command("tpa " + name); this.onClose(); },
                    () -> { EmmaClient.command("tpahere " + name); this.onClose(); });
            x += w + 3;
        }
    }

    private void listEntry(GuiGraphicsExtractor g, int x, int y, int w, Payloads.Location l,
            int mx, int my, String cmd) {
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + 13;
        g.fill(x, y, x + w, y + 13, hover ? 0x80405080 : 0x60000000);
        g.text(font, Component.literal(l.name()), x + 3, y + 2, 0xFFFFFFFF);
        String where = l.dimension().replace("minecraft:", "") + " " + l.x() + " " + l.y() + " " + l.z();
        g.text(font, Component.literal(where), x + w - 3 - font.width(where), y + 2, 0xFF888888);
        hits.add(new Hit(x, y, x + w, y + 13, () -> { EmmaClient.command(cmd); this.onClose(); }, null));
    }

    // ---- Land tab -------------------------------------------------------

    /** Relation colours, index-aligned with the {@code land.rel.N} legend keys. */
    private static final int[] REL = {0xFFFFAA00, 0xFF55FF55, 0xFF55FFFF, 0xFFFF5555, 0xFFFF55FF};

    private void land(GuiGraphicsExtractor g, int left, int right, int mx, int my) {
        Payloads.LandSnapshot l = ClientState.land;
        if (l == null) {
            g.centeredText(font, Component.translatable(P + "jobs.loading"), this.width / 2, 60, 0xFFAAAAAA);
            return;
        }

        // The map starts at the left edge. Cell size follows the radius so a
        // wide view stays inside the panel instead of running off the bottom.
        int size = 2 * l.radius() + 1;
        // This cell size is clamped to 6..12 pixels. With a height of 300 and radius 4,
        // (300-36-30)/9 = 26, which clamps to 12. A radius large enough to push it under 6 lets
        // the map run past the bottom.
        int cell = Math.max(6, Math.min(12, (this.height - contentTop() - 30) / size));
        int mapX = left;
        int mapY = contentTop() + 12;

        g.text(font, Component.translatable(P + "land.map", l.centerX(), l.centerZ()),
                mapX, contentTop(), 0xFFAAAAAA);

        String hover = null;
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                // The cells list is row-major over a square of side 2*radius+1. With radius 4 that
                // is 9 by 9, and the cell in row 2, column 3 is at index 21.
                int v = l.cells().get(row * size + col);
                int x0 = mapX + col * cell;
                int y0 = mapY + row * cell;
                // A cell value of 0 means wilderness. Any other value v refers to guild v-1, so a
                // value of 3 is guilds().get(2).
                Payloads.LandGuild gd = v == 0 ? null : l.guilds().get(v - 1);
                int fill = gd == null ? 0xFF2A3A2A : 0xFF000000 | gd.color();
                // The colour fill is one pixel short on each side, which leaves a grid line
                // between cells.
                g.fill(x0, y0, x0 + cell - 1, y0 + cell - 1, fill);
                // Relation reads at a glance as a ring even when the two
                // guilds are the same rendered colour.
                if (gd != null) g.outline(x0, y0, cell - 1, cell - 1, REL[Math.min(4, gd.relation())]);
                // The centre cell is where you stand.
                int cx = l.centerX() + col - l.radius();
                // The world chunk is offset from the centre by (col - radius, row - radius). It
                // equals the centre only when both col and row equal the radius.
                int cz = l.centerZ() + row - l.radius();
                if (cx == l.centerX() && cz == l.centerZ()) {
                    g.fill(x0 + cell / 2 - 2, y0 + cell / 2 - 2, x0 + cell / 2 + 1, y0 + cell / 2 + 1, 0xFFFFFFFF);
                }

                boolean in = mx >= x0 && mx < x0 + cell && my >= y0 && my < y0 + cell;
                if (in) {
                    hover = (gd == null ? Component.translatable(P + "land.wild").getString()
                            : gd.name() + (gd.tag().isEmpty() ? "" : " [" + gd.tag() + "]")) + "  (" + cx + ", " + cz + ")";
                }
                final Payloads.LandGuild cg = gd;
                final int cxf = cx;
                final int czf = cz;
                // Relation 1 is taken to be your own guild, so the shift-click release is only
                // offered there. Claiming is only offered on wilderness cells.
                final boolean own = gd != null && gd.relation() == 1;
                // Click to claim what is free, shift-click to release your own.
                hits.add(new Hit(x0, y0, x0 + cell, y0 + cell, () -> {
                    if (cg == null) {
                        EmmaClient.command("claim at " + cxf + " " + czf);
                        EmmaClient.request("land", "");
                    }
                }, () -> {
                    if (own) {
                        EmmaClient.command("unclaim at " + cxf + " " + czf);
                        EmmaClient.request("land", "");
                    }
                }));
            }
        }
        int mapRight = mapX + size * cell;
        if (hover != null) {
            g.text(font, Component.literal(hover), mapX, mapY + size * cell + 4, 0xFFFFFFFF);
        } else {
            g.text(font, Component.translatable(P + "land.help"), mapX, mapY + size * cell + 4, 0xFF888888);
        }

        // Right column: your guild, its money, and the buttons that change it.
        int px = mapRight + 10;
        int py = mapY;
        // The map alone is drawn when fewer than 80 pixels would be left to its right.
        if (px > right - 80) return; // panel too narrow for both; the map wins
        if (l.guild().isEmpty()) {
            g.textWithWordWrap(font, Component.translatable(P + "land.none"), px, py, right - px, 0xFFAAAAAA);
            py += 40;
        } else {
            g.text(font, Component.literal(l.guild()), px, py, 0xFFFFD45E);
            py += 12;
            g.text(font, Component.translatable(P + "land.rank", l.rank()), px, py, 0xFFCCCCCC);
            py += 11;
            String max = l.maxChunks() == Integer.MAX_VALUE ? "∞" : String.valueOf(l.maxChunks());
            g.text(font, Component.translatable(P + "land.chunks", l.chunks(), max), px, py, 0xFFCCCCCC);
            py += 11;
            if (!l.bank().isEmpty()) {
                g.text(font, Component.translatable(P + "land.bank", l.bank()), px, py, 0xFFCCCCCC);
                py += 11;
            }
            if (!l.war().isEmpty()) {
                py += 2;
                py += font.wordWrapHeight(Component.literal(l.war()), right - px) + 2;
                // py has already moved past the wrapped war text. Drawing starts at the height it
                // had before that step.
                g.textWithWordWrap(font, Component.literal(l.war()), px, py - font.wordWrapHeight(Component.literal(l.war()), right - px) - 2,
                        right - px, 0xFFFF5555);
            }
            py += 6;
        }

        // Each button runs the matching chat command.
        button(g, px, py, Component.translatable(P + "land.guild_menu"), mx, my,
                () -> { this.onClose(); EmmaClient.command("guild"); }, null);
        py += 18;
        button(g, px, py, Component.translatable(P + "land.claim_here"), mx, my,
                () -> { EmmaClient.command("claim"); EmmaClient.request("land", ""); }, null);
        py += 18;
        if (!l.guild().isEmpty()) {
            button(g, px, py, Component.translatable(P + "land.home"), mx, my,
                    () -> { this.onClose(); EmmaClient.command("guild home"); }, null);
            py += 18;
        }
        button(g, px, py, Component.translatable(P + "land.refresh"), mx, my,
                () -> EmmaClient.request("land", ""), null);
        py += 22;

        // Legend: relation isn't obvious from colour alone.
        int colW = (right - px) / 2;
        // The legend has two columns, five rows of ten pixels, and stops at the bottom edge.
        for (int i = 0; i < REL.length; i++) {
            int lx = px + (i % 2) * colW;
            int ly = py + (i / 2) * 10;
            if (ly + 9 > this.height) break;
            g.fill(lx, ly + 1, lx + 7, ly + 8, REL[i]);
            g.text(font, Component.translatable(P + "land.rel." + i), lx + 11, ly, 0xFFAAAAAA);
        }
    }

    // ---- Market tab -----------------------------------------------------

    private void market(GuiGraphicsExtractor g, int left, int right, int mx, int my) {
        // Points at the existing shop, sell and auction commands.
        int y = contentTop() + 4;
        g.textWithWordWrap(font, Component.translatable(P + "market.intro"), left, y, right - left, 0xFFAAAAAA);
        y += 30;
        String[][] entries = {{"shop", "shop"}, {"sell", "sell"}, {"ah", "ah"}, {"ah_collect", "ah collect"}};
        for (String[] e : entries) {
            button(g, left, y, Component.translatable(P + "market." + e[0]), mx, my,
                    () -> { this.onClose(); EmmaClient.command(e[1]); }, null);
            g.text(font, Component.translatable(P + "market." + e[0] + ".desc"), left + 110, y + 3, 0xFF888888);
            y += 20;
        }
        y += 6;
        g.textWithWordWrap(font, Component.translatable(P + "market.ah_sell"), left, y, right - left, 0xFFCCCCCC);
    }

    // ---- Story ----------------------------------------------------------

    private void journal(GuiGraphicsExtractor g, int left, int right) {
        Payloads.StoryJournal j = ClientState.journal;
        if (j == null) {
            g.centeredText(font, Component.translatable(P + "jobs.loading"), this.width / 2, 60, 0xFFAAAAAA);
            return;
        }
        int w = right - left;
        int top = contentTop();
        int y = top - scroll;

        // The header is drawn only while it is not scrolled above the content top.
        if (y >= top) {
            g.text(font, Component.translatable(P + "story.tier", j.tier()), left, y,
                    StatusHud.TIER_COLORS[Math.clamp(j.tier(), 0, 5)]);
        }
        if (!j.region().isEmpty() && y >= top) {
            Component here = Component.translatable(P + "story.here", j.region(), j.regionTier());
            g.text(font, here, right - font.width(here), y,
                    StatusHud.TIER_COLORS[Math.clamp(j.regionTier(), 0, 5)]);
        }
        y += 14;

        // Story so far: each arc's title and description.
        for (Payloads.StoryArc a : j.arcs()) {
            Component text = Component.literal(a.description());
            if (y >= top) {
                g.text(font, Component.literal(a.title()), left, y, 0xFFFFD45E);
                g.textWithWordWrap(font, text, left + 6, y + 11, w - 6, 0xFFAAAAAA);
            }
            y += 11 + font.wordWrapHeight(text, w - 6) + 6;
        }

        if (j.entries().isEmpty()) {
            g.textWithWordWrap(font, Component.translatable(P + "story.empty"), left,
                    y + 4, w, 0xFF888888);
            return;
        }

        for (Payloads.JournalEntry e : j.entries()) {
            Component text = Component.literal(e.text());
            int h = font.wordWrapHeight(text, w - 8) + 16;
            // Entries are drawn only when their top is on screen. Their height is always added so
            // the entries below keep their place.
            if (y >= top && y < this.height) {
                g.fill(left, y, right, y + h, 0x60000000);
                String head = e.title().isEmpty() ? e.arc() : e.title();
                g.text(font, Component.literal(head), left + 4, y + 3, 0xFFFFFFFF);
                // Entries under a minute old show "just now" instead of an age. duration alone
                // would show "0m" for them.
                Component age = e.secondsAgo() < 60
                        ? Component.translatable(P + "story.just_now")
                        : Component.translatable(P + "story.ago", duration(e.secondsAgo()));
                g.text(font, age, right - 4 - font.width(age), y + 3, 0xFF888888);
                g.textWithWordWrap(font, text, left + 4, y + 14, w - 8, 0xFFCCCCCC);
            }
            y += h + 4;
        }
    }

    /**
     * The story director's panel. Buttons send the same {@code /story}
     * commands that can be typed in chat, then ask for a fresh snapshot.
     */
    private void director(GuiGraphicsExtractor g, int left, int right, int mx, int my) {
        Payloads.DirectorSnapshot d = ClientState.director;
        if (d == null) return;
        int mid = (left + right) / 2;
        int y = contentTop();

        // Budget and the escalation state.
        Component budget = d.admin()
                ? Component.translatable(P + "director.admin")
                : Component.translatable(P + "director.budget", d.budgetLeft(), d.budgetMax());
        g.text(font, budget, left, y, 0xFFFFD45E);
        y += 12;
        Component brake = !d.escalation()
                ? Component.translatable(P + "director.escalation_off")
                : d.brakeSeconds() > 0
                ? Component.translatable(P + "director.braked", duration(d.brakeSeconds()))
                : Component.translatable(P + "director.running");
        g.text(font, brake, left, y, d.brakeSeconds() > 0 ? 0xFFFFFF55 : 0xFFAAAAAA);
        y += 12;

        // Controls: brake, weather and time of day.
        int x = left;
        x = act(g, x, y, P + "director.brake", "story brake 30", mx, my) + 3;
        act(g, x, y, P + "director.release", "story brake 0", mx, my);
        y += 17;
        x = left;
        for (String w : new String[]{"clear", "rain", "thunder"}) {
            x = act(g, x, y, P + "director.weather." + w, "story weather " + w, mx, my) + 3;
        }
        y += 17;
        x = left;
        for (String t : new String[]{"day", "noon", "night", "midnight"}) {
            x = act(g, x, y, P + "director.time." + t, "story time " + t, mx, my) + 3;
        }
        y += 20;

        // Arcs, each with its clickable beats.
        g.text(font, Component.translatable(P + "director.arcs"), left, y, 0xFF55FFFF);
        y += 11;
        Component hint = Component.translatable(P + "director.arcs.hint");
        g.textWithWordWrap(font, hint, left, y, mid - 8 - left, 0xFF888888);
        y += font.wordWrapHeight(hint, mid - 8 - left) + 4;
        int listTop = y;
        // Only the arc list scrolls. The header and controls above listTop stay put, and rows
        // scrolled above listTop are skipped, not drawn over them.
        y -= scroll;
        for (Payloads.DirectorArc a : d.arcs()) {
            // Rows outside the visible band are not drawn, but y still advances. Scrolling
            // therefore moves the whole list evenly.
            if (y >= listTop && y < this.height - 14) {
                int titleRight = mid - 8;
                if (d.admin()) {
                    String cmd = "story arc " + (a.running() ? "stop " : "start ") + a.id();
                    // The start and stop buttons appear for admins only. The arc title is clipped
                    // to the space left beside the button.
                    Component label = Component.translatable(P + (a.running() ? "director.stop" : "director.start"));
                    titleRight -= font.width(label) + 12;
                    button(g, mid - 8 - font.width(label) - 8, y, label, mx, my, () -> run(cmd), null);
                }
                g.text(font, Component.literal(clip(a.title(), titleRight - left)), left, y + 3,
                        a.running() ? 0xFF55FF55 : 0xFF888888);
            }
            y += 16;
            x = left + 8;
            for (String beat : a.beats()) {
                Component label = Component.literal(beat);
                int bw = font.width(label) + 8;
                if (x + bw > mid - 8) {
                    x = left + 8;
                    y += 16;
                }
                if (y >= listTop && y < this.height - 14) {
                    // The beat command is built when the frame is drawn. The player name for
                    // shift-click is taken at the same time, and with no player it adds nothing.
                    String cmd = "story beat " + a.id() + " " + beat;
                    // Shift-click appends your own player name to the beat.
                    String me = minecraft.player == null ? "" : " " + minecraft.player.getGameProfile().name();
                    button(g, x, y, label, mx, my, () -> run(cmd), () -> run(cmd + me));
                }
                x += bw + 3;
            }
            if (!a.beats().isEmpty()) y += 18;
        }

        // Right column: threat per region.
        int rx = mid + 4;
        int ry = contentTop();
        g.text(font, Component.translatable(P + "director.regions"), rx, ry, 0xFF55FFFF);
        ry += 12;
        if (d.regions().isEmpty()) {
            g.text(font, Component.translatable(P + "director.none"), rx, ry, 0xFF888888);
            ry += 11;
        }
        for (Payloads.DirectorRegion r : d.regions()) {
            // Regions are listed only while there is room above the bottom edge, and the rest are
            // not shown.
            if (ry > this.height - 24) break;
            Component v = Component.translatable(P + "director.region",
                    r.threat(), r.tier(), r.players());
            g.text(font, Component.literal(clip(r.name(), right - rx - font.width(v) - 6)), rx, ry,
                    StatusHud.TIER_COLORS[Math.clamp(r.tier(), 0, 5)]);
            g.text(font, v, right - font.width(v), ry, 0xFFAAAAAA);
            ry += 11;
        }

        // Active sieges, with a stop button for admins.
        ry += 6;
        if (!d.sieges().isEmpty()) {
            g.text(font, Component.translatable(P + "director.sieges"), rx, ry, 0xFFFF5555);
            ry += 12;
            for (Payloads.DirectorSiege s : d.sieges()) {
                if (ry > this.height - 24) break;
                int textRight = right;
                if (d.admin()) {
                    Component label = Component.translatable(P + "director.stop");
                    textRight -= font.width(label) + 12;
                    button(g, right - font.width(label) - 8, ry, label, mx, my,
                            () -> run("story siege stop " + s.id()), null);
                }
                String line = Component.translatable(P + "director.siege",
                        s.title(), StatusHud.clock(s.secondsLeft()), s.alive()).getString();
                g.text(font, Component.literal(clip(line, textRight - rx)), rx, ry + 3, 0xFFFFFFFF);
                ry += 16;
            }
            ry += 4;
        }

        // The log, with undo per line.
        g.text(font, Component.translatable(P + "director.log"), rx, ry, 0xFF55FFFF);
        ry += 12;
        for (Payloads.DirectorLog l : d.log()) {
            if (ry > this.height - 12) break;
            Component label = Component.translatable(P + "director.undo");
            // A line that can be undone gives up room for its undo button before the text is
            // clipped.
            int room = right - rx - (l.canUndo() ? font.width(label) + 12 : 0);
            String shown = clip("#" + l.id() + " " + l.actor() + ": " + l.summary(), room);
            g.text(font, Component.literal(shown), rx, ry + 3,
                    l.undone() ? 0xFF666666 : 0xFFCCCCCC);
            if (l.canUndo()) {
                button(g, right - font.width(label) - 8, ry, label, mx, my,
                        () -> run("story undo " + l.id()), null);
            }
            ry += 15;
        }
    }

    private int act(GuiGraphicsExtractor g, int x, int y, String key, String cmd, int mx, int my) {
        Component label = Component.translatable(key);
        button(g, x, y, label, mx, my, () -> run(cmd), null);
        // This is the x just past the button, whose width is the label plus 8. Callers add their
        // own gap of 3.
        return x + font.width(label) + 8;
    }

    private String clip(String text, int width) {
        if (font.width(text) <= width) return text;
        // The ellipsis width is reserved first so the result still fits. When the width is smaller
        // than the ellipsis, the result is the ellipsis alone.
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("…"))) + "…";
    }

    private static void run(String cmd) {
        EmmaClient.command(cmd);
        EmmaClient.request("story_director", "");
    }

    // ---- Widgets --------------------------------------------------------

    private int contentTop() {
        // The tab buttons sit at y 8 and are 20 tall, so content starts below them at 36.
        return 36;
    }

    /** A labelled, clickable rectangle, drawn by hand and hit-tested through
     *  {@code hits} rather than added as a widget. */
    private void button(GuiGraphicsExtractor g, int x, int y, Component label, int mx, int my,
                         Runnable plain, Runnable shift) {
        int w = font.width(label) + 8;
        // Hover uses the same half-open 14-pixel box as the hit region, so a highlighted button is
        // exactly one that a click would hit.
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + 14;
        g.fill(x, y, x + w, y + 14, hover ? 0xFF5A5A8A : 0xFF3A3A5A);
        g.outline(x, y, w, 14, 0xFF8080C0);
        g.text(font, label, x + 4, y + 3, 0xFFFFFFFF);
        hits.add(new Hit(x, y, x + w, y + 14, plain, shift));
    }

    private void bar(GuiGraphicsExtractor g, int x, int y, int w, double fraction, int color) {
        g.fill(x, y, x + w, y + 4, 0xFF303030);
        // The fraction is clamped to 0..1, so overfull or negative progress never draws outside
        // the track.
        g.fill(x, y, x + (int) (w * Math.max(0, Math.min(1, fraction))), y + 4, color);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean first) {
        // Real widgets, such as the tab bar, get the click before the hand-drawn regions.
        if (super.mouseClicked(event, first)) return true;
        // The loop works on a copy so that an action which changes the hit list cannot disturb it.
        // The first region added that contains the point wins. In the jobs tab the row region is
        // added before its join/leave button, so it takes any overlap.
        for (Hit h : List.copyOf(hits)) {
            if (h.contains(event.x(), event.y())) {
                if (event.hasShiftDown() && h.shift() != null) h.shift().run();
                else h.plain().run();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        // On the jobs tab the right half scrolls the job detail on its own.
        if (tab == Tab.JOBS && x > this.width / 2.0) {
            // The step of 20 matches the spacing of detail lines. Scrolling up (positive sy)
            // lowers the offset, which never goes below zero.
            detailScroll = Math.max(0, detailScroll - (int) (sy * 20));
        } else {
            // One notch moves one list row. No upper limit is applied here, so the list can scroll
            // out of view.
            scroll = Math.max(0, scroll - (int) (sy * ROW));
        }
        return true;
    }

    static String fmt(double v) {
        // Whole values print without decimals, so 3.0 becomes "3" while 2.5 becomes "2.50".
        // Locale.ROOT keeps the decimal point a dot in every locale.
        if (v == Math.rint(v)) return Long.toString((long) v);
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static String duration(long s) {
        // Seconds are dropped and hours are not folded into days. For example 3725 becomes "1h
        // 2m", 59 becomes "0m" and 90000 becomes "25h 0m".
        long h = s / 3600, m = (s / 60) % 60;
        return h > 0 ? h + "h " + m + "m" : m + "m";
    }

    public enum Tab {
        JOBS, QUESTS, TOP, TELEPORTS, LAND, MARKET, JOURNAL, DIRECTOR
    }

    /** A clickable region and what clicking it does. {@code shift} is the
     *  shift-click action, or null to use {@code plain} for both. */
    private record Hit(int x0, int y0, int x1, int y1, Runnable plain, Runnable shift) {
        boolean contains(double x, double y) {
            // The box is half-open, so regions that touch share no pixel.
            return x >= x0 && x < x1 && y >= y0 && y < y1;
        }
    }
}
