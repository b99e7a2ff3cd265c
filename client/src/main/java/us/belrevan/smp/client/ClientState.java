/*
 * Holds static, unsynchronised, client-side copies of the latest server payloads, which network
 * handlers and CameraHudSync overwrite and rendering code reads. connected and has depend on
 * welcome, and reset clears everything back to the disconnected state.
 */
package us.belrevan.smp.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

import us.belrevan.smp.protocol.Payloads;

/** Client-side cache of everything the server has pushed. Rendering and screens read this. */
public final class ClientState {
    private ClientState() {}

    public static Payloads.Welcome welcome;
    public static Payloads.JobsSnapshot jobs;
    /**
     * Final and cleared in place, so callers holding this map keep a valid reference after reset.
     */
    public static final Map<String, Payloads.JobDetail> details = new HashMap<>();
    public static Payloads.QuestsSnapshot quests;
    public static Payloads.Leaderboard leaderboard;
    /** Top-levels leaderboard fetched directly. */
    public static Payloads.Leaderboard topLevels;
    /** Top-balance leaderboard fetched directly. */
    public static Payloads.Leaderboard topBal;
    public static Payloads.TeleportSnapshot teleports;
    public static Payloads.HudUpdate hud;
    public static Payloads.LandSnapshot land;
    public static Payloads.LandHud landHud;
    public static Payloads.StoryJournal journal;
    public static Payloads.StoryHud storyHud;
    public static Payloads.DirectorSnapshot director;
    /** Story-book overview. */
    public static Payloads.QuestBook questBook;

    /** True if the installed mod is older than what the server speaks. */
    public static boolean outdated;

    /** Client-side hat item stack for the local player. */
    public static ItemStack selfHat;

    /**
     * Only true after a welcome has arrived and the mod is not marked outdated.
     */
    public static boolean connected() { return welcome != null && !outdated; }
    /**
     * Unlike connected, this ignores the outdated flag.
     */
    public static boolean has(String module) { return welcome != null && welcome.modules().contains(module); }

    /**
     * Never returns null, so callers can iterate without checking.
     */
    public static List<Payloads.JobEntry> jobList() { return jobs == null ? List.of() : jobs.jobs(); }

    public static void reset() {
        welcome = null; jobs = null; details.clear(); quests = null;
        leaderboard = null; topLevels = null; topBal = null; teleports = null;
        hud = null; land = null; landHud = null; journal = null;
        storyHud = null; director = null; questBook = null; outdated = false;
        selfHat = null;
    }
}
