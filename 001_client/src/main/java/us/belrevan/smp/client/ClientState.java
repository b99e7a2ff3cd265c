package us.belrevan.smp.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

import us.belrevan.smp.protocol.Payloads;

/**
 * The single store of everything the client knows from the server.
 * Screens and the HUD read it. Cleared on join and on disconnect, so a menu
 * shows nothing rather than stale numbers from an earlier server.
 */
public final class ClientState {
    private ClientState() {}

    /** Null until the server has answered {@link Payloads.Hello}. A client connecting to a
     *  server without emma-smp gets nothing and never looks ready. */
    public static Payloads.Welcome welcome;
    public static Payloads.JobsSnapshot jobs;
    /** Detail pages keyed by job id. */
    public static final Map<String, Payloads.JobDetail> details = new HashMap<>();
    public static Payloads.QuestsSnapshot quests;
    public static Payloads.Leaderboard leaderboard;
    public static Payloads.TeleportSnapshot teleports;
    /** The live HUD snapshot; null until the server sends one. */
    public static Payloads.HudUpdate hud;
    public static Payloads.LandSnapshot land;
    public static Payloads.LandHud landHud;
    public static Payloads.StoryJournal journal;
    public static Payloads.StoryHud storyHud;
    /** The server's director snapshot; null until the first one arrives. */
    public static Payloads.DirectorSnapshot director;
    /**
     * Set when the server's Welcome carries a protocol version other than 1. The Welcome is still
     * kept, so has() answers while connected() stays false.
     */
    public static boolean outdated;
    /** The worn hat as an item, or null when none is worn. */
    public static ItemStack selfHat;

    /**
     * Ready only after a Welcome arrived and its protocol version matched. Before any Welcome, and
     * on a mismatched server, this is false.
     */
    public static boolean connected() {
        return welcome != null && !outdated;
    }

    /**
     * False before the Welcome, so every module reads as absent until the server has answered.
     */
    public static boolean has(String module) {
        return welcome != null && welcome.modules().contains(module);
    }

    /**
     * Never null: before the first snapshot this is an empty list, so callers can iterate without
     * a check.
     */
    public static List<Payloads.JobEntry> jobList() {
        return jobs == null ? List.of() : jobs.jobs();
    }

    /**
     * Every field must go back to its pre-Welcome value here, including the details map and the
     * outdated flag. A field left out would leak from one server to the next.
     */
    public static void reset() {
        welcome = null;
        jobs = null;
        details.clear();
        quests = null;
        leaderboard = null;
        teleports = null;
        hud = null;
        land = null;
        landHud = null;
        journal = null;
        storyHud = null;
        director = null;
        outdated = false;
        selfHat = null;
    }
}
