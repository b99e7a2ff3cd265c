/*
 * Stands in for the game and the server in tests. The static block runs the mod's main and client
 * entrypoints once, when the class first loads. connect and join build a fresh level, player and
 * packet listener, which later calls reach through the shared server field. render keeps the last
 * frame in frame so a failed click can list what was drawn.
 */
package us.belrevan.smp.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

import us.belrevan.smp.protocol.Payloads;

/** Test host: starts the mod from fabric.mod.json once, then plays the game's and the server's part. */
final class Game {
    static final Minecraft MC = Minecraft.getInstance();
    static final Set<Identifier> MOD_CHANNELS = Set.of(Payloads.Hello.TYPE.id(), Payloads.Request.TYPE.id());
    static ClientPacketListener server;
    static GuiGraphicsExtractor frame;

    static {
        FabricLoader loader = FabricLoader.getInstance();
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }

    private Game() {
    }

    /** A fresh player joins a server with these channels. */
    static ClientPacketListener connect(String name, Set<Identifier> channels) {
        // Disconnecting first runs the client's disconnect handling, which clears the previous
        // welcome, before the new player joins.
        if (MC.getConnection() != null) MC.disconnect();
        MC.gui.setScreen(null);
        MC.level = new ClientLevel();
        MC.player = new LocalPlayer(name);
        MC.level.players().add(MC.player);
        server = new ClientPacketListener(channels);
        MC.join(server);
        return server;
    }

    /** Joins a server running the mod with these modules; the handshake is answered and forgotten. */
    static ClientPacketListener join(String... modules) {
        connect("Emma", MOD_CHANNELS);
        // Protocol 1 matches the client's Hello, so the handshake completes. Clearing the payloads
        // leaves only traffic sent after the join for the test to check.
        server.deliver(new Payloads.Welcome(1, "1.0.0", List.of(modules)));
        server.payloads.clear();
        return server;
    }

    static void pressMenuKey() {
        KeyMapping.click(GLFW.GLFW_KEY_J);
        // A tick follows the click so the press is handled before the caller inspects the screen.
        MC.tick();
    }

    static GuiGraphicsExtractor render() {
        return frame = MC.render(-1, -1);
    }

    static void click(int x, int y, boolean shift) {
        MC.gui.screen().mouseClicked(new MouseButtonEvent(x, y, shift), false);
    }

    /** Clicks the first text with this label in a fresh frame. */
    static void click(String label, boolean shift) {
        GuiGraphicsExtractor.Drawn d = render().find(label);
        assertNotNull(d, label + " is not drawn in " + frame.texts());
        // The click lands at the label's horizontal centre, one pixel below its top edge.
        click(d.x() + d.width() / 2, d.y() + 1, shift);
    }

    static void click(String label) {
        click(label, false);
    }

    static Payloads.Request request(String kind, String arg) {
        return new Payloads.Request(kind, arg);
    }
}
