/*
 * Checks that a spectator camera account mirrors another account's HUD through a snapshot file in
 * the shared sync directory. It also checks the camera's own upkeep: ignoring stale snapshots,
 * closing dialogs, retrying respawn, and an idle scorecard switched by the opacity file's fourth
 * field. primaryThenCamera runs the primary client first so the snapshot exists, then swaps in the
 * camera player. cleanUp deletes both files after each test.
 */
package us.belrevan.smp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static us.belrevan.smp.client.Game.MC;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import us.belrevan.smp.protocol.Payloads;

class CameraHudSyncTest {
    static final Path SNAPSHOT = SharedSyncDir.file("emma_hud_sync.bin");
    static final Path CONFIG = SharedSyncDir.file("emma_camera_opacity.txt");
    /**
     * These are only ever delivered to the primary, so finding them in ClientState after the
     * camera joins shows they came through the snapshot.
     */
    static final Payloads.HudUpdate HUD = new Payloads.HudUpdate("$1,250", 9.5, 20, true, true);
    static final Payloads.QuestsSnapshot QUESTS = new Payloads.QuestsSnapshot(
            List.of(new Payloads.QuestEntry("miner", "q1", "Mine ten blocks of deepslate today", 3, 10, false, "$5")), 600);

    @AfterEach
    void cleanUp() throws IOException {
        Files.deleteIfExists(SNAPSHOT);
        Files.deleteIfExists(CONFIG);
    }

    /** The primary player's client writes its HUD; a camera account then joins as a spectator. */
    static ClientPacketListener primaryThenCamera() {
        ClientPacketListener primary = Game.join();
        primary.deliver(HUD);
        primary.deliver(MenuScreenTest.JOBS);
        primary.deliver(QUESTS);
        primary.deliver(new Payloads.LandHud("Oak", 0x00AA00));
        MC.player.setHealth(15);
        MC.player.getInventory().setSelectedSlot(2);
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        sword.set(DataComponents.DAMAGE, 5);
        sword.set(DataComponents.MAX_DAMAGE, 100);
        MC.player.getInventory().setItem(0, sword);
        MC.player.experienceLevel = 7;
        // The snapshot must exist after these two ticks, before the camera account joins.
        MC.tick();
        MC.tick();
        assertTrue(Files.isRegularFile(SNAPSHOT));

        ClientPacketListener camera = Game.join();
        // The camera is a new spectator player; its two ticks are where the mirror is expected to
        // take up the snapshot.
        MC.player = new net.minecraft.client.player.LocalPlayer("EmmaCamera");
        MC.player.gameMode = GameType.SPECTATOR;
        MC.tick();
        MC.tick();
        return camera;
    }

    @Test
    void cameraSpectatorMirrorsThePrimaryPlayersHud() {
        // Beyond the mod's state, the mirror copies the primary's health, experience level,
        // selected slot and item damage. Slot 1, never filled, stays empty, and the camera asks
        // its own server for the "top" board.
        ClientPacketListener camera = primaryThenCamera();
        assertTrue(CameraHudSync.isMirrorActive());
        assertEquals(HUD, ClientState.hud);
        assertEquals(QUESTS, ClientState.quests);
        assertEquals(List.of("miner"), ClientState.jobList().stream().map(Payloads.JobEntry::id).toList());
        assertEquals("Oak", ClientState.landHud.name());
        assertEquals(15, MC.player.getHealth());
        assertEquals(7, MC.player.experienceLevel);
        assertEquals(2, MC.player.getInventory().getSelectedSlot());
        ItemStack sword = MC.player.getInventory().getItem(0);
        assertEquals(Items.DIAMOND_SWORD, sword.getItem());
        assertEquals(5, sword.getDamageValue());
        assertTrue(MC.player.getInventory().getItem(1).isEmpty());
        assertTrue(camera.payloads.contains(Game.request("top", "")));

        // While mirroring, HUD and quest payloads from the camera's own server are dropped, and
        // StatusHud still draws the mirrored balance.
        camera.deliver(new Payloads.HudUpdate("$0", 1, 20, false, false));
        camera.deliver(new Payloads.QuestsSnapshot(List.of(), 0));
        assertEquals(HUD, ClientState.hud, "local HUD payloads are dropped while mirroring");
        assertEquals(QUESTS, ClientState.quests);
        assertTrue(Game.render().texts().contains("$1,250"));
    }

    @Test
    void staleSnapshotIsIgnored() throws IOException {
        primaryThenCamera();
        byte[] bytes = Files.readAllBytes(SNAPSHOT);
        // The test treats the eight bytes at offset 4 as the snapshot's write time in epoch
        // milliseconds. Backdating it one minute must make the mirror refuse the file after a
        // reset.
        ByteBuffer.wrap(bytes).putLong(4, System.currentTimeMillis() - 60_000);
        Files.write(SNAPSHOT, bytes);
        CameraHudSync.reset();
        ClientState.hud = null;
        MC.tick();
        MC.tick();
        assertFalse(CameraHudSync.isMirrorActive());
        assertNull(ClientState.hud);
    }

    @Test
    void cameraClosesDialogsAndRespawnsFromDeath() throws IOException {
        primaryThenCamera();
        // With no snapshot the camera still closes an open dialog within 20 ticks.
        Files.delete(SNAPSHOT);
        MC.gui.setScreen(new ConfirmScreen(Component.literal("Sure?")));
        for (int i = 0; i < 20; i++) MC.tick();
        assertNull(MC.gui.screen());

        MC.gui.setScreen(new DeathScreen());
        MC.player.setHealth(0);
        // Respawn is requested on the first tick at zero health, then retried only every 20 ticks.
        // The death screen survives 19 more ticks even at full health; the 20th sends request 2
        // and clears it.
        MC.tick();
        assertEquals(1, MC.player.respawnRequests);
        MC.player.setHealth(20);
        for (int i = 0; i < 19; i++) MC.tick();
        assertTrue(MC.gui.screen() instanceof DeathScreen, "waits for the next retry");
        MC.tick();
        assertEquals(2, MC.player.respawnRequests);
        assertNull(MC.gui.screen());
    }

    @Test
    void scorecardFollowsTheConfiguredMode() throws Exception {
        ClientPacketListener camera = primaryThenCamera();
        // Bob, in survival at 42 ms, is listed, and the count reads 1 with the spectator Cam added
        // too. The fourth field "on" also shows the board, the primary's quest wrapped to "Mine
        // ten blocks of", and its 3/10 progress; "off" hides the card.
        camera.getOnlinePlayers().add(new PlayerInfo(new GameProfile(UUID.randomUUID(), "Bob"), GameType.SURVIVAL, 42));
        camera.getOnlinePlayers().add(new PlayerInfo(new GameProfile(UUID.randomUUID(), "Cam"), GameType.SPECTATOR, 1));
        camera.deliver(new Payloads.Leaderboard("total", "Levels", List.of(new Payloads.BoardEntry(1, "Emma", "120"))));
        Files.writeString(CONFIG, "100,-1,100,on");
        Thread.sleep(310);
        assertTrue(Game.render().texts().containsAll(List.of("★ EMMA SMP SCORECARD", "🏆 Top Job Levels", "#1 Emma", "120",
                "📜 Emma's Daily Quests", "Mine ten blocks of", "3/10", "🟢 Online (1)", "• Bob", "42ms")));

        Files.writeString(CONFIG, "100,-1,100,off");
        Thread.sleep(310);
        assertFalse(Game.render().texts().contains("★ EMMA SMP SCORECARD"));
    }

    @Test
    void scorecardRules() {
        // A false first flag gives HIDDEN. Without data, LOADING holds below 15_000, HIDDEN starts
        // at 15_000 and 30_000 is LOADING again. A true second flag at 15_001 gives EMPTY.
        assertEquals(IdleScorecardHud.Board.HIDDEN, IdleScorecardHud.boardState(false, true, true, 1_000));
        assertEquals(IdleScorecardHud.Board.LOADING, IdleScorecardHud.boardState(true, false, false, 5_000));
        assertEquals(IdleScorecardHud.Board.LOADING, IdleScorecardHud.boardState(true, false, false, 14_999));
        assertEquals(IdleScorecardHud.Board.HIDDEN, IdleScorecardHud.boardState(true, false, false, 15_000));
        assertEquals(IdleScorecardHud.Board.EMPTY, IdleScorecardHud.boardState(true, true, false, 15_001));
        assertEquals(IdleScorecardHud.Board.LOADING, IdleScorecardHud.boardState(true, false, false, 30_000), "a fresh grace");

        // This ink measures 6 px per character, so width 42 fits 7 characters and width 30 fits 5.
        IdleScorecardHud.Ink ink = new IdleScorecardHud.Ink() {
            @Override public void text(String s, int x, int y, int color) { }
            @Override public int width(String s) { return s.length() * 6; }
        };
        // wrap collapses runs of spaces and cuts a word longer than a line at the width (abcdefg,
        // hij). When text remains past the two-line limit, the last line ends in an ellipsis
        // within its five characters, as in "cc d…".
        assertEquals(List.of("one two", "three"), IdleScorecardHud.wrap(ink, "  one   two three ", 42, 2));
        assertEquals(List.of("abcdefg", "hij"), IdleScorecardHud.wrap(ink, "abcdefghij", 42, 2));
        assertEquals(List.of("aa bb", "cc d…"), IdleScorecardHud.wrap(ink, "aa bb cc dd ee", 30, 2));
    }
}
