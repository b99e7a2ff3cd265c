/*
 * Does the game's part for one short session and no more: loads the mod's entrypoints from
 * fabric.mod.json through the stand-in loader, puts a player in a level, joins a stand-in server
 * that runs the mod, opens the menu with its key, prints the text of one frame, then clicks the
 * first job's Join button and prints the command the server received.
 */
package us.belrevan.smp.example;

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
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import us.belrevan.smp.protocol.Payloads;

public final class Session {
    private Session() {
    }

    public static void main(String[] args) {
        FabricLoader loader = FabricLoader.getInstance();
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);

        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer("Emma");
        mc.level.players().add(mc.player);
        ClientPacketListener server = new ClientPacketListener(Set.of(Payloads.Hello.TYPE.id(), Payloads.Request.TYPE.id()));
        mc.join(server);
        serve(server);

        KeyMapping.click(74); // J, by its GLFW key code
        mc.tick();
        serve(server);
        GuiGraphicsExtractor frame = mc.render(-1, -1);
        System.out.println("--- frame ---");
        frame.texts().forEach(System.out::println);

        GuiGraphicsExtractor.Drawn join = frame.find("Join");
        mc.gui.screen().mouseClicked(new MouseButtonEvent(join.x() + 1, join.y() + 1, false), false);
        System.out.println("--- server received ---");
        server.commands.forEach(command -> System.out.println("/" + command));
    }

    /** The server's side: answers what the client sent since the last call. */
    private static void serve(ClientPacketListener server) {
        while (!server.payloads.isEmpty()) {
            CustomPacketPayload payload = server.payloads.removeFirst();
            if (payload instanceof Payloads.Hello hello) {
                System.out.println("server: hello from client " + hello.modVersion() + ", protocol " + hello.protocolVersion());
                server.deliver(new Payloads.Welcome(1, "1.0.0", List.of("economy", "quests")));
                server.deliver(new Payloads.HudUpdate("$1,250", 20, 20, false, false));
            } else if (payload instanceof Payloads.Request request && request.kind().equals("jobs")) {
                server.deliver(new Payloads.JobsSnapshot(List.of(
                        new Payloads.JobEntry("farmer", "Farmer", 0x55FF55, "minecraft:wheat", List.of("Grow crops."),
                                false, 0, 50, 0, 100, ""),
                        new Payloads.JobEntry("miner", "Miner", 0xAAAAAA, "minecraft:iron_pickaxe", List.of("Mine ores."),
                                true, 3, 50, 30, 120, "Apprentice")), 1, 3, 42.5, "$"));
            }
        }
    }
}
