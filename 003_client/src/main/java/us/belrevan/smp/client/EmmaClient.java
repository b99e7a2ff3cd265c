package us.belrevan.smp.client;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomModelData;

import us.belrevan.smp.protocol.EmmaProtocol;
import us.belrevan.smp.protocol.Payloads;

public final class EmmaClient implements ClientModInitializer {

    public static final String NS = "emma_smp_client";

    private static KeyMapping menuKey;

    @Override
    public void onInitializeClient() {
        EmmaProtocol.register();

        KeyMapping.Category category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath(NS, "main"));
        // Different default key when JourneyMap is loaded.
        int key = FabricLoader.getInstance().isModLoaded("journeymap")
                ? 14 : 13;
        menuKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key." + NS + ".menu", key, category));

        // ---- lifecycle: identify ourselves to this server ----
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Reset before Hello so data from the previous server is never shown here. A server
            // without the Hello channel gets nothing and leaves the state empty.
            ClientState.reset();
            if (ClientPlayNetworking.canSend(Payloads.Hello.TYPE)) {
                // Falls back to "dev" when no mod container with this id is found.
                String version = FabricLoader.getInstance().getModContainer("emma-smp-client")
                        .map(c -> c.getMetadata().getVersion().getFriendlyString())
                        .orElse("dev");
                ClientPlayNetworking.send(new Payloads.Hello(1, version));
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ClientState.reset());

        // ---- server -> client inbound ----
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Welcome.TYPE, (p, ctx) -> {
            ClientState.welcome = p;
            // Any protocol other than 1, the version sent in Hello, marks the client outdated.
            // Then no jobs request is sent and the menu key shows the outdated message.
            ClientState.outdated = p.protocolVersion() != 1;
            if (!ClientState.outdated) {
                request("jobs", "");
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(Payloads.JobsSnapshot.TYPE, (p, ctx) ->
                ClientState.jobs = p);
        ClientPlayNetworking.registerGlobalReceiver(Payloads.JobDetail.TYPE, (p, ctx) ->
                ClientState.details.put(p.jobId(), p));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.QuestsSnapshot.TYPE, (p, ctx) ->
                ClientState.quests = p);
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Leaderboard.TYPE, (p, ctx) ->
                ClientState.leaderboard = p);
        ClientPlayNetworking.registerGlobalReceiver(Payloads.TeleportSnapshot.TYPE, (p, ctx) ->
                ClientState.teleports = p);
        ClientPlayNetworking.registerGlobalReceiver(Payloads.HudUpdate.TYPE, (p, ctx) ->
                ClientState.hud = p);
        ClientPlayNetworking.registerGlobalReceiver(Payloads.SelfHat.TYPE, (p, ctx) ->
                ClientState.selfHat = selfHatItem(p.model()));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.LandSnapshot.TYPE, (p, ctx) ->
                ClientState.land = p);
        ClientPlayNetworking.registerGlobalReceiver(Payloads.LandHud.TYPE, (p, ctx) ->
                ClientState.landHud = p);
        ClientPlayNetworking.registerGlobalReceiver(Payloads.StoryJournal.TYPE, (p, ctx) ->
                ClientState.journal = p);
        ClientPlayNetworking.registerGlobalReceiver(Payloads.StoryHud.TYPE, (p, ctx) ->
                ClientState.storyHud = p);
        ClientPlayNetworking.registerGlobalReceiver(Payloads.DirectorSnapshot.TYPE, (p, ctx) -> {
            // Only the first director snapshot since the last reset rebuilds the tabs of an open
            // menu. Later snapshots just replace the data, so a menu opened before it arrived
            // still picks up the tabs it adds.
            boolean first = ClientState.director == null;
            ClientState.director = p;
            if (first && Minecraft.getInstance().gui.screen() instanceof MenuScreen m) {
                m.tabsChanged();
            }
        });

        // The server asks to open a menu tab.
        ClientPlayNetworking.registerGlobalReceiver(Payloads.OpenScreen.TYPE, (p, ctx) ->
                openMenu(switch (p.screen()) {
                    case "quests" -> MenuScreen.Tab.QUESTS;
                    case "top" -> MenuScreen.Tab.TOP;
                    case "land" -> MenuScreen.Tab.LAND;
                    case "market" -> MenuScreen.Tab.MARKET;
                    case "journal" -> MenuScreen.Tab.JOURNAL;
                    case "teleports" -> MenuScreen.Tab.TELEPORTS;
                    // Unknown or missing screen names open the jobs tab.
                    default -> MenuScreen.Tab.JOBS;
                }));

        // ---- open the menu on key ----
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Drains every queued press this tick. Presses without a player are still consumed, so
            // they do not fire later.
            while (menuKey.consumeClick()) {
                if (client.player == null) continue;
                if (ClientState.connected()) {
                    openMenu(MenuScreen.Tab.JOBS);
                } else {
                    client.player.sendSystemMessage(Component.translatable(
                            ClientState.outdated ? NS + ".outdated" : NS + ".not_supported"));
                }
            }
        });

        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(NS, "status"), new StatusHud());
    }

    /** Opens the client menu on the given tab. */
    public static void openMenu(MenuScreen.Tab tab) {
        Minecraft mc = Minecraft.getInstance();
        // Replaces any open screen, including an open menu, with a new one on the given tab.
        mc.gui.setScreen(new MenuScreen(tab));
    }

    /**
     * A paper item carrying the server-named model, or null for none.
     */
    static ItemStack selfHatItem(String model) {
        // An empty model name means no hat, and the stored hat becomes null.
        if (model.isEmpty()) return null;
        ItemStack stack = new ItemStack(Items.PAPER);
        // The model name goes in the strings list with an "emma:" prefix, so "crown" becomes
        // "emma:crown"; the float, flag and colour lists stay empty.
        stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(
                List.of(), List.of(), List.of("emma:" + model), List.of()));
        return stack;
    }

    /** Ask the server for fresh data of one panel. */
    public static void request(String kind, String arg) {
        // Dropped silently when the server has not registered the request channel.
        if (ClientPlayNetworking.canSend(Payloads.Request.TYPE)) {
            ClientPlayNetworking.send(new Payloads.Request(kind, arg));
        }
    }

    /** Runs a server command as the player (slash optional). */
    public static void command(String command) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn != null) {
            // Only one leading slash is stripped, since sendCommand takes the command without it.
            // With no connection the command is ignored.
            conn.sendCommand(command.startsWith("/") ? command.substring(1) : command);
        }
    }
}
