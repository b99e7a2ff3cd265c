/*
 * Tests the status HUD drawn from server payloads. It checks the order, vertical spacing, right
 * alignment and colour of its lines. Lines with empty data are dropped, land with a name shows the
 * ⌂ mark, and nothing is drawn while the debug overlay is shown or after a Welcome for another
 * protocol.
 */
package us.belrevan.smp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static us.belrevan.smp.client.Game.MC;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import org.junit.jupiter.api.Test;

import us.belrevan.smp.protocol.Payloads;

class StatusHudTest {
    @Test
    void showsServerStateRightAligned() {
        ClientPacketListener server = Game.join();
        server.deliver(new Payloads.HudUpdate("$1,250", 9.5, 20, true, true));
        server.deliver(new Payloads.LandHud("", 0));
        server.deliver(MenuScreenTest.JOBS);
        server.deliver(new Payloads.StoryHud("North", 9, "Siege", 125, 3));
        GuiGraphicsExtractor g = Game.render();
        // An empty land name shows "Wilderness". The miner's 30 of 120 gives 25%, and the siege's
        // 125 seconds give 2:05.
        assertEquals(List.of("$1,250", "❤ 9.5/20", "Wilderness", "Miner Lv.3 (25%)", "North · tier 9", "⚔ Siege 2:05 · 3 left"),
                g.texts());
        // Lines start at y 4 and step down by 11.
        assertEquals(List.of(4, 15, 26, 37, 48, 59), g.drawn().stream().map(GuiGraphicsExtractor.Drawn::y).toList());
        // Each line ends 4 pixels from the right edge of the GUI.
        assertTrue(g.drawn().stream().allMatch(d -> d.x() + d.width() == g.guiWidth() - 4));
        assertEquals(0xFFAA0000, g.find("North · tier 9").color());

        server.deliver(new Payloads.HudUpdate("", 10, 20, true, false));
        server.deliver(new Payloads.LandHud("Oak", 0x00AA00));
        // An empty money string drops that line. The health update also vanishes, leaving the land
        // line first.
        assertEquals(List.of("⌂ Oak", "Miner Lv.3 (25%)"), Game.render().texts().subList(0, 2));

        MC.getDebugOverlay().shown = true;
        assertTrue(Game.render().texts().isEmpty());
        MC.getDebugOverlay().shown = false;
        // Protocol 2 differs from what this client speaks, so the whole HUD is hidden.
        server.deliver(new Payloads.Welcome(2, "3.0", List.of()));
        assertTrue(Game.render().texts().isEmpty(), "an outdated client shows nothing");
    }
}
