/*
 * Tests of the in-game menu, driven as a player would drive it. Each test joins a simulated server
 * that offers a given list of modules, then opens the menu on one tab. It checks the request
 * payloads the client sends and delivers snapshot payloads in reply. It then reads the rendered
 * text, clicks labels or screen coordinates, and checks the commands the server received. The JOBS
 * fixture is shared with StatusHudTest, so changing its numbers changes both files.
 */
package us.belrevan.smp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static us.belrevan.smp.client.Game.MC;
import static us.belrevan.smp.client.Game.click;
import static us.belrevan.smp.client.Game.request;

import java.util.List;

import net.minecraft.client.multiplayer.ClientPacketListener;
import org.junit.jupiter.api.Test;

import us.belrevan.smp.protocol.Payloads;

class MenuScreenTest {
    /**
     * Farmer is not joined; miner is joined at level 3 of 50 with the title Apprentice. The
     * trailing 1, 3, 42.5 and "$" render as "Jobs 1/3 · 42.50 points". The miner's 30 and 120 give
     * the "(25%)" shown in StatusHudTest.
     */
    static final Payloads.JobsSnapshot JOBS = new Payloads.JobsSnapshot(List.of(
            new Payloads.JobEntry("farmer", "Farmer", 0x55FF55, "minecraft:wheat", List.of(), false, 0, 50, 0, 100, ""),
            new Payloads.JobEntry("miner", "Miner", 0xAAAAAA, "minecraft:iron_pickaxe", List.of(), true, 3, 50, 30, 120, "Apprentice")),
            1, 3, 42.5, "$");

    /**
     * Joins before opening because the tabs on offer depend on the modules the server announces
     * (see tabsFollowTheServersModules). The listener is returned so callers can read its payloads
     * and commands lists.
     */
    static ClientPacketListener open(MenuScreen.Tab tab, String... modules) {
        ClientPacketListener server = Game.join(modules);
        EmmaClient.openMenu(tab);
        return server;
    }

    @Test
    void jobsTabSelectsJoinsAndLeaves() {
        ClientPacketListener server = open(MenuScreen.Tab.JOBS);
        // Opening the jobs tab sends exactly one payload: a jobs request with an empty argument.
        assertEquals(List.of(request("jobs", "")), server.payloads);
        server.deliver(JOBS);
        assertTrue(Game.render().texts().containsAll(List.of("Jobs 1/3 · 42.50 points", "Lv. 3/50 Apprentice")));
        click("Farmer");
        // Clicking a job row asks for that job's detail by its id, not its display name.
        assertEquals(request("job_detail", "farmer"), server.payloads.getLast());
        server.deliver(new Payloads.JobDetail("farmer", List.of(new Payloads.ActionLine("harvest", "minecraft:wheat", 1.5, 2, 0.25))));
        assertTrue(Game.render().texts().containsAll(List.of("harvest wheat", "$1.50  2p  0.25xp")));
        click("Join");
        click("Leave");
        // Join targets the selected farmer, while Leave targets the miner, which the snapshot
        // marks as joined, and appends confirm.
        assertEquals(List.of("jobs join farmer", "jobs leave miner confirm"), server.commands);
        // After the commands the jobs list is requested again so the tab shows the new state.
        assertEquals(request("jobs", ""), server.payloads.getLast());
    }

    @Test
    void questsTabSkipsOnlyUnfinishedQuests() {
        ClientPacketListener server = open(MenuScreen.Tab.JOBS);
        click("Quests");
        assertEquals(request("quests", ""), server.payloads.getLast());
        server.deliver(new Payloads.QuestsSnapshot(List.of(
                new Payloads.QuestEntry("miner", "q1", "Mine 10 stone", 3, 10, false, "$5"),
                new Payloads.QuestEntry("farmer", "q2", "Harvest wheat", 8, 8, true, "$2")), 3725));
        // Only q1 (3 of 10, not done) gets a Skip button; q2 (8 of 8, marked done) gets none.
        assertEquals(1, Game.render().texts().stream().filter("Skip"::equals).count());
        // The 3725 seconds are 3600 + 125, which shows as 1h 2m; the leftover 5 seconds are
        // dropped.
        assertTrue(Game.frame.texts().contains("New quests in 1h 2m"));
        click("Skip");
        // The skip command carries both the job id and the quest id.
        assertEquals(List.of("jobs quests skip miner q1"), server.commands);
        assertEquals(request("quests", ""), server.payloads.getLast());
    }

    @Test
    void topTabRequestsTheChosenBoard() {
        ClientPacketListener server = open(MenuScreen.Tab.TOP, "economy", "claims");
        server.deliver(JOBS);
        // The first request on this tab has an empty argument, which the Total button also sends.
        assertEquals(request("top", ""), server.payloads.getFirst());
        // Money maps to baltop, a job name maps to its job id, and Conquests maps to
        // guild:conquests. The job buttons come from the JOBS snapshot delivered above.
        click("Money");
        assertEquals(request("top", "baltop"), server.payloads.getLast());
        click("Miner");
        assertEquals(request("top", "miner"), server.payloads.getLast());
        click("Conquests");
        assertEquals(request("top", "guild:conquests"), server.payloads.getLast());
        click("Total");
        assertEquals(request("top", ""), server.payloads.getLast());
        server.deliver(new Payloads.Leaderboard("", "Top levels", List.of(new Payloads.BoardEntry(1, "Emma", "120"))));
        assertTrue(Game.render().texts().containsAll(List.of("Top levels", "#1  Emma", "120")));
    }

    @Test
    void teleportsTabRunsItsCommands() {
        ClientPacketListener server = open(MenuScreen.Tab.TELEPORTS);
        assertEquals(request("teleports", ""), server.payloads.getLast());
        // A home limit of Integer.MAX_VALUE renders as ∞ in "Homes 1/∞".
        server.deliver(new Payloads.TeleportSnapshot(
                List.of(new Payloads.Location("base", "minecraft:overworld", -5, 64, 300)), Integer.MAX_VALUE,
                List.of(new Payloads.Location("market", "minecraft:overworld", 0, 70, 0)),
                List.of(new Payloads.TpaRequest("Cy", true, 30)), List.of("Bob"), false));
        // The location's dimension loses its namespace. The request from Cy flagged true with 30
        // seconds renders as "Cy → you go (30s)".
        assertTrue(Game.render().texts().containsAll(List.of("Homes 1/∞", "overworld -5 64 300", "Cy → you go (30s)")));
        // With one home, Set home names the new one home2, then refreshes the teleports list.
        click("Set home");
        assertEquals(request("teleports", ""), server.payloads.getLast());
        // Each of these clicks closes the menu, so it is reopened before every click.
        for (String label : List.of("base", "market", "Bob", "Accept")) {
            EmmaClient.openMenu(MenuScreen.Tab.TELEPORTS);
            click(label);
            assertNull(MC.gui.screen(), label + " closes the menu");
        }
        EmmaClient.openMenu(MenuScreen.Tab.TELEPORTS);
        // A shift-click on a player sends tpahere instead of tpa.
        click("Bob", true);
        assertNull(MC.gui.screen());
        EmmaClient.openMenu(MenuScreen.Tab.TELEPORTS);
        click("Deny");
        // Commands are checked in click order; Deny's tpdeny is the seventh and last.
        assertEquals(List.of("sethome home2", "home base", "warp market", "tpa Bob", "tpaccept Cy", "tpahere Bob"),
                server.commands.subList(0, 6));
        assertEquals("tpdeny Cy", server.commands.getLast());
    }

    @Test
    void landClicksFollowTheCellsRelation() {
        ClientPacketListener server = open(MenuScreen.Tab.LAND, "claims");
        assertEquals(request("land", ""), server.payloads.getLast());
        // radius 1 around chunk (10,-3): wild, own loaded, rival / own, wild, wild / ...
        server.deliver(new Payloads.LandSnapshot("minecraft:overworld", 10, -3, 1, List.of(0, 1, 2, 1, 0, 0, 0, 0, 0),
                List.of(new Payloads.LandGuild("Oak", "OAK", 0x00AA00, 1), new Payloads.LandGuild("Ash", "", 0xAA0000, 3)),
                "Oak", "Leader", 2, Integer.MAX_VALUE, "", "", true, List.of(1), 1, 2, false, 10, -3));
        // "Claims: 2/∞" comes from the 2 and Integer.MAX_VALUE in the snapshot.
        assertTrue(Game.render().texts().containsAll(List.of("Claims: 2/∞", "Loaded: 1/2 (paused)")));
        int cell = 12, x = 40 + 5, y = 48 + 5; // the map starts at the content column, under its header
        Game.click(x, y, false);                 // wild (9,-4)
        Game.click(x + cell, y, false);          // own, loaded (10,-4)
        Game.click(x, y + cell, false);          // own (9,-3)
        Game.click(x, y + cell, true);           // own, shift
        Game.click(x + 2 * cell, y, false);      // rival
        Game.click(x + 2 * cell, y, true);
        Game.click(x, y, true);                  // wild, shift
        // Clicks on the rival cell, plain or shift, and a shift-click on wild send nothing. On own
        // land, a plain click unloads a loaded cell, loads an unloaded one, and a shift-click
        // unclaims. The top-left cell is (10-1, -3-1) = (9,-4).
        assertEquals(List.of("claim at 9 -4", "claim unload at 10 -4", "claim load at 9 -3", "unclaim at 9 -3"), server.commands);
        click("Centre on home");
        assertEquals(request("land", "home"), server.payloads.getLast());
        click("◀");
        // ◀ sends dimension|x|z with x moved from 10 to 6, a step of 4 chunks west.
        assertEquals(request("land", "minecraft:overworld|6|-3"), server.payloads.getLast());
        click("Centre on me");
        // Centre on me goes back to the empty argument, the same as the first request.
        assertEquals(request("land", ""), server.payloads.getLast());
    }

    @Test
    void marketButtonsCloseAndRunTheirCommand() {
        ClientPacketListener server = open(MenuScreen.Tab.MARKET, "market");
        assertTrue(Game.render().texts().contains("Collect sales and expired items"));
        click("Collect");
        assertNull(MC.gui.screen());
        assertEquals(List.of("ah collect"), server.commands);
    }

    @Test
    void journalShowsTiersArcsAndEntryAges() {
        ClientPacketListener server = open(MenuScreen.Tab.JOURNAL, "story");
        // Checked with contains because the story module also makes the client send other
        // requests, such as story_director.
        assertTrue(server.payloads.contains(request("story", "")));
        server.deliver(new Payloads.StoryJournal(List.of(new Payloads.StoryArc("a1", "Wolves", "They howl.", true)), 2,
                "North", 3, List.of(new Payloads.JournalEntry(30, "a1", "", "The pack came."),
                new Payloads.JournalEntry(3725, "a1", "Dawn", "Quiet."))));
        assertTrue(Game.render().texts().containsAll(List.of("World tier 2", "North · tier 3", "Wolves", "They howl.",
                "just now", "1h 2m ago", "Dawn", "The pack came.")));
    }

    @Test
    void directorTabAppearsWithItsSnapshotAndRunsCommands() {
        ClientPacketListener server = open(MenuScreen.Tab.JOBS, "story");
        assertTrue(server.payloads.contains(request("story_director", "")));
        // The Director tab stays hidden until a director snapshot arrives, even though it was
        // requested.
        assertFalse(Game.render().texts().contains("Director"));
        server.deliver(new Payloads.DirectorSnapshot(true, 0, 0, 0, true,
                List.of(new Payloads.DirectorArc("a1", "Wolves", false, List.of("spawn"))),
                List.of(new Payloads.DirectorRegion("n", "North", 12, 2, 1)),
                List.of(new Payloads.DirectorSiege(9, "Siege", 125, 3)),
                List.of(new Payloads.DirectorLog(7, 30, "Emma", "weather rain", true, false))));
        click("Director");
        assertEquals(request("story_director", ""), server.payloads.getLast());
        // The siege's 125 seconds render as 2:05. The region's 12, 2 and 1 become threat, tier and
        // online count.
        assertTrue(Game.render().texts().containsAll(List.of("Admin: no budget limit", "threat 12 · T2 · 1 online",
                "Siege 2:05 · 3 alive", "#7 Emma: weather rain")));
        for (String label : List.of("Rain", "Midnight", "Brake 30m", "Start", "spawn", "Stop", "Undo")) click(label);
        click("spawn", true);
        // Stop uses siege id 9 and Undo uses log id 7. A shift-click on a beat appends the
        // player's name, Emma.
        assertEquals(List.of("story weather rain", "story time midnight", "story brake 30", "story arc start a1",
                "story beat a1 spawn", "story siege stop 9", "story undo 7", "story beat a1 spawn Emma"), server.commands);
        assertEquals(request("story_director", ""), server.payloads.getLast());
    }

    @Test
    void tabsFollowTheServersModules() {
        open(MenuScreen.Tab.JOBS);
        List<String> plain = Game.render().texts();
        assertTrue(plain.containsAll(List.of("Jobs", "Quests", "Top", "Teleports")));
        assertFalse(plain.stream().anyMatch(List.of("Land", "Market", "Journal", "Director", "Quest Book")::contains));

        // Joining again replaces the session, so the tab list is rebuilt for the new modules.
        open(MenuScreen.Tab.JOBS, "claims", "market", "story", "quests");
        assertTrue(Game.render().texts().containsAll(List.of("Land", "Market", "Journal", "Quest Book")));
        click("Quest Book");
        // Quest Book opens its own screen rather than a menu tab.
        assertInstanceOf(QuestBookScreen.class, MC.gui.screen());
    }
}
