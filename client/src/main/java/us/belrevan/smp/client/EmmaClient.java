/*
 * Wires the client side of a custom server protocol: at start it registers the payload types, a
 * menu key binding, one receiver per server payload, a tick hook and two HUD elements. Every
 * receiver writes the decoded payload into static fields of ClientState, which the screens and
 * HUDs read later. Several receivers skip that write while CameraHudSync reports an active mirror,
 * so local snapshots do not replace what is being shown. Join and disconnect both reset
 * ClientState and CameraHudSync; join then sends a Hello, and the Welcome that answers it triggers
 * the first jobs request.
 */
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
import net.minecraft.client.gui.screens.Screen;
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
 * <b>Emma SMP Client</b> — client entry point: registers the protocol, the menu
 * key, the payload receivers and the HUD elements.
 */
public final class EmmaClient implements ClientModInitializer {
    /**
     * Namespace for the key category and HUD element identifiers registered below.
     */
    public static final String NS = "emma_smp_client";

    /**
     * Set once in onInitializeClient and polled on every client tick; static so the tick lambda
     * can reach it.
     */
    private static KeyMapping menuKey;

    @Override
    public void onInitializeClient() {
        // Called before any receiver below refers to the Payloads types.
        EmmaProtocol.register();

        KeyMapping.Category category =
                KeyMapping.Category.register(Identifier.fromNamespaceAndPath(NS, "main"));
        // A different default key code is used when JourneyMap is loaded.
        boolean journeyMap = FabricLoader.getInstance().isModLoaded("journeymap");
        // This is only the default; a binding the player sets in the controls screen takes
        // precedence.
        int defaultMenu = journeyMap ? GLFW.GLFW_KEY_K : GLFW.GLFW_KEY_J;
        menuKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.emma_smp_client.menu", defaultMenu, category));

        // On every join the previous server's state is cleared first. A Hello carrying protocol
        // version 1 and the mod version is then sent, but only if the server accepts the Hello
        // channel; otherwise nothing is sent.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            ClientState.reset();
            CameraHudSync.reset(); // drop any stale state from the previous server
            if (ClientPlayNetworking.canSend(Payloads.Hello.TYPE)) {
                // Falls back to the string dev when no mod container with that id is found.
                String version = FabricLoader.getInstance().getModContainer("emma-smp-client")
                        .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("dev");
                ClientPlayNetworking.send(new Payloads.Hello(1, version));
            }
        });
        // Clears state on leave as well, so nothing from the last server lingers while
        // disconnected.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            ClientState.reset();
            CameraHudSync.reset(); // clear mirrored HUDs between servers
        });

        ClientPlayNetworking.registerGlobalReceiver(Payloads.Welcome.TYPE, (payload, context) -> {
            ClientState.welcome = payload;
            // Any server protocol version other than 1 marks the client outdated. For example, a
            // Welcome with version 2 sets outdated to true and skips the jobs request, and the
            // menu key then shows the outdated message.
            ClientState.outdated = payload.protocolVersion() != 1;
            if (!ClientState.outdated) request("jobs", "");
        });
        ClientPlayNetworking.registerGlobalReceiver(Payloads.JobsSnapshot.TYPE,
                (payload, context) -> {
                    // While a mirror is active the local jobs snapshot is dropped, not stored; the
                    // same guard applies to quests, HUD, land HUD and story HUD payloads.
                    if (!CameraHudSync.isMirrorActive()) ClientState.jobs = payload;
                });
        ClientPlayNetworking.registerGlobalReceiver(Payloads.JobDetail.TYPE,
                (payload, context) -> ClientState.details.put(payload.jobId(), payload));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.QuestsSnapshot.TYPE,
                (payload, context) -> {
                    if (!CameraHudSync.isMirrorActive()) ClientState.quests = payload;
                });
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Leaderboard.TYPE,
                (payload, context) -> {
                    ClientState.leaderboard = payload;
                    // Every board is kept as the latest leaderboard and is also filed by name.
                    // Baltop, in any case, goes to topBal; total or an empty name goes to
                    // topLevels; any other board lands only in leaderboard. The scorecard HUD
                    // reads all three.
                    if ("baltop".equalsIgnoreCase(payload.board())) ClientState.topBal = payload;
                    else if ("total".equalsIgnoreCase(payload.board())
                            || payload.board().isEmpty()) ClientState.topLevels = payload;
                });
        ClientPlayNetworking.registerGlobalReceiver(Payloads.TeleportSnapshot.TYPE,
                (payload, context) -> ClientState.teleports = payload);
        ClientPlayNetworking.registerGlobalReceiver(Payloads.HudUpdate.TYPE,
                (payload, context) -> {
                    if (!CameraHudSync.isMirrorActive()) ClientState.hud = payload;
                });
        ClientPlayNetworking.registerGlobalReceiver(Payloads.SelfHat.TYPE,
                (payload, context) -> ClientState.selfHat = selfHatItem(payload.model()));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.LandSnapshot.TYPE,
                (payload, context) -> ClientState.land = payload);
        ClientPlayNetworking.registerGlobalReceiver(Payloads.LandHud.TYPE,
                (payload, context) -> {
                    if (!CameraHudSync.isMirrorActive()) ClientState.landHud = payload;
                });
        ClientPlayNetworking.registerGlobalReceiver(Payloads.StoryJournal.TYPE,
                (payload, context) -> ClientState.journal = payload);
        ClientPlayNetworking.registerGlobalReceiver(Payloads.StoryHud.TYPE,
                (payload, context) -> {
                    if (!CameraHudSync.isMirrorActive()) ClientState.storyHud = payload;
                });
        ClientPlayNetworking.registerGlobalReceiver(Payloads.DirectorSnapshot.TYPE,
                (payload, context) -> {
                    // first is true only while no director snapshot has been stored yet, so an
                    // open menu is told to refresh its tabs just once.
                    boolean first = ClientState.director == null;
                    ClientState.director = payload;
                    if (first && Minecraft.getInstance().gui.screen() instanceof MenuScreen m) {
                        m.tabsChanged(); // first director snapshot: let an open menu refresh its tabs
                    }
                });
        ClientPlayNetworking.registerGlobalReceiver(Payloads.QuestBook.TYPE,
                (payload, context) -> ClientState.questBook = payload);
        ClientPlayNetworking.registerGlobalReceiver(Payloads.OpenScreen.TYPE, (payload, context) -> {
            // Screen names are matched exactly and case-sensitively; any unknown name, including
            // an empty one, opens the menu on the JOBS tab.
            if (payload.screen().equals("quest_book")) openQuestBook();
            else openMenu(switch (payload.screen()) {
                case "journal" -> MenuScreen.Tab.JOURNAL;
                case "market" -> MenuScreen.Tab.MARKET;
                case "land" -> MenuScreen.Tab.LAND;
                case "top" -> MenuScreen.Tab.TOP;
                case "quests" -> MenuScreen.Tab.QUESTS;
                case "teleports" -> MenuScreen.Tab.TELEPORTS;
                default -> MenuScreen.Tab.JOBS;
            });
        });

        // Mirror sync runs every tick before the key is polled. consumeClick is drained in a loop
        // so several presses within one tick are each handled; presses made while there is no
        // player are consumed and ignored.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            CameraHudSync.tick(client);
            while (menuKey.consumeClick()) {
                if (client.player == null) continue;
                if (ClientState.connected()) openMenu(MenuScreen.Tab.JOBS);
                else client.player.sendSystemMessage(Component.translatable(
                        ClientState.outdated
                                ? "emma_smp_client.outdated"
                                : "emma_smp_client.not_supported"));
            }
        });

        // addLast places both elements after the HUD elements already registered, so they draw on
        // top of them.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(NS, "status"), new StatusHud());
        // Idle scorecard panel shown during the remote view (see IdleScorecardHud).
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(NS, "scorecard"),
                new IdleScorecardHud());
    }

    /**
     * Replaces whatever screen is open with a new menu on the given tab; no parent screen is kept.
     */
    public static void openMenu(MenuScreen.Tab tab) {
        Minecraft mc = Minecraft.getInstance();
        mc.gui.setScreen(new MenuScreen(tab));
    }

    public static void openQuestBook() {
        Minecraft mc = Minecraft.getInstance();
        // The quest book gets the open menu as its parent when there is one, otherwise a fresh
        // menu on the QUESTS tab, so it always has a menu as parent.
        Screen parent = mc.gui.screen() instanceof MenuScreen m ? m : new MenuScreen(MenuScreen.Tab.QUESTS);
        mc.gui.setScreen(new QuestBookScreen(parent));
    }

    static ItemStack selfHatItem(String model) {
        // An empty model name yields null, which the SelfHat receiver stores as is, clearing
        // selfHat.
        if (model.isEmpty()) return null;
        ItemStack stack = new ItemStack(Items.PAPER);
        // Builds a paper stack whose custom model data holds only one string, emma: followed by
        // the model name; for example, model crown gives emma:crown.
        stack.set(DataComponents.CUSTOM_MODEL_DATA,
                new CustomModelData(List.of(), List.of(), List.of("emma:" + model), List.of()));
        return stack;
    }

    public static void request(String kind, String arg) {
        // The request is silently dropped when the server does not accept the Request channel.
        if (ClientPlayNetworking.canSend(Payloads.Request.TYPE)) {
            ClientPlayNetworking.send(new Payloads.Request(kind, arg));
        }
    }

    public static void command(String command) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        // sendCommand takes the command without its slash, so one leading slash is stripped:
        // /spawn becomes spawn. With no connection nothing is sent.
        if (conn != null) conn.sendCommand(command.startsWith("/") ? command.substring(1) : command);
    }
}
