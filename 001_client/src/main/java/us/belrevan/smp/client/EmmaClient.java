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
import org.lwjgl.glfw.GLFW;

import us.belrevan.smp.protocol.EmmaProtocol;
import us.belrevan.smp.protocol.Payloads;

/**
 * Client entry point: registers the protocol, the menu key, the payload
 * receivers and the status HUD.
 */
public final class EmmaClient implements ClientModInitializer {
    /**
     * Namespace shared by the key category, the HUD element id and the key translation name.
     */
    public static final String NS = "emma_smp_client";

    private static KeyMapping menuKey;

    @Override
    public void onInitializeClient() {
        EmmaProtocol.register();

        KeyMapping.Category category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath(NS, "main"));
        // J is taken when JourneyMap runs, so fall back to K.
        int key = FabricLoader.getInstance().isModLoaded("journeymap")
                ? GLFW.GLFW_KEY_K : GLFW.GLFW_KEY_J;
        menuKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key." + NS + ".menu", key, category));

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Cleared before the Hello is sent, so the reply from this server lands in an empty
            // state.
            ClientState.reset();
            // Only say hello to servers that registered the channel.
            if (ClientPlayNetworking.canSend(Payloads.Hello.TYPE)) {
                // Falls back to "dev" when no mod container with this id is found.
                String version = FabricLoader.getInstance().getModContainer("emma-smp-client")
                        .map(m -> m.getMetadata().getVersion().getFriendlyString())
                        .orElse("dev");
                // The 1 is the protocol version. It must match the check on the Welcome below, or
                // this client would mark its own server as outdated.
                ClientPlayNetworking.send(new Payloads.Hello(1, version));
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> ClientState.reset());

        ClientPlayNetworking.registerGlobalReceiver(Payloads.Welcome.TYPE, (p, ctx) -> {
            ClientState.welcome = p;
            // Any version other than 1 marks the server outdated. The menu key then shows the
            // outdated message instead of opening.
            ClientState.outdated = p.protocolVersion() != 1;
            if (!ClientState.outdated) {
                // Jobs are requested at once because both the menu key and unknown OpenScreen
                // names open the Jobs tab.
                request("jobs", "");
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(Payloads.JobsSnapshot.TYPE,
                (p, ctx) -> ClientState.jobs = p);
        // One page per job id; a newer page for the same job replaces the older one.
        ClientPlayNetworking.registerGlobalReceiver(Payloads.JobDetail.TYPE,
                (p, ctx) -> ClientState.details.put(p.jobId(), p));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.QuestsSnapshot.TYPE,
                (p, ctx) -> ClientState.quests = p);
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Leaderboard.TYPE,
                (p, ctx) -> ClientState.leaderboard = p);
        ClientPlayNetworking.registerGlobalReceiver(Payloads.TeleportSnapshot.TYPE,
                (p, ctx) -> ClientState.teleports = p);
        ClientPlayNetworking.registerGlobalReceiver(Payloads.HudUpdate.TYPE,
                (p, ctx) -> ClientState.hud = p);
        // An empty model (hat taken off) clears it.
        ClientPlayNetworking.registerGlobalReceiver(Payloads.SelfHat.TYPE,
                (p, ctx) -> ClientState.selfHat = selfHatItem(p.model()));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.LandSnapshot.TYPE,
                (p, ctx) -> ClientState.land = p);
        ClientPlayNetworking.registerGlobalReceiver(Payloads.LandHud.TYPE,
                (p, ctx) -> ClientState.landHud = p);
        ClientPlayNetworking.registerGlobalReceiver(Payloads.StoryJournal.TYPE,
                (p, ctx) -> ClientState.journal = p);
        ClientPlayNetworking.registerGlobalReceiver(Payloads.StoryHud.TYPE,
                (p, ctx) -> ClientState.storyHud = p);
        ClientPlayNetworking.registerGlobalReceiver(Payloads.DirectorSnapshot.TYPE, (p, ctx) -> {
            // Read before the assignment; afterwards the field is never null again until reset.
            boolean first = ClientState.director == null;
            ClientState.director = p;
            // The first snapshot can add a tab, so relayout an open menu.
            if (first) {
                net.minecraft.client.gui.screens.Screen current =
                        net.minecraft.client.Minecraft.getInstance().gui.screen();
                if (current instanceof MenuScreen m) m.tabsChanged();
            }
        });
        // The server asks for a menu tab by name; unknown names open Jobs.
        ClientPlayNetworking.registerGlobalReceiver(Payloads.OpenScreen.TYPE, (p, ctx) -> openMenu(switch (p.screen()) {
            case "teleports" -> MenuScreen.Tab.TELEPORTS;
            case "quests" -> MenuScreen.Tab.QUESTS;
            case "top" -> MenuScreen.Tab.TOP;
            case "land" -> MenuScreen.Tab.LAND;
            case "market" -> MenuScreen.Tab.MARKET;
            case "journal" -> MenuScreen.Tab.JOURNAL;
            default -> MenuScreen.Tab.JOBS;
        }));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Drains every press queued this tick. Presses made with no player are dropped rather
            // than kept for later.
            while (menuKey.consumeClick()) {
                if (client.player == null) continue;
                if (ClientState.connected()) {
                    openMenu(MenuScreen.Tab.JOBS);
                } else {
                    client.player.sendSystemMessage(Component.translatable(
                            ClientState.outdated
                                    ? "emma_smp_client.outdated"
                                    : "emma_smp_client.not_supported"));
                }
            }
        });

        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(NS, "status"), new StatusHud());
    }
    /** Open the menu on a given tab. */
    public static void openMenu(MenuScreen.Tab tab) {
        Minecraft mc = Minecraft.getInstance();
        // Always builds a new MenuScreen, which replaces any screen already open, including an
        // open menu.
        mc.gui.setScreen(new MenuScreen(tab));
    }

    /** The worn hat as a paper item carrying the model name; null for an empty model. */
    static net.minecraft.world.item.ItemStack selfHatItem(String model) {
        // Null is what ClientState uses for "no hat worn".
        if (model.isEmpty()) return null; // take off
        net.minecraft.world.item.ItemStack stack =
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.PAPER);
        // The model name goes into the string list with an "emma:" prefix; for example, "crown"
        // becomes "emma:crown".
        stack.set(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA,
                new net.minecraft.world.item.component.CustomModelData(
                        java.util.List.of(), java.util.List.of(), java.util.List.of("emma:" + model),
                        java.util.List.of()));
        return stack;
    }

    /** Ask the server for data; does nothing if the server lacks the channel. */
    public static void request(String kind, String arg) {
        // Without this check, sending on a server that never registered the channel would fail.
        // Requests are dropped silently instead.
        if (ClientPlayNetworking.canSend(Payloads.Request.TYPE)) {
            ClientPlayNetworking.send(new Payloads.Request(kind, arg));
        }
    }

    /** Send a chat command, with or without its leading slash. */
    public static void command(String command) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn != null) {
            // sendCommand expects no leading slash, so "/spawn" and "spawn" both send "spawn".
            // When there is no connection, the command is dropped.
            conn.sendCommand(command.startsWith("/") ? command.substring(1) : command);
        }
    }
}
