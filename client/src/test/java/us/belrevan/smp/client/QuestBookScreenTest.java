/*
 * Tests the quest book screen. Opening it requests the book and shows "Loading…" until the book
 * payload arrives. A QuestBook payload then drives chapter and quest selection, state labels,
 * progress counts and icons. Selection falls back to the first chapter and quest when missing or
 * unknown. Ticking re-requests the book, and Back returns to the menu.
 */
package us.belrevan.smp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static us.belrevan.smp.client.Game.MC;
import static us.belrevan.smp.client.Game.click;
import static us.belrevan.smp.client.Game.request;

import java.util.List;

import net.minecraft.client.multiplayer.ClientPacketListener;
import org.junit.jupiter.api.Test;

import us.belrevan.smp.protocol.Payloads;

class QuestBookScreenTest {
    /**
     * Builds a quest with an empty description, a paper icon, a "$5" reward and no prerequisites;
     * only the id, title, state and tasks vary.
     */
    static Payloads.QuestBookQuest quest(String id, String title, int state, List<Payloads.QuestBookTask> tasks) {
        return new Payloads.QuestBookQuest(id, title, "", "minecraft:paper", state, tasks, List.of("$5"), List.of());
    }

    @Test
    void booksSelectionFallsBackToTheFirstChapterAndQuest() {
        ClientPacketListener server = Game.join("quests");
        EmmaClient.openQuestBook();
        QuestBookScreen book = assertInstanceOf(QuestBookScreen.class, MC.gui.screen());
        assertEquals(List.of(request("quest_book", "")), server.payloads);
        assertTrue(Game.render().texts().contains("Loading…"));

        server.deliver(new Payloads.QuestBook(List.of(
                new Payloads.QuestBookChapter("c1", "Start", "First steps", "minecraft:paper", List.of(
                        new Payloads.QuestBookQuest("q1", "Wood", "Chop trees", "minecraft:wheat", 1,
                                List.of(new Payloads.QuestBookTask("Logs", 3, 4)), List.of("$5"), List.of("q0")),
                        quest("q2", "Stone", 0, List.of()))),
                new Payloads.QuestBookChapter("c2", "Nether", "", "nope:", List.of(quest("q3", "Portal", 2, List.of()))))));
        // "0/2" and "1/1" are per-chapter counts of completed quests: c1 has none of two, and c2
        // has its single state-2 quest. State 1 renders as Active.
        assertTrue(Game.render().texts().containsAll(List.of("Quest Book", "0/2", "1/1", "First steps", "Wood", "Active",
                "Chop trees", "Requires: q0", "Tasks", "Logs", "3/4", "Rewards", "+ $5")));
        // With nothing selected, the first chapter and its first quest are chosen.
        assertEquals("c1", book.selectedChapter());
        assertEquals("q1", book.selectedQuest());

        click("Nether");
        Game.render();
        assertEquals("q3", book.selectedQuest());
        assertTrue(Game.frame.texts().contains("Completed"));
        click("Start");
        click("Stone");
        assertTrue(Game.render().texts().contains("Locked"));
        // The locked quest's icon is drawn as a gray stained glass pane.
        assertTrue(Game.frame.drawn().stream().anyMatch(d -> d.text().equals("minecraft:gray_stained_glass_pane")));

        // Ids that match nothing fall back to the first chapter and quest on the next render.
        book.select("gone", "q9");
        Game.render();
        assertEquals("c1", book.selectedChapter());
        assertEquals("q1", book.selectedQuest());

        server.payloads.clear();
        // Forty ticks yield exactly one quest_book request.
        for (int i = 0; i < 40; i++) MC.tick();
        assertEquals(List.of(request("quest_book", "")), server.payloads.stream()
                .filter(p -> p.equals(request("quest_book", ""))).toList());
        click("Back");
        assertInstanceOf(MenuScreen.class, MC.gui.screen());
    }
}
