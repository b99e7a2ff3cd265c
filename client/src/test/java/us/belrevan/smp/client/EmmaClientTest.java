/*
 * Exercises client start-up and payload handling through the Game host. It covers registration
 * from fabric.mod.json, the Hello/Welcome handshake and its protocol check, and the menu key's
 * replies when the menu cannot open. It also shows how Leaderboard, SelfHat and OpenScreen
 * payloads land in ClientState or open screens.
 */
package us.belrevan.smp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static us.belrevan.smp.client.Game.MC;
import static us.belrevan.smp.client.Game.request;

import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.component.DataComponents;
import org.junit.jupiter.api.Test;

import us.belrevan.smp.protocol.Payloads;

class EmmaClientTest {
    @Test
    void startsFromFabricModJson() {
        Game.join();
        assertEquals("1.0.0", FabricLoader.getInstance().getModContainer("emma-smp-client")
                .orElseThrow().getMetadata().getVersion().getFriendlyString());
        assertTrue(PayloadTypeRegistry.clientboundPlay().contains(Payloads.QuestBook.TYPE.id()));
        // Two HUD elements are registered, StatusHud first in the registry's order.
        assertEquals(2, HudElementRegistry.elements().size());
        assertInstanceOf(StatusHud.class, HudElementRegistry.elements().iterator().next());
    }

    @Test
    void handshakeSendsHelloAndWelcomeAsksForJobs() {
        ClientPacketListener server = Game.connect("Emma", Game.MOD_CHANNELS);
        // On connect the client's only packet is Hello with protocol 1 and the mod version. A
        // Welcome with the same protocol marks it connected, records the server's modules and
        // requests the job list.
        assertEquals(List.of(new Payloads.Hello(1, "1.0.0")), server.payloads);
        server.deliver(new Payloads.Welcome(1, "2.0", List.of("claims")));
        assertTrue(ClientState.connected());
        assertTrue(ClientState.has("claims"));
        assertEquals(request("jobs", ""), server.payloads.getLast());

        Game.pressMenuKey();
        assertInstanceOf(MenuScreen.class, MC.gui.screen());

        MC.disconnect();
        assertFalse(ClientState.connected());
        assertNull(ClientState.welcome);
    }

    @Test
    void newerServerProtocolMarksTheClientOutdated() {
        ClientPacketListener server = Game.connect("Emma", Game.MOD_CHANNELS);
        // A Welcome with protocol 2 marks the client outdated and not connected, yet its module
        // list is still recorded. No jobs request follows, and the menu key posts a chat message
        // instead of opening a screen.
        server.deliver(new Payloads.Welcome(2, "3.0", List.of("claims")));
        assertTrue(ClientState.outdated);
        assertFalse(ClientState.connected());
        assertTrue(ClientState.has("claims"));
        assertEquals(1, server.payloads.size(), "no jobs request");
        Game.pressMenuKey();
        assertNull(MC.gui.screen());
        assertEquals("Your Emma SMP client is out of date. Update it to use the menu.",
                MC.player.messages.getLast().getString());
    }

    @Test
    void serverWithoutTheModGetsNothingAndTheKeySaysSo() {
        // A server without the mod's channels gets no payloads. The menu key says why, and
        // EmmaClient.command still sends the command with its leading slash removed.
        ClientPacketListener server = Game.connect("Emma", Set.of());
        assertTrue(server.payloads.isEmpty());
        Game.pressMenuKey();
        assertNull(MC.gui.screen());
        assertEquals("This server does not run Emma SMP.", MC.player.messages.getLast().getString());
        EmmaClient.command("/spawn");
        assertEquals(List.of("spawn"), server.commands);
    }

    @Test
    void menuKeyWithoutAPlayerIsConsumedAndIgnored() {
        Game.join();
        // With no player the press is dropped rather than kept: a later tick with a player opens
        // nothing.
        MC.player = null;
        Game.pressMenuKey();
        assertNull(MC.gui.screen());
        MC.player = new net.minecraft.client.player.LocalPlayer("Emma");
        MC.tick();
        assertNull(MC.gui.screen(), "the press was not kept for later");
    }

    @Test
    void leaderboardsAreFiledByBoard() {
        ClientPacketListener server = Game.join();
        Payloads.Leaderboard bal = new Payloads.Leaderboard("BalTop", "Richest", List.of());
        Payloads.Leaderboard total = new Payloads.Leaderboard("", "Levels", List.of());
        Payloads.Leaderboard miner = new Payloads.Leaderboard("miner", "Miners", List.of());
        // The board id picks the ClientState slot: BalTop goes to topBal, the empty id and TOTAL
        // to topLevels, and a job id such as miner to leaderboard. A later board replaces the
        // earlier one in its slot.
        server.deliver(bal);
        server.deliver(total);
        server.deliver(miner);
        assertEquals(bal, ClientState.topBal);
        assertEquals(total, ClientState.topLevels);
        assertEquals(miner, ClientState.leaderboard);
        server.deliver(new Payloads.Leaderboard("TOTAL", "All", List.of()));
        assertEquals("All", ClientState.topLevels.title());
    }

    @Test
    void selfHatBecomesAPaperModelAndEmptyClearsIt() {
        ClientPacketListener server = Game.join();
        // A hat name becomes a paper item whose custom model data string is the name under the
        // emma namespace; an empty name sets the hat to null.
        server.deliver(new Payloads.SelfHat("crown"));
        assertEquals(List.of("emma:crown"), ClientState.selfHat.get(DataComponents.CUSTOM_MODEL_DATA).strings());
        assertEquals("minecraft:paper", net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getKey(ClientState.selfHat.getItem()).toString());
        server.deliver(new Payloads.SelfHat(""));
        assertNull(ClientState.selfHat);
    }

    @Test
    void openScreenPicksTheTabAndUnknownNamesOpenJobs() {
        ClientPacketListener server = Game.join("claims", "quests");
        // Names match exactly: "land" requests the land tab, but "Land" falls back to jobs. The
        // quest book opens over the menu and closing it returns to that menu. Opened with no
        // screen, closing it leaves a new menu on the Quests tab.
        server.deliver(new Payloads.OpenScreen("land"));
        assertEquals(request("land", ""), server.payloads.getLast());
        server.deliver(new Payloads.OpenScreen("Land"));
        assertEquals(request("jobs", ""), server.payloads.getLast());

        MenuScreen menu = (MenuScreen) MC.gui.screen();
        server.deliver(new Payloads.OpenScreen("quest_book"));
        QuestBookScreen book = assertInstanceOf(QuestBookScreen.class, MC.gui.screen());
        assertEquals(request("quest_book", ""), server.payloads.getLast());
        book.onClose();
        assertSame(menu, MC.gui.screen());

        MC.gui.setScreen(null);
        server.deliver(new Payloads.OpenScreen("quest_book"));
        MC.gui.screen().onClose();
        assertEquals(request("quests", ""), server.payloads.getLast(), "a fresh menu on the Quests tab");
    }
}
