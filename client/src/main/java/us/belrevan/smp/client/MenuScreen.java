/*
 * Draws a tabbed, in-game menu from data mirrored in ClientState and sends commands when the
 * player clicks. Opening or switching a tab rebuilds the tab button row and calls refresh, which
 * sends the request for that tab's data. Each frame, extractRenderState clears the list of
 * clickable regions and lets the active tab's painter draw its content and register new ones.
 * mouseClicked then tests those regions in the order they were added. Actions run chat commands
 * through EmmaClient.command and usually send a new request at once so the mirror, and therefore
 * the next frame, shows the result.
 */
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
 * The in-game menu: one screen, tab-switched.
 *
 * Every view is drawn from the client's mirror ({@link ClientState}), which is requested from the server
 * when a tab opens or a panel changes. Rows are buttons that run the same chat command the player would
 * type, so the command layer stays the one source of truth.
 */
public final class MenuScreen extends Screen {

    /**
     * Tab order sets the left-to-right order of the tab buttons, and it is also the order the
     * board selector and painter switches follow.
     */
    public enum Tab {
        JOBS, QUESTS, TOP, TELEPORTS, LAND, MARKET, JOURNAL, DIRECTOR
    }

    /**
     * Height of one job row in pixels. mouseScrolled steps the main list by it, so one wheel
     * notch moves the jobs list by one row.
     */
    private static final int ROW = 22;

    /**
     * The active tab. switchTab can change it after construction, so it is not final.
     */
    private Tab tab;
    /**
     * Id of the job whose detail panel is shown, or null before a row is clicked. refresh
     * re-requests its detail whenever the Jobs tab opens.
     */
    private String selectedJob;
    /**
     * Leaderboard id sent with the "top" request. "total" is kept locally but sent as an empty
     * argument.
     */
    private String board = "total";
    /** "" = centre on the viewing player, "home" = on the guild home, otherwise a map argument. */
    private String landArg = "";
    /**
     * Vertical scroll offset in pixels for the active tab's main list. It never goes below zero,
     * and switchTab resets it to zero.
     */
    private int scroll;
    /**
     * Separate scroll offset for the Jobs detail panel, so the job list and the detail panel
     * scroll independently.
     */
    private int detailScroll;

    /**
     * A clickable rectangle registered during drawing. The right and bottom edges are exclusive,
     * and shift may be null when the region has no shift-click action.
     */
    private record Hit(int x0, int y0, int x1, int y1, Runnable plain, Runnable shift) {
        boolean contains(double x, double y) {
            return x >= x0 && x < x1 && y >= y0 && y < y1;
        }
    }

    /**
     * Rebuilt from scratch every frame, so only regions painted in the latest frame can be
     * clicked.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * The starting tab is chosen by the caller. Nothing is requested until init runs refresh.
     */
    public MenuScreen(Tab tab) {
        super(Component.translatable("hearth_smp_client.title"));
        this.tab = tab;
    }

    /**
     * Screen calls init on open, resize and rebuildWidgets, so every tab switch comes back here to
     * lay out the buttons again and request fresh data. Button width is spread evenly and capped
     * at 90. For example, width 400 with 7 buttons gives (400-20-24)/7 = 50, a total of 374 and a
     * start x of 13. With 3 buttons the raw value is 124, which the cap reduces to 90, and the row
     * is centred.
     */
    @Override
    protected void init() {
        // Only show tabs the server said exist (claims off => no Land, story off => no Journal).
        List<Tab> tabs = new ArrayList<>();
        // shown decides which tabs get buttons. The active tab is not checked against it here, so
        // a hidden tab can stay active without a button.
        for (Tab t : Tab.values()) {
            if (shown(t)) {
                tabs.add(t);
            }
        }
        // The Quest Book button counts toward the button total so it gets the same width and sits
        // at the end of the row.
        boolean book = ClientState.has("quests"); // the Quest Book button shares this row
        int buttons = tabs.size() + (book ? 1 : 0);
        int gap = 4;
        // The 20 pixels left over are the side margins.
        int w = Math.min(90, (width - 20 - (buttons - 1) * gap) / buttons);
        int total = buttons * w + (buttons - 1) * gap;
        int x = (width - total) / 2;
        for (Tab t : tabs) {
            Button b = Button.builder(Component.translatable("hearth_smp_client.tab." + t.name().toLowerCase(Locale.ROOT)),
                            btn -> switchTab(t))
                    .bounds(x, 8, w, 20)
                    .build();
            // The active tab's button is disabled as a cue, which also keeps it from re-triggering
            // switchTab.
            b.active = t != tab;
            addRenderableWidget(b);
            x += w + gap;
        }
        // Here x already points past the last tab button, so the Quest Book button follows
        // directly after it.
        if (book) {
            addRenderableWidget(Button.builder(Component.translatable("hearth_smp_client.tab.quest_book"),
                            btn -> minecraft.gui.setScreen(new QuestBookScreen(this)))
                    .bounds(x, 8, w, 20)
                    .build());
        }
        // Request data for the current tab. This runs on every layout pass, including after a
        // resize.
        refresh();
        // The Director tab only shows once its snapshot has arrived, so fetch it up front.
        if (ClientState.has("story") && ClientState.director == null) {
            // Shown only once ClientState.director is set, so the first open sends this request
            // even when another tab is active.
            EmmaClient.request("story_director", "");
        }
    }

    /**
     * Jobs, Quests, Top and Teleports are always shown. The others depend on features reported in
     * ClientState. Director needs both the story feature and a snapshot that has already arrived.
     */
    private static boolean shown(Tab t) {
        return switch (t) {
            case LAND -> ClientState.has("claims");
            case MARKET -> ClientState.has("market");
            case JOURNAL -> ClientState.has("story");
            case DIRECTOR -> ClientState.has("story") && ClientState.director != null;
            default -> true;
        };
    }

    /** Rebuild the tab row after the set of visible tabs changed. */
    void tabsChanged() {
        // Screen's rebuildWidgets clears the widgets and runs init again, which recomputes shown
        // for every tab.
        rebuildWidgets();
    }

    /**
     * Reset scroll before the rebuild so the new tab starts at its top. Only the main scroll is
     * reset; detailScroll keeps its value.
     */
    private void switchTab(Tab t) {
        tab = t;
        scroll = 0;
        rebuildWidgets();
    }

    /**
     * Sends one request per tab, with the argument that tab needs. Market has no request, so it
     * falls into the empty default branch.
     */
    private void refresh() {
        switch (tab) {
            case JOBS -> {
                EmmaClient.request("jobs", "");
                if (selectedJob != null) {
                    EmmaClient.request("job_detail", selectedJob);
                }
            }
            case QUESTS -> EmmaClient.request("quests", "");
            // The total board is requested with an empty argument, matching the board selector's
            // buttons.
            case TOP -> EmmaClient.request("top", board.equals("total") ? "" : board);
            case TELEPORTS -> EmmaClient.request("teleports", "");
            case LAND -> EmmaClient.request("land", landArg);
            case JOURNAL -> EmmaClient.request("story", "");
            case DIRECTOR -> EmmaClient.request("story_director", "");
            default -> {
            }
        }
    }

    /**
     * Returning false keeps the game running while the menu is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Draws the active tab each frame. hits must be cleared after the superclass pass and before
     * the tab painter runs, or regions from earlier frames would build up and older layouts would
     * stay clickable.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        super.extractRenderState(g, mx, my, partialTick);
        hits.clear();
        // The content column is at most 400 pixels wide, centred, with a 10 pixel margin on narrow
        // windows. For example, width 300 gives left = max(10,-50) = 10 and right = min(290,350) =
        // 290.
        int left = Math.max(10, width / 2 - 200);
        int right = Math.min(width - 10, width / 2 + 200);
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

    /**
     * Turns an item id string into a display stack. An id that fails to parse, or that resolves to
     * air, becomes paper, so a row always shows a visible icon.
     */
    private static ItemStack icon(String id) {
        Identifier i = Identifier.tryParse(id);
        Item item = i == null ? Items.PAPER : BuiltInRegistries.ITEM.getValue(i);
        return new ItemStack(item == Items.AIR ? Items.PAPER : item);
    }

    /**
     * Draws a 4 pixel high progress bar: a dark track the full width, then a filled part.
     */
    private void bar(GuiGraphicsExtractor g, int x, int y, int w, double fraction, int color) {
        g.fill(x, y, x + w, y + 4, 0xFF303030);
        // The fraction is clamped to 0..1, so overshooting or negative progress never draws
        // outside the track.
        g.fill(x, y, x + (int) (w * Math.max(0, Math.min(1, fraction))), y + 4, color);
    }

    /**
     * Draws a 14 pixel high text button sized to its label plus 4 pixels padding on each side, and
     * registers its Hit. Because the Hit is added while drawing, a button can only be clicked in a
     * frame where it was drawn.
     */
    private void button(GuiGraphicsExtractor g, int x, int y, Component label, int mx, int my, Runnable plain, Runnable shift) {
        int w = font.width(label) + 8;
        // Hover is computed from the mouse position passed in, so a caller that passes -1,-1 gets
        // a button that never shows hover.
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + 14;
        g.fill(x, y, x + w, y + 14, hover ? 0xFF5A5A8A : 0xFF3A3A5A);
        g.outline(x, y, w, 14, 0xFF8080C0);
        g.text(font, label, x + 4, y + 3, 0xFFFFFFFF);
        // Uses the same rectangle as the fill above, so the clickable area matches what is drawn.
        hits.add(new Hit(x, y, x + w, y + 14, plain, shift));
    }

    /**
     * Y coordinate where tab content starts, below the tab row at y 8 with height 20.
     */
    private int contentTop() {
        return 36;
    }

    // ---- Jobs -------------------------------------------------------------------------------------

    private void jobs(GuiGraphicsExtractor g, int left, int right, int mx, int my) {
        // Until the jobs snapshot arrives, only a loading line is shown and nothing is clickable.
        Payloads.JobsSnapshot snap = ClientState.jobs;
        if (snap == null) {
            g.centeredText(font, Component.translatable("hearth_smp_client.jobs.loading"), width / 2, 60, 0xFFAAAAAA);
            return;
        }
        g.text(font, Component.translatable("hearth_smp_client.jobs.header",
                        snap.joinedCount(), snap.maxJobs(), fmt(snap.points())),
                left, contentTop(), 0xFFFFFFFF);

        // The job list takes the left half of the column. The detail panel starts 8 pixels to the
        // right of listRight.
        int listRight = (left + right) / 2 - 4;
        // The first row sits 14 pixels under the header and moves up by scroll.
        int y = contentTop() + 14 - scroll;
        for (Payloads.JobEntry j : snap.jobs()) {
            // Rows outside the visible band are skipped, but y still advances so later rows keep
            // their positions. Skipped rows also register no Hit, so hidden rows cannot be
            // clicked.
            if (y > contentTop() && y < height - 22) {
                boolean sel = j.id().equals(selectedJob);
                g.fill(left, y, listRight, y + ROW - 2, sel ? 0x80405080 : 0x60000000);
                g.item(icon(j.icon()), left + 2, y + 2);
                // The job colour is forced fully opaque by setting the alpha byte.
                int color = 0xFF000000 | j.color();
                g.text(font, Component.literal(j.name()), left + 22, y + 2, color);
                if (j.joined()) {
                    g.text(font, Component.translatable("hearth_smp_client.jobs.level", j.level(), j.maxLevel())
                            .append(" " + j.title()), left + 22, y + 11, 0xFFCCCCCC);
                    // An xpNeeded of zero or less gives an empty bar, which avoids dividing by it.
                    bar(g, listRight - 60, y + 13, 56, j.xpNeeded() <= 0 ? 0 : j.xp() / j.xpNeeded(), 0xFF55FF55);
                }
                String id = j.id();
                // The row Hit stops 50 pixels short of the list edge so the space on the right is
                // left for the join/leave button. Clicking the row selects the job, resets the
                // detail scroll and requests its detail.
                hits.add(new Hit(left, y, listRight - 50, y + ROW - 2, () -> {
                    selectedJob = id;
                    detailScroll = 0;
                    EmmaClient.request("job_detail", id);
                }, null));
                // Label and command are chosen from the row's joined flag at draw time, so the
                // button always matches the state shown in the same frame.
                Component label = Component.translatable("hearth_smp_client." + (j.joined() ? "jobs.leave" : "jobs.join"));
                button(g, listRight - font.width(label) - 12, y + 1, label, mx, my, () -> {
                    // Leaving passes the command's confirm argument.
                    EmmaClient.command(j.joined() ? "jobs leave " + id + " confirm" : "jobs join " + id);
                    // Requests the jobs list again right after the command so the joined count and
                    // button label update.
                    EmmaClient.request("jobs", "");
                }, null);
            }
            y += ROW;
        }

        // The detail panel: what each action of the selected job pays.
        int dx = listRight + 8;
        // The panel background is drawn even when no job is selected, so the right half always
        // looks like a panel.
        g.fill(dx, contentTop() + 12, right, height - 10, 0x60000000);
        // Details are looked up per job id in ClientState.details. A job whose detail has not
        // arrived shows the select prompt.
        Payloads.JobDetail detail = selectedJob == null ? null : ClientState.details.get(selectedJob);
        if (detail == null) {
            g.textWithWordWrap(font, Component.translatable("hearth_smp_client.jobs.select"),
                    dx + 4, contentTop() + 16, right - dx - 8, 0xFFAAAAAA);
            return;
        }
        // detailScroll is changed only when the wheel is over the right half of the screen; see
        // mouseScrolled.
        int dy = contentTop() + 16 - detailScroll;
        String sym = snap.currencySymbol();
        for (Payloads.ActionLine l : detail.lines()) {
            if (dy > contentTop() + 10 && dy < height - 20) {
                // Strips the minecraft namespace for display only. Other namespaces stay visible.
                String target = l.target().replace("minecraft:", "");
                g.text(font, Component.literal(l.action() + " " + target), dx + 4, dy, 0xFFDDDDDD);
                g.text(font, Component.literal(sym + fmt(l.income()) + "  " + fmt(l.points()) + "p  " + fmt(l.xp()) + "xp"),
                        dx + 4, dy + 9, 0xFFFFD45E);
            }
            dy += 20;
        }
    }

    // ---- Quests -----------------------------------------------------------------------------------

    private void quests(GuiGraphicsExtractor g, int left, int right) {
        // Without a snapshot the tab stays blank.
        Payloads.QuestsSnapshot q = ClientState.quests;
        if (q == null) {
            return;
        }
        g.text(font, Component.translatable("hearth_smp_client.quests.reset", duration(q.resetsInSeconds())),
                left, contentTop(), 0xFFAAAAAA);
        if (q.quests().isEmpty()) {
            g.text(font, Component.translatable("hearth_smp_client.quests.none"), left, contentTop() + 16, 0xFFFFFFFF);
            return;
        }
        // Each quest card is 28 pixels high, with a 4 pixel gap before the next.
        int y = contentTop() + 14 - scroll;
        for (Payloads.QuestEntry e : q.quests()) {
            g.fill(left, y, right, y + 28, 0x60000000);
            g.text(font, Component.literal(e.name()), left + 4, y + 3, e.done() ? 0xFF55FF55 : 0xFFFFFFFF);
            g.text(font, Component.literal(e.jobId() + " · " + e.progress() + "/" + e.goal() + " · " + e.reward()),
                    left + 4, y + 14, 0xFFAAAAAA);
            // A goal of zero draws an empty bar, and the cast to double keeps the fraction from
            // being truncated to 0 or 1.
            bar(g, right - 84, y + 6, 80, e.goal() == 0 ? 0 : (double) e.progress() / e.goal(),
                    e.done() ? 0xFF55FF55 : 0xFFFFD45E);
            // Only unfinished quests get a skip button, built from the quest's job id and quest
            // id.
            if (!e.done()) {
                String cmd = "jobs quests skip " + e.jobId() + " " + e.questId();
                // The mouse coordinates passed here are -1,-1, so this button never highlights,
                // though its Hit is still clickable.
                button(g, right - 84, y + 13, Component.translatable("hearth_smp_client.quests.skip"), -1, -1, () -> {
                    EmmaClient.command(cmd);
                    EmmaClient.request("quests", "");
                }, null);
            }
            y += 32;
        }
    }

    // ---- Top --------------------------------------------------------------------------------------

    private void top(GuiGraphicsExtractor g, int left, int right, int mx, int my) {
        // The board selector is a flow of buttons that wraps onto a new row 16 pixels lower
        // whenever the next label would pass the right edge.
        int x = left;
        int y = contentTop();

        // Board selector: the total first, then money, every job and (with claims) guilds.
        List<String[]> boards = new ArrayList<>();
        // Each entry is an id and a display label. The id is what gets stored in board and sent in
        // the request.
        boards.add(new String[]{"total", Component.translatable("hearth_smp_client.top.total").getString()});
        if (ClientState.has("economy")) {
            boards.add(new String[]{"baltop", Component.translatable("hearth_smp_client.top.money").getString()});
        }
        for (Payloads.JobEntry j : ClientState.jobList()) {
            boards.add(new String[]{j.id(), j.name()});
        }
        if (ClientState.has("claims")) {
            for (String b : new String[]{"land", "members", "wins", "defenses", "conquests"}) {
                boards.add(new String[]{"guild:" + b, Component.translatable("hearth_smp_client.top.guild." + b).getString()});
            }
        }
        // The selector is built again every frame from ClientState.jobList and the feature flags,
        // so new jobs or toggled features appear without a rebuild.
        for (String[] b : boards) {
            Component label = Component.literal(b[1]);
            int w = font.width(label) + 8;
            // Wraps before drawing, so a label that is wider than the whole column still starts at
            // the left edge.
            if (x + w > right) {
                x = left;
                y += 16;
            }
            String id = b[0];
            button(g, x, y, label, mx, my, () -> {
                board = id;
                // Stores the board and requests it at once. "total" is sent as an empty argument,
                // like in refresh.
                EmmaClient.request("top", id.equals("total") ? "" : id);
            }, null);
            x += w + 3;
        }

        // The selector stays usable while the leaderboard has not yet arrived.
        Payloads.Leaderboard lb = ClientState.leaderboard;
        if (lb == null) {
            return;
        }
        // The title goes 22 pixels below the last selector row, whatever row the flow ended on.
        y += 22;
        g.text(font, Component.literal(lb.title()), left, y, 0xFFFFD45E);
        y += 12;
        // Each rank row is 12 pixels high with 13 pixel spacing. Even ranks get the lighter
        // stripe, and ranks 1 to 3 are drawn in gold.
        for (Payloads.BoardEntry e : lb.entries()) {
            // Value text is right-aligned by subtracting its width from right minus 4.
            g.fill(left, y, right, y + 12, e.rank() % 2 == 0 ? 0x40000000 : 0x60000000);
            g.text(font, Component.literal("#" + e.rank() + "  " + e.name()), left + 4, y + 2,
                    e.rank() <= 3 ? 0xFFFFD45E : 0xFFFFFFFF);
            g.text(font, Component.literal(e.value()), right - 4 - font.width(e.value()), y + 2, 0xFF55FF55);
            y += 13;
        }
    }

    // ---- Teleports --------------------------------------------------------------------------------

    private void teleports(GuiGraphicsExtractor g, int left, int right, int mx, int my) {
        // Lays out three action buttons, homes and warps in two columns, pending requests, then a
        // wrapping row of online players.
        Payloads.TeleportSnapshot t = ClientState.teleports;
        if (t == null) {
            return;
        }
        // col is half the column width. Homes use the left half, warps the right, each 6 pixels
        // narrower to leave a gap.
        int col = (right - left) / 2;
        int y = contentTop();

        button(g, left, y, Component.translatable("hearth_smp_client.tp.sethome"), mx, my, () -> {
            // The new home is named from the current count, so with 2 homes it runs "sethome
            // home3".
            EmmaClient.command("sethome home" + (t.homes().size() + 1));
            EmmaClient.request("teleports", "");
        }, null);
        button(g, left + 90, y, Component.translatable("hearth_smp_client.tp.spawn"), mx, my, () -> {
            EmmaClient.command("spawn");
            onClose();
        }, null);
        button(g, left + 140, y, Component.translatable("hearth_smp_client.tp.back"), mx, my, () -> {
            EmmaClient.command("back");
            onClose();
        }, null);
        y += 20;

        // A limit of Integer.MAX_VALUE is shown as an infinity sign instead of the number.
        String limit = t.homeLimit() == Integer.MAX_VALUE ? "∞" : String.valueOf(t.homeLimit());
        g.text(font, Component.translatable("hearth_smp_client.tp.homes", t.homes().size(), limit),
                left, y, 0xFFFFD45E);
        g.text(font, Component.translatable("hearth_smp_client.tp.warps"), left + col, y, 0xFF55FFFF);
        // The two lists advance separately, and the next section starts below whichever is longer.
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
        // Takes the bottom of the longer column plus 8 pixels.
        y = Math.max(hy, wy) + 8;

        if (!t.requests().isEmpty()) {
            g.text(font, Component.translatable("hearth_smp_client.tp.requests"), left, y, 0xFF55FF55);
            y += 12;
            // Each pending request shows the sender, its direction and the seconds left, with
            // accept and deny buttons. Accept closes the menu; deny requests the teleports data
            // again.
            for (Payloads.TpaRequest r : t.requests()) {
                g.text(font, Component.literal(r.from() + (r.here() ? " → you go" : " → comes here")
                        + " (" + r.secondsLeft() + "s)"), left, y + 3, 0xFFFFFFFF);
                button(g, right - 100, y, Component.translatable("hearth_smp_client.tp.accept"), mx, my, () -> {
                    EmmaClient.command("tpaccept " + r.from());
                    onClose();
                }, null);
                button(g, right - 45, y, Component.translatable("hearth_smp_client.tp.deny"), mx, my, () -> {
                    EmmaClient.command("tpdeny " + r.from());
                    EmmaClient.request("teleports", "");
                }, null);
                y += 16;
            }
        }

        g.text(font, Component.translatable("hearth_smp_client.tp.players"), left, y + 4, 0xFFAAAAAA);
        int x = left;
        y += 16;
        for (String name : t.onlinePlayers()) {
            Component label = Component.literal(name);
            int w = font.width(label) + 8;
            if (x + w > right) {
                x = left;
                y += 16;
            }
            // Plain click sends a tpa to the player, shift-click sends tpahere. Both close the
            // menu.
            button(g, x, y, label, mx, my, () -> {
                EmmaClient.command("tpa " + name);
                onClose();
            }, () -> {
                EmmaClient.command("tpahere " + name);
                onClose();
            });
            x += w + 3;
        }
    }

    /**
     * Draws one 13 pixel home or warp row with its name on the left and its dimension and
     * coordinates right-aligned. Clicking runs the given command and closes the menu.
     */
    private void listEntry(GuiGraphicsExtractor g, int x, int y, int w, Payloads.Location l, int mx, int my, String cmd) {
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + 13;
        g.fill(x, y, x + w, y + 13, hover ? 0x80405080 : 0x60000000);
        g.text(font, Component.literal(l.name()), x + 3, y + 2, 0xFFFFFFFF);
        // Dimension with the minecraft namespace removed, followed by x y z.
        String where = l.dimension().replace("minecraft:", "") + " " + l.x() + " " + l.y() + " " + l.z();
        g.text(font, Component.literal(where), x + w - 3 - font.width(where), y + 2, 0xFF888888);
        // The Hit covers the whole row, matching the hover rectangle above.
        hits.add(new Hit(x, y, x + w, y + 13, () -> {
            EmmaClient.command(cmd);
            onClose();
        }, null));
    }

    // ---- Land -------------------------------------------------------------------------------------

    /** Outline colours per guild relation, indexed by the relation id. */
    private static final int[] REL = {0xFFFFAA00, 0xFF55FF55, 0xFF55FFFF, 0xFFFF5555, 0xFFFF55FF};

    /**
     * Draws a square chunk grid around the snapshot's centre, then a guild panel and controls to
     * the right if there is room.
     */
    private void land(GuiGraphicsExtractor g, int left, int right, int mx, int my) {
        Payloads.LandSnapshot l = ClientState.land;
        if (l == null) {
            g.centeredText(font, Component.translatable("hearth_smp_client.jobs.loading"), width / 2, 60, 0xFFAAAAAA);
            return;
        }
        // The grid is radius cells out from the centre in each direction. Radius 2 gives a 5 by 5
        // grid.
        int size = 2 * l.radius() + 1;
        // Cell size fits the grid into the space left under the header, clamped to 6..12 pixels.
        // Height 300 with size 5 gives (300-36-30)/5 = 46, which clamps to 12.
        int cell = Math.max(6, Math.min(12, (height - contentTop() - 30) / size));
        int mapX = left;
        int mapY = contentTop() + 12;
        g.text(font, Component.translatable("hearth_smp_client.land.map", l.centerX(), l.centerZ()),
                mapX, contentTop(), 0xFFAAAAAA);

        String hover = null;
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                // cells and loadedCells are flat row-major lists. In a 5 wide grid, row 1 col 3 is
                // index 8.
                int idx = row * size + col;
                int v = l.cells().get(idx);
                int x0 = mapX + col * cell;
                int y0 = mapY + row * cell;
                // A cell value of 0 means unclaimed. Any other value v refers to guilds entry v-1.
                Payloads.LandGuild gd = v == 0 ? null : l.guilds().get(v - 1);
                int fill = gd == null ? 0xFF2A3A2A : 0xFF000000 | gd.color();
                g.fill(x0, y0, x0 + cell - 1, y0 + cell - 1, fill);
                if (gd != null) {
                    // The relation picks the outline colour from REL. Values above 4 use the last
                    // colour.
                    g.outline(x0, y0, cell - 1, cell - 1, REL[Math.min(4, gd.relation())]);
                }
                boolean loaded = l.loadedCells().contains(idx);
                if (loaded) {
                    // Chunk-loaded claims get an inner outline.
                    g.outline(x0 + 1, y0 + 1, Math.max(2, cell - 3), Math.max(2, cell - 3), 0xFFFFD45E);
                }
                // The viewing player's own chunk, for orientation.
                int cx = l.centerX() + col - l.radius();
                // Converts the grid position to chunk coordinates. With radius 2, col 3 is
                // centerX+1 and row 0 is centerZ-2.
                int cz = l.centerZ() + row - l.radius();
                if (cx == l.playerX() && cz == l.playerZ()) {
                    g.fill(x0 + cell / 2 - 2, y0 + cell / 2 - 2, x0 + cell / 2 + 1, y0 + cell / 2 + 1, 0xFFFFFFFF);
                }
                // Only the cell under the mouse sets the hover text, so at most one cell's
                // description is shown below the grid.
                boolean in = mx >= x0 && mx < x0 + cell && my >= y0 && my < y0 + cell;
                if (in) {
                    hover = (gd == null ? Component.translatable("hearth_smp_client.land.wild").getString()
                            : gd.name() + (gd.tag().isEmpty() ? "" : " [" + gd.tag() + "]"))
                            + (loaded ? " · " + Component.translatable("hearth_smp_client.land.loaded_tag").getString() : "")
                            + "  (" + cx + ", " + cz + ")";
                }
                // Clicking your own land toggles chunk-loading on it; clicking unclaimed land claims it;
                // clicking a rival does nothing. Shift-clicking your own land unclaims it.
                boolean own = gd != null && gd.relation() == 1;
                // Every cell registers a Hit, including rival cells whose actions do nothing. Each
                // action sends the land request again with the current landArg so the map keeps
                // its centre.
                hits.add(new Hit(x0, y0, x0 + cell, y0 + cell, () -> {
                    if (gd == null) {
                        EmmaClient.command("claim at " + cx + " " + cz);
                        EmmaClient.request("land", landArg);
                    } else if (own) {
                        EmmaClient.command((loaded ? "claim unload at " : "claim load at ") + cx + " " + cz);
                        EmmaClient.request("land", landArg);
                    }
                }, () -> {
                    if (own) {
                        EmmaClient.command("unclaim at " + cx + " " + cz);
                        EmmaClient.request("land", landArg);
                    }
                }));
            }
        }
        // Right edge of the grid. The guild panel is placed 10 pixels beyond it.
        int mapRight = mapX + size * cell;

        // Under the grid: the hovered cell, or a help line.
        if (hover != null) {
            g.text(font, Component.literal(hover), mapX, mapY + size * cell + 4, 0xFFFFFFFF);
        }
        else {
            g.text(font, Component.translatable("hearth_smp_client.land.help"), mapX, mapY + size * cell + 4, 0xFF888888);
        }

        // The guild panel beside the map.
        int px = mapRight + 10;
        int py = mapY;
        // The panel is dropped when fewer than 80 pixels remain, so the grid and help line still
        // show in a narrow window.
        if (px > right - 80) {
            return; // window too narrow for the panel
        }
        // An empty guild name means the viewer is in no guild. The panel shows a message and skips
        // the stats.
        if (l.guild().isEmpty()) {
            g.textWithWordWrap(font, Component.translatable("hearth_smp_client.land.none"), px, py, right - px, 0xFFAAAAAA);
            py += 40;
        }
        else {
            g.text(font, Component.literal(l.guild()), px, py, 0xFFFFD45E);
            py += 12;
            g.text(font, Component.translatable("hearth_smp_client.land.rank", l.rank()), px, py, 0xFFCCCCCC);
            py += 11;
            String max = l.maxChunks() == Integer.MAX_VALUE ? "∞" : String.valueOf(l.maxChunks());
            g.text(font, Component.translatable("hearth_smp_client.land.chunks", l.chunks(), max), px, py, 0xFFCCCCCC);
            py += 11;
            String maxLoaded = l.maxLoadedChunks() == Integer.MAX_VALUE ? "∞" : String.valueOf(l.maxLoadedChunks());
            g.text(font, Component.translatable(
                            "hearth_smp_client." + (l.loadersActive() ? "land.loaded" : "land.loaded_paused"),
                            l.loadedChunks(), maxLoaded),
                    px, py, l.loadersActive() ? 0xFFFFD45E : 0xFFFF5555);
            py += 11;
            if (!l.bank().isEmpty()) {
                g.text(font, Component.translatable("hearth_smp_client.land.bank", l.bank()), px, py, 0xFFCCCCCC);
                py += 11;
            }
            if (!l.war().isEmpty()) {
                py += 2;
                // py moves past the wrapped war text first, and the text is then drawn at py minus
                // that height minus 2, which puts it at the old py plus 2.
                py += font.wordWrapHeight(Component.literal(l.war()), right - px) + 2;
                g.textWithWordWrap(font, Component.literal(l.war()), px, py - font.wordWrapHeight(Component.literal(l.war()), right - px) - 2,
                        right - px, 0xFFFF5555);
            }
            py += 6;
        }

        // Closes the menu before running the guild command.
        button(g, px, py, Component.translatable("hearth_smp_client.land.guild_menu"), mx, my, () -> {
            onClose();
            EmmaClient.command("guild");
        }, null);
        py += 18;
        button(g, px, py, Component.translatable("hearth_smp_client.land.claim_here"), mx, my, () -> {
            EmmaClient.command("claim");
            EmmaClient.request("land", landArg);
        }, null);
        py += 18;
        if (!l.guild().isEmpty()) {
            button(g, px, py, Component.translatable("hearth_smp_client.land.home"), mx, my, () -> {
                onClose();
                EmmaClient.command("guild home");
            }, null);
            py += 18;
        }
        // Recentre and pan through the land request's centre argument.
        button(g, px, py, Component.translatable("hearth_smp_client." + (landArg.isEmpty() ? "land.center_home" : "land.center_me")),
                mx, my, () -> {
                    // Toggles between centring on the player and on the guild home. After a pan,
                    // landArg is a map argument and not empty, so the next press returns to the
                    // player.
                    landArg = landArg.isEmpty() ? "home" : "";
                    EmmaClient.request("land", landArg);
                }, null);
        // The pan arrows start 4 pixels past the centre button. The button is its label width plus
        // 8, and this adds 12, using the same label choice.
        int bx = px + font.width(Component.translatable("hearth_smp_client." + (landArg.isEmpty() ? "land.center_home" : "land.center_me"))) + 12;
        int step = 4;
        // Each pan argument is dimension|x|z, moved 4 chunks from the current centre. A centre of
        // (10,-3) makes the left arrow send dim|6|-3.
        String[][] pans = {{"◀", l.dimension() + "|" + (l.centerX() - step) + "|" + l.centerZ()},
                {"▲", l.dimension() + "|" + l.centerX() + "|" + (l.centerZ() - step)},
                {"▼", l.dimension() + "|" + l.centerX() + "|" + (l.centerZ() + step)},
                {"▶", l.dimension() + "|" + (l.centerX() + step) + "|" + l.centerZ()}};
        // Pan buttons are laid out side by side, each advancing by its glyph width plus 10.
        for (String[] pan : pans) {
            String arg = pan[1];
            button(g, bx, py, Component.literal(pan[0]), mx, my, () -> {
                landArg = arg;
                EmmaClient.request("land", landArg);
            }, null);
            bx += font.width(pan[0]) + 10;
        }
        py += 18;
        button(g, px, py, Component.translatable("hearth_smp_client.land.refresh"), mx, my,
                () -> EmmaClient.request("land", landArg), null);
        py += 22;

        // The relation legend.
        int colW = (right - px) / 2;
        // The legend uses two columns: i%2 picks the column and i/2 the row. It stops at the first
        // entry that would pass the bottom of the window.
        for (int i = 0; i < REL.length; i++) {
            int lx = px + (i % 2) * colW;
            int ly = py + (i / 2) * 10;
            if (ly + 9 > height) {
                break;
            }
            g.fill(lx, ly + 1, lx + 7, ly + 8, REL[i]);
            g.text(font, Component.translatable("hearth_smp_client.land.rel." + i), lx + 11, ly, 0xFFAAAAAA);
        }
    }

    // ---- Market -----------------------------------------------------------------------------------

    /** The market tab has no mirrored data; its buttons open the market commands. */
    private void market(GuiGraphicsExtractor g, int left, int right, int mx, int my) {
        // Static text and four buttons. Each button closes the menu and runs the command in the
        // second element of its entry.
        int y = contentTop() + 4;
        g.textWithWordWrap(font, Component.translatable("hearth_smp_client.market.intro"),
                left, y, right - left, 0xFFAAAAAA);
        y += 30;
        // The first element of each pair builds the translation keys for the label and the
        // description; the second is the command that is run.
        String[][] entries = {
                {"shop", "shop"}, {"sell", "sell"}, {"ah", "ah"}, {"ah_collect", "ah collect"}
        };
        for (String[] e : entries) {
            button(g, left, y, Component.translatable("hearth_smp_client.market." + e[0]), mx, my, () -> {
                onClose();
                EmmaClient.command(e[1]);
            }, null);
            g.text(font, Component.translatable("hearth_smp_client.market." + e[0] + ".desc"),
                    left + 110, y + 3, 0xFF888888);
            y += 20;
        }
        y += 6;
        g.textWithWordWrap(font, Component.translatable("hearth_smp_client.market.ah_sell"),
                left, y, right - left, 0xFFCCCCCC);
    }

    // ---- Journal ----------------------------------------------------------------------------------

    private void journal(GuiGraphicsExtractor g, int left, int right) {
        // The whole journal, header included, scrolls by scroll pixels. Parts whose top is above
        // contentTop are skipped, but their heights still count.
        Payloads.StoryJournal j = ClientState.journal;
        if (j == null) {
            g.centeredText(font, Component.translatable("hearth_smp_client.jobs.loading"), width / 2, 60, 0xFFAAAAAA);
            return;
        }
        int w = right - left;
        int top = contentTop();
        // Once scrolled past the header, its line is no longer drawn.
        int y = top - scroll;
        // Tier colours come from StatusHud.TIER_COLORS. Tiers are clamped to 0..5 so any server
        // value picks a valid colour.
        if (y >= top) {
            g.text(font, Component.translatable("hearth_smp_client.story.tier", j.tier()),
                    left, y, StatusHud.TIER_COLORS[Math.clamp(j.tier(), 0, 5)]);
        }
        if (!j.region().isEmpty() && y >= top) {
            Component here = Component.translatable("hearth_smp_client.story.here", j.region(), j.regionTier());
            g.text(font, here, right - font.width(here), y,
                    StatusHud.TIER_COLORS[Math.clamp(j.regionTier(), 0, 5)]);
        }
        y += 14;

        // The arcs this world is running.
        for (Payloads.StoryArc a : j.arcs()) {
            Component text = Component.literal(a.description());
            if (y >= top) {
                g.text(font, Component.literal(a.title()), left, y, 0xFFFFD45E);
                g.textWithWordWrap(font, text, left + 6, y + 11, w - 6, 0xFFAAAAAA);
            }
            // Advances by the title line, the wrapped description at width w-6, and a 6 pixel gap,
            // whether or not the arc was drawn.
            y += 11 + font.wordWrapHeight(text, w - 6) + 6;
        }

        if (j.entries().isEmpty()) {
            g.textWithWordWrap(font, Component.translatable("hearth_smp_client.story.empty"),
                    left, y + 4, w, 0xFF888888);
            return;
        }
        for (Payloads.JournalEntry e : j.entries()) {
            Component text = Component.literal(e.text());
            // Card height is the wrapped text height plus 16 for the heading line and padding,
            // measured before drawing so skipped cards still move y by the right amount.
            int h = font.wordWrapHeight(text, w - 8) + 16;
            // Only cards whose top lies inside the window are drawn.
            if (y >= top && y < height) {
                g.fill(left, y, right, y + h, 0x60000000);
                String head = e.title().isEmpty() ? e.arc() : e.title();
                g.text(font, Component.literal(head), left + 4, y + 3, 0xFFFFFFFF);
                // Anything under a minute shows "just now", because duration would show 0m for it.
                Component when = e.secondsAgo() < 60L
                        ? Component.translatable("hearth_smp_client.story.just_now")
                        : Component.translatable("hearth_smp_client.story.ago", duration(e.secondsAgo()));
                g.text(font, when, right - 4 - font.width(when), y + 3, 0xFF888888);
                g.textWithWordWrap(font, text, left + 4, y + 14, w - 8, 0xFFCCCCCC);
            }
            y += h + 4;
        }
    }

    // ---- Director ---------------------------------------------------------------------------------

    /** Budget, brake, weather and time controls, the arc list, regions, sieges and the action log. */
    private void director(GuiGraphicsExtractor g, int left, int right, int mx, int my) {
        // The left half shows budget, brake, weather, time and the arcs; the right half shows
        // regions, sieges and the log. Only the arc list scrolls.
        Payloads.DirectorSnapshot d = ClientState.director;
        if (d == null) {
            return;
        }
        int mid = (left + right) / 2;
        int y = contentTop();

        // Admins see a fixed admin line instead of the budget numbers.
        Component budget = d.admin()
                ? Component.translatable("hearth_smp_client.director.admin")
                : Component.translatable("hearth_smp_client.director.budget", d.budgetLeft(), d.budgetMax());
        g.text(font, budget, left, y, 0xFFFFD45E);
        y += 12;
        // Escalation off takes priority. Otherwise a positive brake time shows the countdown, and
        // zero shows the running state.
        Component brake = !d.escalation()
                ? Component.translatable("hearth_smp_client.director.escalation_off")
                : d.brakeSeconds() > 0
                        ? Component.translatable("hearth_smp_client.director.braked", duration(d.brakeSeconds()))
                        : Component.translatable("hearth_smp_client.director.running");
        g.text(font, brake, left, y, d.brakeSeconds() > 0 ? 0xFFFFFF55 : 0xFFAAAAAA);
        y += 12;
        int x = left;
        // act returns the button's right edge, and the 3 pixel gap is added here so the next
        // button follows on the same line.
        x = act(g, x, y, "hearth_smp_client.director.brake", "story brake 30", mx, my) + 3;
        act(g, x, y, "hearth_smp_client.director.release", "story brake 0", mx, my);
        y += 17;
        x = left;
        for (String w : new String[]{"clear", "rain", "thunder"}) {
            x = act(g, x, y, "hearth_smp_client.director.weather." + w, "story weather " + w, mx, my) + 3;
        }
        y += 17;
        x = left;
        for (String t : new String[]{"day", "noon", "night", "midnight"}) {
            x = act(g, x, y, "hearth_smp_client.director.time." + t, "story time " + t, mx, my) + 3;
        }
        y += 20;

        // Arcs, with start/stop buttons for admins.
        g.text(font, Component.translatable("hearth_smp_client.director.arcs"), left, y, 0xFF55FFFF);
        y += 11;
        Component hint = Component.translatable("hearth_smp_client.director.arcs.hint");
        g.textWithWordWrap(font, hint, left, y, mid - 8 - left, 0xFF888888);
        y += font.wordWrapHeight(hint, mid - 8 - left) + 4;
        int listTop = y;
        // Everything above listTop stays fixed. Arc rows drawn above listTop are hidden instead of
        // overlapping the hint.
        y -= scroll; // only the arc list scrolls
        for (Payloads.DirectorArc a : d.arcs()) {
            // Rows outside listTop to height-14 are skipped but still take space, so scrolling
            // keeps every row in place.
            if (y >= listTop && y < height - 14) {
                int titleRight = mid - 8;
                if (d.admin()) {
                    String cmd = "story arc " + (a.running() ? "stop " : "start ") + a.id();
                    Component label = Component.translatable(
                            "hearth_smp_client." + (a.running() ? "director.stop" : "director.start"));
                    // Reserve the button before the title is measured, or a long title paints under it.
                    titleRight -= font.width(label) + 12;
                    button(g, mid - 8 - font.width(label) - 8, y, label, mx, my, () -> run(cmd), null);
                }
                g.text(font, Component.literal(clip(a.title(), titleRight - left)), left, y + 3,
                        a.running() ? 0xFF55FF55 : 0xFF888888);
            }
            // Arc title rows take 16 pixels, and beat rows start at left+8 beneath them.
            y += 16;
            // One button per beat; shift-click adds the viewing player's name to the command.
            x = left + 8;
            // Beat buttons flow left to right and wrap at mid-8.
            for (String beat : a.beats()) {
                Component label = Component.literal(beat);
                int bw = font.width(label) + 8;
                if (x + bw > mid - 8) {
                    // Wrap inside the left column; the region list and the log live to the right and
                    // must never be painted over.
                    x = left + 8;
                    y += 16;
                }
                if (y >= listTop && y < height - 14) {
                    String cmd = "story beat " + a.id() + " " + beat;
                    // Built from the local player's profile name, or empty when there is no
                    // player, in which case shift-click runs the same command as a plain click.
                    String me = minecraft.player == null ? "" : " " + minecraft.player.getGameProfile().name();
                    button(g, x, y, label, mx, my, () -> run(cmd), () -> run(cmd + me));
                }
                x += bw + 3;
            }
            // Arcs without beats leave no extra gap below the title row.
            if (!a.beats().isEmpty()) {
                y += 18;
            }
        }

        // Regions and sieges.
        int rx = mid + 4;
        // The right column starts at the top of the content area, next to the fixed header lines
        // on the left.
        int ry = contentTop();
        g.text(font, Component.translatable("hearth_smp_client.director.regions"), rx, ry, 0xFF55FFFF);
        ry += 12;
        if (d.regions().isEmpty()) {
            g.text(font, Component.translatable("hearth_smp_client.director.none"), rx, ry, 0xFF888888);
            ry += 11;
        }
        for (Payloads.DirectorRegion r : d.regions()) {
            // Stops the list before it reaches the bottom 24 pixels instead of drawing past the
            // window.
            if (ry > height - 24) {
                break;
            }
            Component v = Component.translatable("hearth_smp_client.director.region",
                    r.threat(), r.tier(), r.players());
            g.text(font, Component.literal(clip(r.name(), right - rx - font.width(v) - 6)),
                    rx, ry, StatusHud.TIER_COLORS[Math.clamp(r.tier(), 0, 5)]);
            g.text(font, v, right - font.width(v), ry, 0xFFAAAAAA);
            ry += 11;
        }
        ry += 6;
        if (!d.sieges().isEmpty()) {
            g.text(font, Component.translatable("hearth_smp_client.director.sieges"), rx, ry, 0xFFFF5555);
            ry += 12;
            for (Payloads.DirectorSiege s : d.sieges()) {
                if (ry > height - 24) {
                    break;
                }
                // Reserve the stop button before the label is measured, or it paints under the text.
                int textRight = right;
                if (d.admin()) {
                    Component label = Component.translatable("hearth_smp_client.director.stop");
                    textRight -= font.width(label) + 12;
                    button(g, right - font.width(label) - 8, ry, label, mx, my,
                            () -> run("story siege stop " + s.id()), null);
                }
                // The translated line is turned into a plain string so clip can measure and cut it
                // in pixels.
                String line = Component.translatable("hearth_smp_client.director.siege",
                        s.title(), StatusHud.clock(s.secondsLeft()), s.alive()).getString();
                g.text(font, Component.literal(clip(line, textRight - rx)), rx, ry + 3, 0xFFFFFFFF);
                ry += 16;
            }
            ry += 4;
        }

        // The log: undoable entries get an Undo button.
        g.text(font, Component.translatable("hearth_smp_client.director.log"), rx, ry, 0xFF55FFFF);
        ry += 12;
        // Log lines stop before passing height-12. Only lines marked canUndo get an Undo button,
        // and lines marked undone are greyed.
        for (Payloads.DirectorLog l : d.log()) {
            if (ry > height - 12) {
                break;
            }
            // Leave room for the Undo button before deciding how much of the line may be drawn.
            Component label = Component.translatable("hearth_smp_client.director.undo");
            // The room for text shrinks by the button width plus 12 only when the Undo button is
            // present.
            int room = right - rx - (l.canUndo() ? font.width(label) + 12 : 0);
            String shown = clip("#" + l.id() + " " + l.actor() + ": " + l.summary(), room);
            g.text(font, Component.literal(shown), rx, ry + 3, l.undone() ? 0xFF666666 : 0xFFCCCCCC);
            if (l.canUndo()) {
                button(g, right - font.width(label) - 8, ry, label, mx, my,
                        () -> run("story undo " + l.id()), null);
            }
            ry += 15;
        }
    }

    /** Draws a director command button and returns its right edge. */
    private int act(GuiGraphicsExtractor g, int x, int y, String key, String cmd, int mx, int my) {
        Component label = Component.translatable(key);
        button(g, x, y, label, mx, my, () -> run(cmd), null);
        // The returned right edge matches the width button() draws, so the caller can place the
        // next button after it.
        return x + font.width(label) + 8;
    }

    /** Truncate {@code text} to {@code width} pixels, so labels can never paint over their neighbours. */
    private String clip(String text, int width) {
        // Text that already fits is returned unchanged, with no ellipsis.
        if (font.width(text) <= width) {
            return text;
        }
        // Cuts enough for the ellipsis to fit. The max with 0 stops a very small width from going
        // negative, so at worst only the ellipsis is shown.
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("…"))) + "…";
    }

    /** Run a director command, then request the refreshed snapshot. */
    private static void run(String cmd) {
        // The director request follows every command so the snapshot shows the outcome.
        EmmaClient.command(cmd);
        EmmaClient.request("story_director", "");
    }

    // ---- Input ------------------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets such as the tab buttons take the click first. The Hit regions are only tested if
        // no widget used it.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        // Iterates a copy, so a callback that changes hits does not disturb the loop. The first
        // matching region wins, and regions are tested in the order they were added.
        for (Hit h : List.copyOf(hits)) {
            if (h.contains(event.x(), event.y())) {
                // Shift-click falls back to the plain action when a region has no shift action.
                if (event.hasShiftDown() && h.shift() != null) {
                    h.shift().run();
                } else {
                    h.plain().run();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Always reports the scroll as handled.
     */
    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // On the Jobs tab, the wheel over the right half scrolls the detail panel by 20 pixels per
        // notch. Everywhere else it scrolls the main list by one ROW.
        if (tab == Tab.JOBS && x > width / 2.0) {
            detailScroll = Math.max(0, detailScroll - (int) (scrollY * 20));
        }
        else {
            // Positive scrollY, wheel up, lowers the offset. The offset is clamped at zero so the
            // content never moves below its start.
            scroll = Math.max(0, scroll - (int) (scrollY * ROW));
        }
        // Returning true stops the scroll from being passed on to other handlers.
        return true;
    }

    // ---- Formatting -------------------------------------------------------------------------------

    static String fmt(double v) {
        // Whole numbers print without decimals and everything else with two, using Locale.ROOT so
        // the separator is always a dot. For example, 3.0 gives "3" and 2.5 gives "2.50".
        if (v == Math.rint(v)) {
            return Long.toString((long) v);
        }
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * Formats seconds as hours and minutes, leaving out hours when there are none and dropping
     * leftover seconds. For example, 3725 gives "1h 2m" and 59 gives "0m".
     */
    static String duration(long s) {
        long h = s / 3600;
        long m = s / 60 % 60;
        return h > 0 ? h + "h " + m + "m" : m + "m";
    }
}
