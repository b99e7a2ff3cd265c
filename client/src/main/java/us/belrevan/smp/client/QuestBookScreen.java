/*
 * Shows a three-column quest book (chapters, the quests of the chosen chapter, and the chosen
 * quest's details), drawn from whatever ClientState.questBook holds. It asks for "quest_book" data
 * through EmmaClient when opened and again every 40 ticks, so the view follows server state while
 * it stays open. Each frame clears and rebuilds a list of click regions next to the drawing, so a
 * click can only land on rows that were just drawn. The chapter and quest selections persist
 * across frames. Rendering repairs them when they no longer match the book by falling back to the
 * first chapter or quest.
 */
package us.belrevan.smp.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import us.belrevan.smp.protocol.Payloads;

public final class QuestBookScreen extends Screen {
    /**
     * Prefix for every translation key this screen uses, e.g. P + "back".
     */
    private static final String P = "emma_smp_client.questbook.";
    private static final int ROW = 20;

    /** A clickable hit region and its action, rebuilt every frame. */
    private record Hit(int x0, int y0, int x1, int y1, Runnable run) {
        /**
         * Bounds are half-open: x0 and y0 are inside, x1 and y1 are not, so neighbouring rows
         * never both claim a pixel.
         */
        boolean contains(double x, double y) { return x >= x0 && x < x1 && y >= y0 && y < y1; }
    }

    /**
     * Indexed by quest state clamped to 0..2: gray for locked (0), gold for 1, green for completed
     * (2).
     */
    private static final int[] STATE_COLORS = {0xFF777777, 0xFFFFD45E, 0xFF55FF55};

    private final Screen parent;
    private final List<Hit> hits = new ArrayList<>();
    private String chapter;   // selected chapter id
    private String quest;     // selected quest id
    private int questScroll;
    private int ticks;

    public QuestBookScreen(Screen parent) {
        super(Component.translatable(P + "title"));
        this.parent = parent;
    }

    /** Ids of the currently selected chapter and quest. */
    public String selectedChapter() { return chapter; }
    public String selectedQuest() { return quest; }

    /** Selects a chapter and quest by id and resets the quest scroll. */
    public void select(String chapterId, String questId) { chapter = chapterId; quest = questId; questScroll = 0; }

    @Override
    protected void init() {
        // Back button in the top-left corner; it goes through onClose so it returns to the parent
        // screen.
        addRenderableWidget(Button.builder(Component.translatable(P + "back"), b -> onClose())
                .bounds(8, 8, 60, ROW).build());

        // Asks for fresh data on every init, including after a resize, so the first frames may
        // show the loading text until ClientState.questBook is filled.
        EmmaClient.request("quest_book", "");
    }

    @Override
    public void tick() {
        ticks++;
        // At the client's 20 ticks per second this polls for the book about every two seconds.
        if (ticks % 40 == 0) EmmaClient.request("quest_book", "");
    }

    /**
     * Returns to the screen that opened this one instead of closing all GUIs.
     */
    @Override public void onClose() { minecraft.gui.setScreen(parent); }

    @Override public boolean isPauseScreen() { return false; }

    /**
     * An unparsable id gives paper, and an id that resolves to air also falls back to paper, so
     * every row gets a visible icon.
     */
    private static ItemStack icon(String id) {
        var key = Identifier.tryParse(id);
        var item = key == null ? Items.PAPER : BuiltInRegistries.ITEM.getValue(key);
        return new ItemStack(item == Items.AIR ? Items.PAPER : item);
    }

    /**
     * If the selected chapter id is missing from the book, or is still null, it falls back to the
     * first chapter and stores that id. Returns null only for an empty book, which the caller
     * rules out before calling.
     */
    private Payloads.QuestBookChapter currentChapter(Payloads.QuestBook book) {
        Payloads.QuestBookChapter first = book.chapters().isEmpty() ? null : book.chapters().getFirst();
        for (Payloads.QuestBookChapter c : book.chapters()) if (c.id().equals(chapter)) return c;
        chapter = first == null ? null : first.id();
        return first;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
        super.extractRenderState(g, mx, my, a);
        // Rebuilds hit regions from scratch so stale rows from a previous frame or layout never
        // take clicks.
        hits.clear();
        g.centeredText(font, title, width / 2, 14, 0xFFFFD45E);

        var book = ClientState.questBook;
        if (book == null) {
            g.centeredText(font, Component.translatable("emma_smp_client.jobs.loading"), width / 2, 60, 0xFFAAAAAA);
            return;
        }
        if (book.chapters().isEmpty()) {
            g.centeredText(font, Component.translatable(P + "empty"), width / 2, 60, 0xFFAAAAAA);
            return;
        }

        int top = 36;
        int bottom = height - 10;
        // Content is capped at 480 px centred. For example, width 400 gives left 8, right 392,
        // chapW min(120, 96) = 96, questW min(150, 128) = 128, qx 110 and dx 244.
        int left = Math.max(8, width / 2 - 240);
        int right = Math.min(width - 8, width / 2 + 240);
        int chapW = Math.min(120, (right - left) / 4);
        int questW = Math.min(150, (right - left) / 3);
        int cx = left;                  // chapters
        int qx = cx + chapW + 6;        // quests
        int dx = qx + questW + 6;       // quest detail

        var current = currentChapter(book);

        // Chapter column.
        int y = top;
        for (var c : book.chapters()) {
            // Chapters that would overflow the bottom are neither drawn nor clickable, and this
            // column has no scrolling.
            if (y + ROW > bottom) break;
            int done = 0;
            for (var q : c.quests()) if (q.state() == Payloads.QuestBookQuest.DONE) done++;
            boolean sel = c == current;
            boolean hover = mx >= cx && mx < cx + chapW && my >= y && my < y + ROW - 2;
            g.fill(cx, y, cx + chapW, y + ROW - 2, sel ? 0x80405080 : (hover ? 0x70303050 : 0x60000000));
            g.item(icon(c.icon()), cx + 1, y + 1);
            g.text(font, Component.literal(clip(c.title(), chapW - 22)), cx + 20, y + 1,
                    done == c.quests().size() && done > 0 ? 0xFF55FF55 : 0xFFFFFFFF);
            g.text(font, Component.literal(done + "/" + c.quests().size()), cx + 20, y + 10, 0xFF888888);
            String id = c.id();
            // Choosing a chapter clears the quest and resets scroll; the next frame then picks
            // that chapter's first quest.
            hits.add(new Hit(cx, y, cx + chapW, y + ROW - 2, () -> select(id, null)));
            y += ROW;
        }

        // Quest column for the selected chapter.
        Payloads.QuestBookQuest selected = null;
        y = top;
        // The chapter description sits above the list, and listTop marks where the scrollable rows
        // begin beneath it.
        if (!current.description().isEmpty()) {
            Component d = Component.literal(current.description());
            g.textWithWordWrap(font, d, qx, y, questW, 0xFFAAAAAA);
            y += font.wordWrapHeight(d, questW) + 4;
        }
        int listTop = y;
        // Rows are laid out from the scrolled origin. Rows above listTop or past bottom are
        // skipped but still advance y.
        // Scrolling down stops once the last quest is the top row.
        questScroll = Math.min(questScroll, Math.max(0, (current.quests().size() - 1) * ROW));
        y -= questScroll;
        for (var q : current.quests()) {
            // Runs before the visibility check, so a quest scrolled out of view stays selected and
            // still shows its details.
            if (q.id().equals(quest)) selected = q;
            if (y >= listTop && y + ROW <= bottom) {
                boolean sel = q.id().equals(quest);
                boolean hover = mx >= qx && mx < qx + questW && my >= y && my < y + ROW - 2;
                g.fill(qx, y, qx + questW, y + ROW - 2, sel ? 0x80405080 : (hover ? 0x70303050 : 0x60000000));
                // A locked quest is shown as a gray glass pane.
                g.item(q.state() == Payloads.QuestBookQuest.LOCKED
                        ? new ItemStack(Items.STAINED_GLASS_PANE.gray()) : icon(q.icon()), qx + 1, y + 1);
                g.text(font, Component.literal(clip(q.title(), questW - 22)), qx + 20, y + 5,
                        STATE_COLORS[Math.clamp(q.state(), 0, 2)]);
                String id = q.id();
                // Clicking a quest changes only the quest id; the chapter and scroll stay as they
                // are.
                hits.add(new Hit(qx, y, qx + questW, y + ROW - 2, () -> quest = id));
            }
            y += ROW;
        }

        // Detail panel for the selected quest.
        if (selected == null && !current.quests().isEmpty()) { selected = current.quests().getFirst(); quest = selected.id(); }
        g.fill(dx, top, right, bottom, 0x60000000);
        // Passes the panel bounds inset by 5 px; the detail text is clipped and stopped against
        // bottom.
        if (selected != null) detail(g, selected, dx + 5, top + 5, right - dx - 10, bottom);
    }

    /**
     * Stacks title, state, description, requirements, tasks and rewards from the top, advancing y
     * after each one. Later sections are cut off once they would pass bottom.
     */
    private void detail(GuiGraphicsExtractor g, Payloads.QuestBookQuest q, int x, int y, int w, int bottom) {
        g.text(font, Component.literal(clip(q.title(), w)), x, y, STATE_COLORS[Math.clamp(q.state(), 0, 2)]);
        y += 11;
        // The state label is looked up by number, e.g. state 1 uses key P + "state.1".
        Component state = Component.translatable(P + "state." + q.state());
        g.text(font, state, x, y, 0xFF888888);
        y += 13;
        if (!q.description().isEmpty()) {
            Component d = Component.literal(q.description());
            g.textWithWordWrap(font, d, x, y, w, 0xFFCCCCCC);
            y += font.wordWrapHeight(d, w) + 6;
        }
        if (!q.requires().isEmpty()) {
            Component r = Component.translatable(P + "requires", String.join(", ", q.requires()));
            g.textWithWordWrap(font, r, x, y, w, 0xFFFF7777);
            y += font.wordWrapHeight(r, w) + 6;
        }
        if (!q.tasks().isEmpty() && y < bottom - 12) {
            g.text(font, Component.translatable(P + "tasks"), x, y, 0xFF55FFFF);
            y += 12;
        }
        for (var t : q.tasks()) {
            if (y > bottom - 18) break;
            // A task counts as done once progress reaches or exceeds its goal.
            boolean done = t.progress() >= t.goal();
            String count = t.progress() + "/" + t.goal();
            g.text(font, Component.literal(clip(t.text(), w - font.width(count) - 6)), x, y,
                    done ? 0xFF55FF55 : 0xFFFFFFFF);
            g.text(font, Component.literal(count), x + w - font.width(count), y, 0xFFAAAAAA);
            y += 10;
            g.fill(x, y, x + w, y + 3, 0xFF303030);
            // Bar fill is progress/goal capped at 1. For example, 3/4 with w = 200 fills 150 px. A
            // goal of zero or less draws a full bar and avoids dividing by zero.
            g.fill(x, y, x + (int) (w * (t.goal() <= 0 ? 1.0 : Math.min(1.0, t.progress() / (double) t.goal()))),
                    y + 3, done ? 0xFF55FF55 : 0xFFFFD45E);
            y += 8;
        }
        if (!q.rewards().isEmpty() && y < bottom - 12) {
            y += 4;
            g.text(font, Component.translatable(P + "rewards"), x, y, 0xFFFFD45E);
            y += 12;
            for (String r : q.rewards()) {
                if (y > bottom - 10) break;
                g.text(font, Component.literal("+ " + clip(r, w - 10)), x, y, 0xFFDDDDDD);
                y += 10;
            }
        }
    }

    /**
     * Leaves text that fits unchanged. Otherwise it keeps the longest prefix that leaves room for
     * the ellipsis, and a width below the ellipsis's own width keeps an empty prefix.
     */
    private String clip(String text, int width) {
        if (font.width(text) <= width) return text;
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("…"))) + "…";
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets such as the back button get the click first.
        if (super.mouseClicked(event, doubleClick)) return true;
        // Walks a snapshot of this frame's regions, and the first one containing the point runs
        // its action and consumes the click.
        for (Hit h : List.copyOf(hits)) {
            if (h.contains(event.x(), event.y())) { h.run().run(); return true; }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Each notch moves one row (20 px), and scrolling up never goes below zero. The event is
        // always reported as handled, wherever the pointer is.
        questScroll = Math.max(0, questScroll - (int) (scrollY * ROW));
        return true;
    }
}
